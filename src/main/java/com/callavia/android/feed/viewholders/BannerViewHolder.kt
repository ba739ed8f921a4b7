/*
 * Loads an ad manager banner into the holder's banner container unless the user has an ad-free
 * experience or no ad unit id is given. The loader accepts three banner sizes and places whichever
 * ad is served across the full width of the container, after clearing earlier ads. A non-empty pos
 * adds a "pos" custom targeting value to the request; otherwise a plain request is sent.
 */
package com.callavia.android.feed.viewholders

import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.removeAdViews

class BannerViewHolder(val binding: ItemBannerAdBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bindViewHolder(unitId: String, pos: String = "") {
        // When this check fails nothing is loaded or removed, so a banner added by an earlier bind
        // stays in the container.
        if (!UserProfile.isAdsFreeExperience && unitId.isNotEmpty()) {
            AdLoader.Builder(binding.root.context, unitId)
                .forAdManagerAdView(
                    {
                        // The ad fills the container's width and takes its own height.
                        it.layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        // The loaded banner takes the place of one from an earlier bind, which is
                        // destroyed.
                        binding.rlBanner.removeAdViews()
                        binding.rlBanner.addView(it)
                    },
                    AdSize.BANNER, AdSize(300, 50), AdSize.MEDIUM_RECTANGLE
                )
                .withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
                .build()
                .loadAd(
                    if (pos.isEmpty()) {
                        AdRequest.Builder().build()
                    } else {
                        AdManagerAdRequest.Builder().addCustomTargeting("pos", pos).build()
                    }
                )
        }
    }
}
