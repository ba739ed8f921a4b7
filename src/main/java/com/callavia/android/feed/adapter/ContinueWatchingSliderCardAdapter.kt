/*
 * Turns each Marker in the constructor list into one card with its thumbnail, title, an optional
 * provider label and a progress bar of seconds out of duration, colored from CustomizationConfig.
 * Tapping a card passes that Marker to DialogFullScreenVideo, together with a callback that
 * releases the shared VideoPlayer.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.RowContinueWatchingSliderBinding
import com.callavia.android.feed.model.Marker
import com.callavia.android.mediaplayer.DialogFullScreenVideo
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImageFromUrl

class ContinueWatchingSliderCardAdapter(private val markers: List<Marker>) :
    RecyclerView.Adapter<ContinueWatchingSliderCardAdapter.ContinueWatchingSliderViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ContinueWatchingSliderViewHolder {
        val binding = RowContinueWatchingSliderBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ContinueWatchingSliderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ContinueWatchingSliderViewHolder, position: Int) {
        val marker = markers[position]
        holder.itemView.backgroundTintList =
            ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
        holder.binding.ivThumbnail.shapeAppearanceModel =
            CustomizationConfig.getThumbShapeAppearanceModel(holder.itemView.context, false)
        holder.binding.ivPlay.setBackgroundColor(CustomizationConfig.blockAccentColor)

        // An empty videoProvider hides the label; the other branch sets VISIBLE explicitly because
        // a recycled holder may still be GONE from an earlier Marker.
        if (marker.videoProvider.isEmpty()) {
            holder.binding.tvSource.visibility = View.GONE
        } else {
            holder.binding.tvSource.visibility = View.VISIBLE
            holder.binding.tvSource.text = marker.videoProvider
            holder.binding.tvSource.setTextColor(CustomizationConfig.blockTextColor)
        }
        holder.binding.tvTitle.text = marker.assetTitle
        holder.binding.tvTitle.setTextColor(CustomizationConfig.blockTextColor)
        holder.binding.ivThumbnail.loadImageFromUrl(marker.previewUrl)
        // max is set before progress because ProgressBar clamps progress to the current max: with
        // a recycled max of 100, duration 600 and seconds 300, setting progress first would store
        // 100, not 300.
        holder.binding.progressBar.max = marker.duration
        holder.binding.progressBar.progress = marker.seconds
        // The listener captures this bind's marker, so every rebind swaps in the current one.
        holder.itemView.setOnClickListener {
            DialogFullScreenVideo.newInstance(holder.itemView.activity().supportFragmentManager, marker) {
                VideoPlayer.releasePlayer()
            }
        }
    }

    override fun getItemCount(): Int {
        return markers.size
    }

    class ContinueWatchingSliderViewHolder(val binding: RowContinueWatchingSliderBinding) :
        RecyclerView.ViewHolder(binding.root)
}
