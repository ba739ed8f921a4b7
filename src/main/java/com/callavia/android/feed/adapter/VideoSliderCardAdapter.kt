/*
 * Binds each asset of a Block as a video card in a horizontal slider, styled from
 * CustomizationConfig for that block. There is a single view type, so every asset, whether or not
 * it is flagged as a banner, is drawn as a video card. Tapping a card opens VideoListActivity with
 * the whole block and the tapped position.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardVideoSliderBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.videolist.VideoListActivity
import java.util.Locale

/**
 * Horizontal slider of video cards for one block.
 */
class VideoSliderCardAdapter(private val block: Block) : RecyclerView.Adapter<VideoSliderCardAdapter.VideoSliderHolder>() {
    class VideoSliderHolder(val binding: CardVideoSliderBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoSliderHolder {
        val binding = CardVideoSliderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VideoSliderHolder(binding)
    }

    override fun onBindViewHolder(holder: VideoSliderHolder, position: Int) {
        val binding = holder.binding
        val card = block.assets[position]

        binding.root.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))
        binding.ivThumbnail.shapeAppearanceModel = CustomizationConfig.getThumbShapeAppearanceModel(block, holder.itemView.context)
        // The play background uses CustomizationConfig.blockAccentColor directly rather than the
        // per-block getAccentColor lookup.
        binding.ivPlay.setBackgroundColor(CustomizationConfig.blockAccentColor)

        // An empty source hides the label; otherwise the configured visibility decides whether it
        // shows.
        if (card.source.isEmpty()) {
            binding.tvSource.visibility = View.GONE
        } else {
            binding.tvSource.visibility = CustomizationConfig.blockSourceVisibility
            binding.tvSource.text = card.source
            binding.tvSource.setTextColor(CustomizationConfig.getTextColor(block))
        }

        binding.tvTitle.text = card.title
        binding.tvTitle.setTextColor(CustomizationConfig.getTextColor(block))
        binding.ivThumbnail.loadImageFromUrl(card.imageUrl)

        if (card.flags.isEmpty()) {
            binding.tvFlag.visibility = View.GONE
        } else {
            binding.tvFlag.visibility = View.VISIBLE
            binding.tvFlag.setBackgroundColor(card.flagColor)
            // Upper-casing uses the default locale, so "live" shows as "LIVE".
            binding.tvFlag.text = card.flags.uppercase(Locale.getDefault())
        }

        CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)

        holder.itemView.setOnClickListener {
            // The position is captured when the card is bound, and the listener is replaced on
            // each bind. Tapping the third card passes position 2.
            VideoListActivity.newInstance(holder.itemView.context, block, position)
        }
    }

    /**
     * The count includes every asset in the block, so banner-flagged assets also become video
     * cards.
     */
    override fun getItemCount() = block.assets.size
}
