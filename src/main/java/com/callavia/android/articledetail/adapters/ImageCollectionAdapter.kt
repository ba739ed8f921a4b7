/*
 * Shows articles as image thumbnails with expandable captions, with banner ad rows mixed in.
 * addItems builds the display list and hands it to an AsyncListDiffer. The differ's currentList is
 * then the only source for item count, view type and binding. View type 0 is a banner row bound by
 * BannerViewHolder, and type 1 is an image row. Thumbnail clicks on image rows report the adapter
 * position to the constructor's listener.
 */
package com.callavia.android.articledetail.adapters

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.databinding.ItemCollectionImageBinding
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.share

/**
 * The position passed to listener counts inserted banner rows, so it indexes this adapter's list,
 * not the list given to addItems.
 */
class ImageCollectionAdapter(private val listener: (position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are matched by id first, then compared with equals to decide whether a matched row must
     * be rebound.
     */
    private val differ =
        AsyncListDiffer(this, object : DiffUtil.ItemCallback<Article>() {
            override fun areItemsTheSame(oldItem: Article, newItem: Article): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Article, newItem: Article): Boolean {
                return oldItem == newItem
            }
        })

    /**
     * Replaces the whole displayed list rather than appending. With interval 3 and seven articles
     * the result is A1 A2 A3 ad A4 A5 A6 ad A7, nine rows. An ad follows only a full group, so
     * none comes last here.
     */
    fun addItems(list: List<Article>) {
        val itemsToAdd: MutableList<Article> = arrayListOf()

        val interval = MonetizationConfig.collectionAdInterval
        // The interval check also keeps the modulo below from dividing by zero. When ads are off,
        // or the interval is zero or negative, the list passes through unchanged.
        if (!UserProfile.isAdsFreeExperience && interval > 0) {
            // Insert a banner ad after every `interval` articles
            list.forEachIndexed { index, article ->
                itemsToAdd.add(article)
                if ((index + 1) % interval == 0) {
                    // A content-less placeholder entry that only marks where a banner row goes.
                    itemsToAdd.add(Article().apply {
                        type = "banner"
                        id = "banner"
                    })
                }
            }
        } else {
            itemsToAdd.addAll(list)
        }
        differ.submitList(itemsToAdd)
    }

    override fun getItemViewType(position: Int): Int {
        // These type numbers must match the checks in onCreateViewHolder and onBindViewHolder.
        return if (differ.currentList[position].isBannerAd) 0
        else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) BannerViewHolder(ItemBannerAdBinding.inflate(layoutInflater, parent, false))
        else ImageViewHolder(ItemCollectionImageBinding.inflate(layoutInflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 1) {
            val viewHolder = holder as ImageViewHolder
            val article = differ.currentList[position]
            if (article.resourceUrl.isNotEmpty()) {
                Picasso.get()
                    .load(article.resourceUrl)
                    .placeholder(R.drawable.default_image)
                    .into(viewHolder.binding.ivThumb)

                // A thumbnail is clickable only when it has an image URL; otherwise it shows the
                // placeholder and has no click listener.
                viewHolder.binding.ivThumb.setOnClickListener {
                    // The position is read at click time, so it reflects moves since binding. It
                    // can be RecyclerView.NO_POSITION if the row has been removed.
                    listener(viewHolder.bindingAdapterPosition)
                }
            } else {
                // Cancels any load still pending from an earlier bind of this recycled view, so a
                // late image cannot replace the placeholder.
                Picasso.get().cancelRequest(viewHolder.binding.ivThumb)
                viewHolder.binding.ivThumb.setImageResource(R.drawable.default_image)
                // Clears a listener that a previous article's bind may have left on the view.
                viewHolder.binding.ivThumb.setOnClickListener(null)
            }

            viewHolder.binding.tvTitle.visibility = if (article.hideHeadlines) View.GONE else View.VISIBLE
            viewHolder.binding.tvTitle.text = article.title

            viewHolder.binding.ivInfo.visibility = if (article.hideHeadlines) View.GONE else View.VISIBLE
            viewHolder.binding.tvContent.text = article.contentAsHtml
            viewHolder.binding.tvByline.text = article.byline

            viewHolder.binding.run {
                // A recycled holder starts with its caption closed.
                vPlaceholder.visibility = View.GONE
                tvContent.visibility = View.GONE
                tvByline.visibility = View.GONE
                tvTitle.setTextColor(CustomizationConfig.collectionCaptionTextColor)
                tvContent.setTextColor(CustomizationConfig.collectionCaptionTextColor)
                // Lets links inside the HTML content respond to taps.
                tvContent.movementMethod = LinkMovementMethod()

                ivInfo.setColorFilter(CustomizationConfig.collectionCaptionTextColor)
                ibShare.setColorFilter(CustomizationConfig.collectionCaptionTextColor)
                // The info icon opens the caption and the placeholder overlay closes it, so each
                // click listener undoes the other's visibility changes.
                ivInfo.setOnClickListener {
                    vPlaceholder.visibility = View.VISIBLE
                    ivInfo.visibility = View.GONE
                    tvContent.visibility = View.VISIBLE
                    tvByline.visibility = View.VISIBLE
                }

                vPlaceholder.setOnClickListener {
                    vPlaceholder.visibility = View.GONE
                    ivInfo.visibility = View.VISIBLE
                    tvContent.visibility = View.GONE
                    tvByline.visibility = View.GONE
                }

                ibShare.setOnClickListener {
                    // Shares the article captured by this bind, not whatever article later
                    // occupies the row.
                    share(article, holder.itemView.context)
                }
            }
        } else if (holder.itemViewType == 0) {
            (holder as BannerViewHolder).bindViewHolder(MonetizationConfig.getCollectionAdUnit())
        }

    }

    /**
     * Includes banner rows, so it can exceed the size of the list given to addItems.
     */
    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    class ImageViewHolder(var binding: ItemCollectionImageBinding) :
        RecyclerView.ViewHolder(binding.root)

}
