/*
 * Shows every asset of one block in one list, drawing each position as either a headline card or a
 * banner ad row. getItemViewType tags each position, onCreateViewHolder inflates the layout for
 * that tag, and onBindViewHolder acts on the holder's stored type. Styling comes from
 * CustomizationConfig for the block, and bookmark state is read from and toggled in DbUtil.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Lists one block's assets, drawing each entry as a headline card or, when the card is a banner,
 * as a banner ad row.
 */
class HeadlineWithPreviewCardAdapter(val block: Block) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Type 2 marks banner assets and 0 marks everything else. For assets [article, banner, video]
     * the positions get types 0, 2, 0, and the other two methods test for the same value 2.
     */
    override fun getItemViewType(position: Int): Int {
        val card = block.assets[position]
        return if (card.isBanner) 2 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than 2 falls through to the headline layout.
        return if (viewType == 2) {
            val bannerAdBinding = ItemBannerAdBinding.inflate(inflater, parent, false)
            BannerViewHolder(bannerAdBinding)
        } else {
            val binding = CardHeadlineWithPreviewBinding.inflate(inflater, parent, false)
            HeadlinePreviewViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Choosing by the holder's type keeps each cast matched to the layout that was inflated
        // for it. Every banner row in the block binds the same block-level bannerAdUnit, not data
        // from its own asset.
        if (holder.itemViewType == 2) {
            (holder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)
        } else {
            val card = block.assets[position]
            val item = holder as HeadlinePreviewViewHolder

            val binding = item.binding
            // Holders are reused for other positions, so each styling property is set again on
            // every bind.
            binding.root.backgroundTintList =
                ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))
            binding.imageView.shapeAppearanceModel =
                CustomizationConfig.getThumbShapeAppearanceModel(block, binding.root.context)
            binding.titleTextView.text = card.title
            binding.titleTextView.setTextColor(CustomizationConfig.getTextColor(block))

            // Both branches set visibility so a reused holder drops the previous card's state. A
            // flag of "new" shows as "NEW" in the device locale.
            if (card.flags.isEmpty()) {
                binding.flagTextView.visibility = View.GONE
            } else {
                binding.flagTextView.visibility = View.VISIBLE
                binding.flagTextView.setBackgroundColor(card.flagColor)
                binding.flagTextView.text = card.flags.uppercase(Locale.getDefault())
            }

            if (card.source.isEmpty()) {
                binding.sourceTextView.visibility = View.GONE
            } else {
                // A non-empty source still follows the global blockSourceVisibility rather than
                // being forced visible.
                binding.sourceTextView.visibility = CustomizationConfig.blockSourceVisibility
                binding.sourceTextView.text = card.source
                binding.sourceTextView.setTextColor(CustomizationConfig.getTextColor(block))
            }

            binding.dateTextView.text =
                CustomizationConfig.formatBlockDate(binding.root.context, card.date)
            binding.dateTextView.setTextColor(CustomizationConfig.getTextColor(block))
            binding.playIconImageView.setBackgroundColor(CustomizationConfig.getAccentColor(block))
            // The play icon shows only when assetIcon is exactly "video".
            binding.playIconImageView.visibility =
                if (card.assetIcon == "video") View.VISIBLE else View.GONE

            // Now to set the Badges
            CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)

            binding.imageView.loadImageFromUrl(card.imageUrl)

            binding.shareButton.setOnClickListener { share(card, binding.root.context) }
            binding.shareButton.imageTintList =
                ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)

            binding.saveButton.imageTintList =
                ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            binding.saveButton.setImageResource(
                if (DbUtil.isBookmarked(card.uuid)) {
                    R.drawable.bookmark_fill
                } else {
                    R.drawable.bookmark
                }
            )
            // The click changes the stored bookmark, then notifyItemChanged rebinds the row so the
            // icon is read again from DbUtil. The position is read at click time because it can
            // shift after binding.
            binding.saveButton.setOnClickListener {
                DbUtil.toggleBookmark(card)
                notifyItemChanged(item.absoluteAdapterPosition)
            }
            holder.itemView.setOnClickListener {
                openAsset(binding.root.context, card, block.style)
            }
        }
    }

    /**
     * The count includes banner entries, because they take positions in the same assets list.
     */
    override fun getItemCount(): Int {
        return block.assets.size
    }

    inner class HeadlinePreviewViewHolder(val binding: CardHeadlineWithPreviewBinding) :
        RecyclerView.ViewHolder(binding.root)
}
