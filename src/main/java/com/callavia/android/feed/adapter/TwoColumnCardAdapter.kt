/*
 * Binds each asset of a Block to a card view, choosing between a banner ad holder and a two-column
 * card holder by the asset's isBanner flag. getItemViewType picks the type, onCreateViewHolder
 * inflates the matching binding, and onBindViewHolder casts the holder back by that same type, so
 * all three must agree on the value 2. Colours and shapes come from CustomizationConfig for this
 * block. Bookmark state is read from and written to DbUtil, and the card is rebound after each
 * toggle so its icon updates.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardTwoColumnBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.utilities.dpToPx
import com.callavia.android.utilities.isDeviceTablet
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Lists the assets of one block as cards, showing banner ad items with their own holder.
 */
class TwoColumnCardAdapter(private val block: Block) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Keeps the inflated card binding so binding can reach its views directly.
     */
    class TwoColumnCardHolder(val binding: CardTwoColumnBinding) : RecyclerView.ViewHolder(binding.root)

    // View type 2 marks banner ad items, 0 regular cards
    override fun getItemViewType(position: Int): Int {
        /**
         * Banners sit in the same assets list as cards, so a position indexes block.assets
         * directly for both types.
         */
        return if(block.assets[position].isBanner) {
            2
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 2) {
            val binding = ItemBannerAdBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            BannerViewHolder(binding)
        } else {
            val binding = CardTwoColumnBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            TwoColumnCardHolder(binding)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds only because both getItemViewType and onCreateViewHolder map type 2 to
        // BannerViewHolder. Every banner position is bound with the block's single bannerAdUnit,
        // not with the asset at that position.
        if (viewHolder.itemViewType == 2) {
            (viewHolder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)
        } else {
            val item = block.assets[position]
            val binding = (viewHolder as TwoColumnCardHolder).binding
            val context = binding.root.context

            // Only tablets get a fixed 240 dp card width; on other devices the width from the
            // inflated layout is kept.
            if (context.isDeviceTablet()) {
                binding.root.layoutParams.width = 240.0f.dpToPx(context)
            }

            binding.root.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))
            binding.ivResourceUrl.shapeAppearanceModel = CustomizationConfig.getThumbShapeAppearanceModel(block, context)
            binding.cvPlay.shapeAppearanceModel = CustomizationConfig.getPlayShapeAppearanceModel(block, binding.root.context)
            binding.playIconImageView.setBackgroundColor(CustomizationConfig.getAccentColor(block))

            // An empty source always hides the label, while a non-empty one uses the configured
            // visibility, which may still hide it.
            if (item.source.isEmpty()) {
                binding.tvSource.visibility = View.GONE
            } else {
                binding.tvSource.visibility = CustomizationConfig.blockSourceVisibility
                binding.tvSource.text = item.source
                binding.tvSource.setTextColor(CustomizationConfig.getTextColor(block))
            }

            binding.tvTitle.text = item.title
            binding.tvTitle.setTextColor(CustomizationConfig.getTextColor(block))
            binding.ivResourceUrl.loadImageFromUrl(item.imageUrl)
            // The play overlay shows only when assetIcon is exactly "video"; any other value,
            // including a different case, hides it.
            binding.cvPlay.visibility = if (item.assetIcon == "video") View.VISIBLE else View.GONE

            if (item.flags.isEmpty()) {
                binding.flagTextView.visibility = View.GONE
            } else {
                binding.flagTextView.visibility = View.VISIBLE
                binding.flagTextView.setBackgroundColor(item.flagColor)
                // Flags are upper-cased with the device's default locale, so "new" shows as "NEW".
                binding.flagTextView.text = item.flags.uppercase(Locale.getDefault())
            }

            CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, item)

            binding.shareButton.setOnClickListener {
                share(item, binding.root.context)
            }

            binding.shareButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            binding.saveButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            // The icon is re-read from DbUtil on every bind, so it follows the stored state rather
            // than any state held in the view.
            binding.saveButton.setImageResource(if (DbUtil.isBookmarked(item.uuid)) { R.drawable.bookmark_fill } else { R.drawable.bookmark })
            binding.saveButton.setOnClickListener {
                DbUtil.toggleBookmark(item)
                // Rebinding this position reruns the bind, which swaps the icon between bookmark
                // and bookmark_fill after the toggle.
                notifyItemChanged(viewHolder.absoluteAdapterPosition)
            }

            binding.root.setOnClickListener {
                // A tap anywhere else on the card opens the asset, passing the block's style along
                // with it.
                openAsset(binding.root.context, item, block.style)
            }
        }
    }

    /**
     * Banner items are counted too, since they are stored in block.assets.
     */
    override fun getItemCount() = block.assets.size
}
