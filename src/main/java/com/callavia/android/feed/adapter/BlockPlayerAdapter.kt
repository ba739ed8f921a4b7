/*
 * Shows a block's assets in a RecyclerView with three layouts, chosen from each asset's assetType
 * string: video cards, banner ads, and audio cards with a thumbnail preview. getItemViewType maps
 * the string to an int, onCreateViewHolder inflates the binding for that int, and onBindViewHolder
 * switches on the holder's own type to fill it. Video and audio cards follow the same pattern:
 * colours from CustomizationConfig for the block, a badge, a share button, and a bookmark button
 * whose icon is read from and toggled in DbUtil. Audio cards open the player through the
 * activity-scoped MainViewModel, and video cards pass that view model to the video view.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.databinding.ItemVideoCardBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Shows a block's assets as video, banner or audio cards, picked by each card's assetType.
 */
class BlockPlayerAdapter(val block: Block) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
        return block.assets.size
    }

    /**
     * The mapping is video 1, banner 2, audio 0 and anything else -1. For example, an assetType of
     * "podcast" gives -1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (block.assets[position].assetType) {
            "video" -> 1
            "banner" -> 2
            "audio" -> 0
            else -> -1
        }
    }

    /**
     * Only 1 and 2 are matched explicitly. Both 0 and -1 fall to the else branch, so an asset with
     * an unknown assetType is shown with the audio card layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> {
                VideoViewHolder(ItemVideoCardBinding.inflate(layoutInflater, parent, false))
            }
            2 -> {
                BannerViewHolder(ItemBannerAdBinding.inflate(layoutInflater, parent, false))
            }
            else -> {
                return AudioViewHolder(
                    CardHeadlineWithPreviewBinding.inflate(
                        layoutInflater,
                        parent,
                        false
                    )
                )
            }
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val card = block.assets[position]
        // The switch uses the holder's type rather than the asset, so each cast below matches how
        // the holder was inflated. A value of -1 reaches the else branch, just as it does in
        // onCreateViewHolder.
        when (viewHolder.getItemViewType()) {
            1 -> {
                val binding = (viewHolder as VideoViewHolder).binding
                viewHolder.itemView.setBackgroundColor(CustomizationConfig.getBackgroundColor(block))
                binding.tvTitle.text = card.title
                binding.tvTitle.setTextColor(CustomizationConfig.getTextColor(block))
                // The source text is always set; only its visibility depends on whether it is
                // empty.
                binding.tvSource.visibility =
                    if (card.source.isNotEmpty()) View.VISIBLE else View.GONE
                binding.tvSource.text = card.source
                binding.tvSource.setTextColor(CustomizationConfig.getTextColor(block))
                // activity() resolves the hosting activity from the view, so ViewModelProvider
                // returns the same activity-scoped MainViewModel that other rows get.
                val activity = binding.root.activity()
                val viewModel =
                    ViewModelProvider(activity).get(MainViewModel::class.java)
                // setData receives the card together with an OnBindViewHolderClickInterceptor that
                // carries the view model and this card.
                binding.videoView.setData(card, OnBindViewHolderClickInterceptor(viewModel, card))
                CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)
                binding.bShare.setOnClickListener { share(card, binding.root.context) }
                binding.bShare.imageTintList =
                    ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
                binding.bBookmark.imageTintList =
                    ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
                binding.bBookmark.setImageResource(
                    if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark
                )
                // Here the icon is updated in place by reading DbUtil again after the toggle,
                // rather than by rebinding the row through notifyItemChanged as AudioSliderAdapter
                // does.
                binding.bBookmark.setOnClickListener {
                    DbUtil.toggleBookmark(card)
                    binding.bBookmark.setImageResource(if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark)
                }
            }
            2 -> {
                (viewHolder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)
            }
            else -> {
                val binding = (viewHolder as AudioViewHolder).binding
                viewHolder.itemView.backgroundTintList =
                    ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))
                // The thumbnail shape is set from the block on every bind, because a recycled
                // holder may still have the shape from an earlier bind.
                binding.imageView.shapeAppearanceModel =
                    CustomizationConfig.getThumbShapeAppearanceModel(
                        block,
                        binding.root.context
                    )
                // The view model is looked up when the row is tapped, not at bind time as for
                // video cards. The tap passes the block's audioPlayerCards with the tapped card.
                viewHolder.itemView.setOnClickListener {
                    val activity = binding.root.activity()
                    val viewModel = ViewModelProvider(activity).get(
                        MainViewModel::class.java)
                    viewModel.setAudioPlayer(block.audioPlayerCards, card)
                }

                binding.titleTextView.text = card.title
                binding.titleTextView.setTextColor(CustomizationConfig.getTextColor(block))
                // The flag's colour and text are set even when flags is empty and the view is
                // hidden. Uppercasing uses Locale.ROOT, so the label does not depend on the device
                // language.
                binding.flagTextView.visibility =
                    if (card.flags.isNotEmpty()) View.VISIBLE else View.GONE
                binding.flagTextView.setBackgroundColor(card.flagColor)
                binding.flagTextView.text = card.flags.uppercase(Locale.ROOT)
                binding.sourceTextView.visibility =
                    if (card.source.isNotEmpty()) View.VISIBLE else View.GONE
                binding.sourceTextView.text = card.source
                binding.sourceTextView.setTextColor(CustomizationConfig.getTextColor(block))
                binding.dateTextView.text =
                    CustomizationConfig.formatBlockDate(binding.root.context, card.date)
                binding.dateTextView.setTextColor(CustomizationConfig.getTextColor(block))
                // Visibility, icon and accent background are set on every bind, so a recycled
                // holder does not keep them from an earlier card.
                binding.playIconImageView.visibility = View.VISIBLE
                binding.playIconImageView.setImageResource(R.drawable.ic_speaker)
                binding.playIconImageView.setBackgroundColor(CustomizationConfig.getAccentColor(block))
                binding.imageView.loadImageFromUrl(
                    card.thumbnail,
                    R.drawable.audio_bg
                )
                CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)

                binding.shareButton.setOnClickListener {
                    share(
                        card, binding.root.context
                    )
                }
                binding.shareButton.imageTintList =
                    ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
                binding.saveButton.imageTintList =
                    ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
                binding.saveButton.setImageResource(
                    if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark
                )
                // This uses the same in-place refresh as the video bookmark: toggle in DbUtil,
                // then read the state for card.uuid again to pick the icon.
                binding.saveButton.setOnClickListener {
                    DbUtil.toggleBookmark(card)
                    binding.saveButton.setImageResource(
                        if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark
                    )
                }
            }
        }
    }

    /**
     * Both holder classes only carry their binding, so onBindViewHolder can cast the holder and
     * reach its views.
     */
    class AudioViewHolder(val binding: CardHeadlineWithPreviewBinding) : ViewHolder(binding.root)

    class VideoViewHolder(val binding: ItemVideoCardBinding) : ViewHolder(binding.root)
}
