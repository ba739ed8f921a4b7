package com.callavia.android.utilities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.callavia.android.databinding.IncludeBannerAdsBinding
import com.callavia.android.user.UserProfile
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads a banner for adUnit into the bottom ad bar, which stays hidden until an ad arrives and
 * can be closed. Ad-free readers and an empty unit get no request.
 */
fun showBannerAd(binding: IncludeBannerAdsBinding, adUnit: String) {
    binding.root.visibility = View.GONE
    if (UserProfile.isAdsFreeExperience || adUnit.isEmpty()) return
    val adView = AdManagerAdView(binding.root.context)
    adView.adUnitId = adUnit
    adView.setAdSizes(AdSize.BANNER)
    adView.adListener = object : AdListener() {
        override fun onAdLoaded() {
            binding.root.visibility = View.VISIBLE
        }
    }
    binding.adView.removeAdViews()
    binding.adView.addView(adView)
    binding.imageCloseAds.setOnClickListener { binding.root.visibility = View.GONE }
    adView.loadAd(AdManagerAdRequest.Builder().build())
}

/** Empties this container for the ad that takes its place, destroying the ad views it held. */
fun ViewGroup.removeAdViews() {
    children.filterIsInstance<BaseAdView>().forEach { it.destroy() }
    removeAllViews()
}

/** Loads an interstitial for adUnit and shows it over activity once it arrives. */
fun showInterstitialAd(activity: Activity, adUnit: String) {
    if (UserProfile.isAdsFreeExperience || adUnit.isEmpty()) return
    InterstitialAd.load(activity, adUnit, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            if (!activity.isFinishing) ad.show(activity)
        }
    })
}
