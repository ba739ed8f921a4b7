/*
 * Shows a block's pinned items in a horizontal list under an optional title colored by the block's
 * customization. Depending on the app config and the user's profile, a banner ad is shown below
 * the list or its container is hidden.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockPinnedContentBinding
import com.callavia.android.feed.adapter.PinnedContentAdapter
import com.callavia.android.feed.model.Block
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.removeAdViews

class PinnedContentViewHolder(val binding: BlockPinnedContentBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {

    override fun bindViewHolder(block: Block) {
        val title = block.title
        if (title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.text = title
            binding.tvTitle.setTextColor(CustomizationConfig.getTextColor(block))
            binding.tvTitle.setBackgroundColor(CustomizationConfig.getBackgroundColor(block))
        } else binding.tvTitle.visibility = View.GONE
        // A new layout manager and adapter are set on every bind, so the list always shows the
        // current block's items.
        binding.rvPinned.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        binding.rvPinned.adapter = PinnedContentAdapter(block)

        // The banner appears only when the display setting is "assets" or "blocks" and the user
        // does not have the ad-free experience; in every other case the container is hidden.
        if (AppConfig.bannerAdIntervalDisplay == "assets" || AppConfig.bannerAdIntervalDisplay == "blocks") {
            if (!UserProfile.isAdsFreeExperience) {
                binding.adView.visibility = View.VISIBLE
                // A new AdView is created on every bind and takes the place of the earlier one,
                // which is destroyed.
                val adView = AdView(itemView.context)
                adView.adSize = AdSize.BANNER
                adView.adUnitId = AppConfig.bannerAdUnit
                adView.loadAd(AdRequest.Builder().build())
                // The container is cleared before the new ad is added, so it never holds more than
                // one banner.
                binding.adView.removeAdViews()
                binding.adView.addView(adView)
            } else binding.adView.visibility = View.GONE
        } else binding.adView.visibility = View.GONE
    }
}
