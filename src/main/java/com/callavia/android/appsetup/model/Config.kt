/*
 * Groups the app's setup values into one object: launch settings, theme colors, menu labels,
 * contact and legal links, ad units with their intervals, weather options, and the blocks and
 * topics that seed the feed and menu. It has no logic of its own; other code builds an instance
 * and reads its read-only properties.
 */
package com.callavia.android.appsetup.model

import com.callavia.android.feed.model.Block
import com.callavia.android.sections.model.SectionTopic

/**
 * As a data class, two configs with equal values compare equal, and copy() can change single
 * settings. Only pinnedContent and breakingNews may be null, so every other field needs a value at
 * construction. Most colors are Int, but menuColor, menuLabelColor and accentBar are String, so
 * readers must handle both forms.
 */
data class Config(
    val profileId: String,
    val launchAction: String,
    val launchAdUnit: String,

    val backgroundColor: Int,
    val textColor: Int,
    val headerColor: Int,
    val headerTextColor: Int,

    val menuColor: String,
    val menuLabelColor: String,
    val menuLabelTopics: String,
    val menuLabelMoreLinks: String,
    val menuLabelInformation: String,
    val menuTextColor: Int,

    val accentBar: String,
    val accentColor: Int,
    val accentTextColor: Int,

    val loginDisplay: String,

    val aboutText: String,
    val aboutURL: String,
    val feedbackEmail: String,
    val privacyTitle: String,
    val privacyURL: String,
    val termsTitle: String,
    val termsURL: String,

    val bannerAdUnit: String,
    val videoAdParams: String,
    val splashAd: String,
    val bannerAdInterval: Int,
    val bannerAdIntervalDisplay: String,

    val videoAdInterval: Int,
    val videoAdUnit: String,

    val weatherPageUrl: String,
    val weatherBug: Boolean,
    val topicAdUnit: String,
    val assetAdUnit: String,
    val interstitialAdUnit: String,
    val interstitialAdInterval: Int,
    val paywallDescription: String,

    val defaultZipcode: String,

    val nativeWeatherPage: Boolean,

    val pinnedContent: Block?,
    val breakingNews: Block?,
    val assetFeed: List<Block>,

    val topics: List<SectionTopic>,
    val moreLinks: List<SectionTopic>,

    val alertBanner: AlertBanner,
    val defaultImageUrl: DefaultImage
)
