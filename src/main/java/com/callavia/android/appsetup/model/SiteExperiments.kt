package com.callavia.android.appsetup.model

/**
 * Experiment flags enabled for a site.
 */
data class SiteExperiments(
    val nativeLogin: Boolean,
    val nativeMarketingYourStories: Boolean,
    val nativeArticleShoppingCartEvent: Boolean,
    val nativeNielsenTracking: Boolean,
    val nativeCustomerIO: Boolean,
    val nativeHideLiveIndicator: Boolean,
    val nativeShowRequestLoginButton: Boolean,
    val nativeAdFreeExperienceLee: Boolean,
    val nativeDisableAutomaticLogin: Boolean,
    val nativeCollectionsHtml: Boolean
)
