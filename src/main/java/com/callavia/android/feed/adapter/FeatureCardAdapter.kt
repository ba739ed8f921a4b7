/*
 * Turns each Card in block.assets into one RecyclerView row, choosing one of three layouts per
 * position and filling it from the card and from block-level styling. getItemViewType maps a card
 * to a type code, onCreateViewHolder inflates the binding for that code, and onBindViewHolder
 * dispatches on the holder's class to set views, colors and click handlers. Colors, shapes, the
 * date format and source visibility come from CustomizationConfig for the shared block. The
 * bookmark icon is read from DbUtil on each bind and refreshed through notifyItemChanged after a
 * toggle.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardFeatureBinding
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
 * Adapter for a feature block, with one row per entry in block.assets.
 */
class FeatureCardAdapter(val block: Block) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Banner is tested first, so a banner card gets type 2 whatever its thumbOrientation. Only the
     * exact string "horizontal" gives 1, and every other value falls back to 0, the vertical
     * layout.
     */
    override fun getItemViewType(position: Int): Int {

        val card = block.assets[position]

        return when {
            card.isBanner -> 2
            card.thumbOrientation == "horizontal" -> 1
            else -> 0
        }
    }

    /**
     * Wraps the vertical headline-with-preview layout. It is declared inner, so each instance also
     * holds a reference to the adapter.
     */
    inner class VerticalViewHolder(val binding: CardHeadlineWithPreviewBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Wraps the horizontal feature-card layout. It is nested rather than inner, so it holds no
     * adapter reference.
     */
    class HorizontalViewHolder(val binding: CardFeatureBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * The codes must match getItemViewType: 1 inflates CardFeatureBinding, 2 the banner layout,
     * and any other value the vertical layout. attachToParent is false because RecyclerView
     * attaches rows itself.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) = when (viewType) {
        1 -> {
            val binding = CardFeatureBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            HorizontalViewHolder(binding)
        }
        2 -> {
            val binding = ItemBannerAdBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            BannerViewHolder(binding)
        }
        else -> {
            val binding = CardHeadlineWithPreviewBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            VerticalViewHolder(binding)
        }
    }

    /**
     * Banner entries count as rows too, so positions run from 0 to assets.size - 1 in both
     * getItemViewType and onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return block.assets.size
    }

    /**
     * Holders are recycled across positions, so each branch sets views both to VISIBLE and to GONE
     * and replaces every click listener on each bind, rather than relying on state left by an
     * earlier card.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val card = block.assets[position]

        // Dispatch is on the holder's class rather than the view type; the two agree because
        // onCreateViewHolder built the holder from getItemViewType.
        when (holder) {
            is HorizontalViewHolder -> {
                val binding = holder.binding

                // Background, thumbnail shape and play-button styling come from the block, so
                // every row in one block shares them.
                binding.root.backgroundTintList = ColorStateList.valueOf(
                    CustomizationConfig.getBackgroundColor(block)
                )

                binding.ivThumb.shapeAppearanceModel = CustomizationConfig.getThumbShapeAppearanceModel(
                    block,
                    binding.root.context
                )

                binding.cvPlay.shapeAppearanceModel = CustomizationConfig.getPlayShapeAppearanceModel(
                    block,
                    binding.root.context
                )
                binding.ivPlay.setBackgroundColor(
                    CustomizationConfig.getAccentColor(block)
                )

                binding.tvTitle.text = card.title
                binding.tvTitle.setTextColor(
                    CustomizationConfig.getTextColor(block)
                )

                // The flag label is shown only for a non-empty flags string and is uppercased with
                // the device locale, e.g. "live" becomes "LIVE".
                if (!card.flags.isEmpty()) {
                    binding.tvFlag.visibility = View.VISIBLE
                    binding.tvFlag.setBackgroundColor(card.flagColor)
                    binding.tvFlag.text = card.flags.uppercase(Locale.getDefault())
                } else {
                    binding.tvFlag.visibility = View.GONE
                }

                // An empty source hides both labels. Otherwise both labels show the same source
                // text: tvSource follows blockSourceVisibility, tvSection is always visible, and
                // only tvSection is tinted with the accent color.
                if (card.source.isEmpty()) {
                    binding.tvSource.visibility = View.GONE
                    binding.tvSection.visibility = View.GONE
                } else {
                    binding.tvSource.visibility = CustomizationConfig.blockSourceVisibility
                    binding.tvSource.text = card.source
                    binding.tvSection.visibility = View.VISIBLE
                    binding.tvSection.text = card.source
                    binding.tvSection.setTextColor(
                        CustomizationConfig.getAccentColor(block)
                    )
                }

                binding.tvDate.text = CustomizationConfig.formatBlockDate(
                    binding.root.context,
                    card.date
                )

                binding.tvDate.setTextColor(
                    CustomizationConfig.getTextColor(block)
                )

                // The play overlay appears only when assetIcon is exactly "video".
                binding.cvPlay.visibility =
                    if (card.assetIcon == "video") View.VISIBLE else View.GONE

                binding.ivThumb.loadImageFromUrl(card.imageUrl)

                CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)

                binding.bShare.imageTintList = ColorStateList.valueOf(
                    CustomizationConfig.blockSecondaryColor
                )
                // The lambda captures this bind's card, and rebinding replaces it, so a tap shares
                // the card the row currently shows.
                binding.bShare.setOnClickListener {
                    share(card, binding.root.context)
                }

                binding.bSave.imageTintList = ColorStateList.valueOf(
                    CustomizationConfig.blockSecondaryColor
                )
                binding.bSave.setImageResource(
                    if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill
                    else R.drawable.bookmark
                )
                // Toggling changes only storage. notifyItemChanged then re-runs onBindViewHolder,
                // which re-reads isBookmarked and swaps the icon. absoluteAdapterPosition is read
                // at tap time, so the row's current position is used even if rows moved after this
                // bind.
                binding.bSave.setOnClickListener {
                    DbUtil.toggleBookmark(card)
                    notifyItemChanged(holder.absoluteAdapterPosition)
                }

                holder.itemView.setOnClickListener {
                    openAsset(binding.root.context, card, block.style)
                }
            }
            is BannerViewHolder -> {
                // Banner rows take only the block's ad unit and use no Card fields.
                holder.bindViewHolder(block.bannerAdUnit)
            }
            is VerticalViewHolder -> {
                // Follows the horizontal branch with this binding's view names; the differences
                // are noted below.
                val binding = holder.binding

                binding.root.backgroundTintList = ColorStateList.valueOf(
                    CustomizationConfig.getBackgroundColor(block)
                )

                // Unlike the horizontal branch, this call passes a third argument, true.
                binding.imageView.shapeAppearanceModel =
                    CustomizationConfig.getThumbShapeAppearanceModel(
                        block,
                        binding.root.context,
                        true
                    )

                binding.titleTextView.text = card.title

                binding.titleTextView.setTextColor(
                    CustomizationConfig.getTextColor(block)
                )

                if (!card.flags.isEmpty()) {
                    binding.flagTextView.visibility = View.VISIBLE
                    binding.flagTextView.setBackgroundColor(card.flagColor)
                    binding.flagTextView.text = card.flags.uppercase(Locale.getDefault())
                } else {
                    binding.flagTextView.visibility = View.GONE
                }

                // Here an empty source hides only sourceTextView; there is no section label. The
                // source text takes the block's text color instead of the accent color.
                if (card.source.isEmpty()) {
                    binding.sourceTextView.visibility = View.GONE
                } else {
                    binding.sourceTextView.visibility = CustomizationConfig.blockSourceVisibility
                    binding.sourceTextView.text = card.source
                    binding.sourceTextView.setTextColor(
                        CustomizationConfig.getTextColor(block)
                    )
                }

                binding.dateTextView.text = CustomizationConfig.formatBlockDate(
                    binding.root.context,
                    card.date
                )

                binding.dateTextView.setTextColor(
                    CustomizationConfig.getTextColor(block)
                )

                // The accent color is set even when the check below hides the play icon.
                binding.playIconImageView.setBackgroundColor(
                    CustomizationConfig.getAccentColor(block)
                )

                CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)

                binding.playIconImageView.visibility =
                    if (card.assetIcon == "video") View.VISIBLE else View.GONE

                binding.imageView.loadImageFromUrl(card.imageUrl)

                binding.shareButton.setOnClickListener {
                    share(card, binding.root.context)
                }
                binding.shareButton.imageTintList = ColorStateList.valueOf(
                    CustomizationConfig.blockSecondaryColor
                )

                binding.saveButton.imageTintList = ColorStateList.valueOf(
                    CustomizationConfig.blockSecondaryColor
                )
                binding.saveButton.setImageResource(
                    if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill
                    else R.drawable.bookmark
                )
                // Uses the same toggle-then-rebind flow as the horizontal save button.
                binding.saveButton.setOnClickListener {
                    DbUtil.toggleBookmark(card)
                    notifyItemChanged(holder.absoluteAdapterPosition)
                }

                holder.itemView.setOnClickListener {
                    openAsset(binding.root.context, card, block.style)
                }
            }
        }
    }
}
