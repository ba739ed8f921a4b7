/*
 * Shows a block's assets in a RecyclerView, giving each asset either a banner ad row or an
 * extended detail card. getItemViewType reads the asset's banner flag, onCreateViewHolder inflates
 * the matching binding, and onBindViewHolder checks the type again to pick the cast. Detail cards
 * take their colors from CustomizationConfig for this block and nest a RelatedContentAdapter for
 * related items. Bookmark state is read from DbUtil at bind time, and toggling it rebinds the row.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardExtendedDetailsBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Item count, view types and binding all index block.assets directly, so any change to that list
 * must be followed by a notify call.
 */
class ExtendedDetailsCardAdapter(val block: Block) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than 1 falls through to a detail card.
        return if (viewType == 1) {
            ItemBannerAdBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            ).run {
                BannerViewHolder(this)
            }
        } else {
            CardExtendedDetailsBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            ).run {
                ExtendedAssetViewHolder(this)
            }
        }
    }

    override fun getItemCount(): Int {
        return block.assets.size
    }

    // Banner cards use view type 1, all other cards view type 0.
    override fun getItemViewType(position: Int): Int {
        return if (block.assets[position].isBanner) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val card = block.assets[position]
        // The cast is safe as long as the asset's banner flag stays the same between create and
        // bind, because RecyclerView reuses holders only within the same view type.
        if (getItemViewType(position) == 1) {
            (viewHolder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)
        } else {
            viewHolder as ExtendedAssetViewHolder
            viewHolder.binding.apply {
                root.setBackgroundColor(CustomizationConfig.getBackgroundColor(block))
                tvTitle.text = card.title
                tvTitle.setTextColor(CustomizationConfig.getTextColor(block))
                tvRelatedCoverage.setTextColor(CustomizationConfig.getTextColor(block))
                tvRelatedCoverage.setBackgroundColor(CustomizationConfig.getAccentColor(block))
                bShare.imageTintList = ColorStateList.valueOf(
                    CustomizationConfig.blockSecondaryColor
                )
                bSave.imageTintList = ColorStateList.valueOf(
                    CustomizationConfig.blockSecondaryColor
                )
                // An empty source always hides the label; otherwise the configured visibility
                // applies, and that setting may still hide it.
                if (card.source.isEmpty()) {
                    tvSource.visibility = View.GONE
                } else {
                    tvSource.visibility = CustomizationConfig.blockSourceVisibility
                    tvSource.text = card.source
                    tvSource.setTextColor(CustomizationConfig.getTextColor(block))
                }
                ivImage.loadImageFromUrl(card.imageUrl)
                tvRelatedCoverage.visibility = if (card.relatedContent.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // The match ignores case, so "Video" and "VIDEO" both show the play icon.
                ivPlay.visibility = if (card.assetIcon.equals("video", true)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // The flag background comes from the card, not from the block's color config.
                if (card.flags.isEmpty()) {
                    tvFlag.visibility = View.GONE
                } else {
                    tvFlag.visibility = View.VISIBLE
                    tvFlag.setBackgroundColor(card.flagColor)
                    // Uppercasing uses the device's default locale.
                    tvFlag.text = card.flags.uppercase(Locale.getDefault())
                }
                // A fresh layout manager and adapter are set on every bind, so a recycled holder
                // never keeps the previous card's related list.
                rvRelatedContent.layoutManager = LinearLayoutManager(this.root.context)
                rvRelatedContent.adapter = RelatedContentAdapter(card.relatedContent, block)
                CustomizationConfig.setBadgeIfNeeded(ivBadge, card)
                bShare.setOnClickListener {
                    share(card, root.context)
                }
                // The icon shows the stored bookmark state at bind time.
                bSave.setImageResource(
                    if (DbUtil.isBookmarked(card.uuid)) {
                        R.drawable.bookmark_fill
                    } else {
                        R.drawable.bookmark
                    }
                )
                bSave.setOnClickListener {
                    DbUtil.toggleBookmark(card)
                    // The position is read when the click happens rather than captured at bind, so
                    // the rebind targets the row's current slot and redraws the icon from the
                    // toggled state.
                    notifyItemChanged(viewHolder.absoluteAdapterPosition)
                }
                // A tap anywhere on the row opens the asset using the block's style.
                viewHolder.itemView.setOnClickListener {
                    openAsset(root.context, card, block.style)
                }
            }
        }
    }

    /**
     * Holds the binding so onBindViewHolder can reach the card's views without looking them up.
     */
    class ExtendedAssetViewHolder(val binding: CardExtendedDetailsBinding) :
        RecyclerView.ViewHolder(binding.root)
}
