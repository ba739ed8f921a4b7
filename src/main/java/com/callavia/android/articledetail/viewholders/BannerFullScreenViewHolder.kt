/*
 * Each bind builds an AdLoader for the given unit that asks only for an Ad Manager banner view of
 * medium-rectangle size. When the ad view arrives, the earlier ad views are removed from rlBanner
 * and the new view is centred in it. The listener passed in receives the load's events; nothing
 * else in the holder tracks them.
 */
package com.callavia.android.articledetail.viewholders

import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemBannerFullscreenAdBinding
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.removeAdViews
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.formats.AdManagerAdViewOptions

/**
 * A gallery page holding one large banner, loaded on each bind (never for ad-free users or an
 * empty unit id); the listener hears when it loads.
 */
class BannerFullScreenViewHolder(val binding: ItemBannerFullscreenAdBinding, private val listener: AdListener) :
    RecyclerView.ViewHolder(binding.root) {

    fun bindViewHolder(adUnit: String) {
        // With ads off or no unit id, the container is left as it was, so a recycled page keeps
        // any banner it showed before.
        if (UserProfile.isAdsFreeExperience || adUnit.isEmpty()) return
        AdLoader.Builder(binding.root.context, adUnit)
            .forAdManagerAdView(
                {
                    it.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
                    binding.rlBanner.removeAdViews()
                    binding.rlBanner.addView(it)
                },
                AdSize.MEDIUM_RECTANGLE
            )
            .withAdListener(listener)
            .withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}
