/*
 * Renders a headline block as one row per Card in block.assets, using the banner layout for banner
 * cards and a text-only headline layout for the rest. getItemViewType decides the kind of row, and
 * onCreateViewHolder inflates it. onBindViewHolder works out the kind again from the position and
 * casts the holder to match, then fills the text, colors and bookmark state and sets the click
 * handlers.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Adapter for a headline block with two row types: banner (1) and plain headline (0).
 */
class HeadlineCardAdapter(private val block : Block) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        val card = block.assets[position]
        return if(card.isBanner) 1 else 0
    }

    inner class HeadlineViewHolder(val binding : CardHeadlineBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        /**
         * Mirrors getItemViewType: type 1 builds a BannerViewHolder, and any other value builds a
         * HeadlineViewHolder.
         */
        if(viewType == 1) {
            val binding = ItemBannerAdBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return BannerViewHolder(binding)
        }

        val binding =
            CardHeadlineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HeadlineViewHolder(binding)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // The row kind is recomputed from the position, and both casts assume onCreateViewHolder
        // produced the matching holder; a mismatch would throw ClassCastException.
        if(getItemViewType(position) == 1) {

            (viewHolder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)

        } else {

            val card = block.assets[position]

            val binding = (viewHolder as HeadlineViewHolder).binding

            binding.titleTextView.text = card.title
            binding.titleTextView.setTextColor(CustomizationConfig.getTextColor(block))

            binding.root.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))

            // The flag is shown uppercased only when flags is non-empty, and is explicitly hidden
            // otherwise so a recycled row does not keep an old label.
            if (!card.flags.isEmpty()) {
                binding.flagTextView.visibility = View.VISIBLE
                binding.flagTextView.setBackgroundColor(card.flagColor)
                binding.flagTextView.text = card.flags.uppercase(Locale.getDefault())
            } else {
                binding.flagTextView.visibility = View.GONE
            }

            // An empty source hides the label; otherwise its visibility comes from
            // blockSourceVisibility.
            if (card.source.isEmpty()) binding.sourceTextView.visibility = View.GONE
            else {
                binding.sourceTextView.visibility = CustomizationConfig.blockSourceVisibility
                binding.sourceTextView.text = card.source
                binding.sourceTextView.setTextColor(CustomizationConfig.getTextColor(block))
            }

            binding.dateTextView.text = CustomizationConfig.formatBlockDate(binding.root.context, card.date)
            binding.dateTextView.setTextColor(CustomizationConfig.getTextColor(block))

            CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)

            binding.shareButton.setOnClickListener { share(card, binding.root.context) }
            binding.shareButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)

            binding.saveButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            // The icon reflects the bookmark state stored for card.uuid at bind time.
            binding.saveButton.setImageResource(if(DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill
            else R.drawable.bookmark)
            // After the toggle, notifyItemChanged on the holder's current position rebinds the
            // row, so the icon is redrawn from DbUtil.
            binding.saveButton.setOnClickListener {
                DbUtil.toggleBookmark(card)
                notifyItemChanged(viewHolder.absoluteAdapterPosition)
            }

            // The listener is replaced on each bind and opens the captured card with the block's
            // style.
            binding.root.setOnClickListener {
                openAsset(binding.root.context, card, block.style)
            }
        }
    }

    /**
     * Banner entries are counted too, since they are items in block.assets.
     */
    override fun getItemCount(): Int {
        return block.assets.size
    }
}
