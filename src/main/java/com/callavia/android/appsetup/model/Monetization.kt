/*
 * Holds per-section ad settings: article, collection and e-edition each have an enabled flag, ad
 * unit and interval.
 */
package com.callavia.android.appsetup.model

data class Monetization(
    val articleSettingsEnabled: Boolean,
    val articleAdUnit: String,
    val articleAdInterval: Int,
    val articleAdType: String,
    val collectionSettingsEnabled: Boolean,
    val collectionAdUnit: String,
    val collectionAdInterval: Int,
    val eEditionSettingsEnabled: Boolean,
    val eEditionAdUnit: String,
    val eEditionAdInterval: Int
)
