/*
 * Resolves ad units and intervals for articles, collections and the e-edition from monetization
 * settings parsed from the stored profile config. The parsed settings are cached on first use
 * until clearData drops them, after which the next call parses the stored string again. Each
 * section's settings apply only when its enabled flag is on; otherwise values fall back to fixed
 * defaults or to AppConfig's ad units.
 */
package com.callavia.android.appsetup.config

import com.callavia.android.appsetup.model.Monetization
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.network.parseMonetization

object MonetizationConfig {
    /**
     * Null until first read or after clearData. If parsing yields null, each getter re-parses and
     * uses its fallback.
     */
    private var monetization: Monetization? = null

    private fun getMonetization(): Monetization? {
        if(monetization == null)
            monetization = parseMonetization(Prefs.getProfileConfig())
        return monetization
    }

    fun clearData() {
        monetization = null
    }

    fun getArticleAdUnit(): String {
        var articleAdUnit = ""
        val monetization = getMonetization()
        // When article settings are on, their unit is used even if it is empty; otherwise the
        // result is AppConfig's banner unit, which has its own main-config fallback.
        if (monetization != null && monetization.articleSettingsEnabled) {
            articleAdUnit = monetization.articleAdUnit
        } else {
            articleAdUnit = AppConfig.bannerAdUnit
        }
        return articleAdUnit
    }

    fun getArticleAdInterval(): Int {
        // The default of 5 applies when there are no settings or article settings are off.
        var articleAdInterval = 5
        val monetization = getMonetization()
        if (monetization != null && monetization.articleSettingsEnabled) {
            articleAdInterval = monetization.articleAdInterval
        }
        return articleAdInterval
    }

    fun isArticleParagraphAds(): Boolean {
        var isParagraph = false
        val monetization = getMonetization()
        if (monetization != null && monetization.articleSettingsEnabled) {
            // Case-sensitive exact match, so "Paragraph" counts as false.
            isParagraph = monetization.articleAdType.equals("paragraph")
        }
        return isParagraph
    }

    fun getCollectionAdUnit(): String {
        var collectionAdUnit = ""
        val monetization = getMonetization()
        // Unlike the article unit, an enabled but empty collection unit also falls through. For
        // example, settings on with unit "", asset unit "" and topic unit "t" gives "t".
        if (monetization != null && monetization.collectionSettingsEnabled && monetization.collectionAdUnit.isNotEmpty()) {
            collectionAdUnit = monetization.collectionAdUnit
        } else if(AppConfig.assetAdUnit.isNotEmpty()) {
            collectionAdUnit = AppConfig.assetAdUnit
        } else if (AppConfig.topicAdUnit.isNotEmpty()) {
            collectionAdUnit = AppConfig.topicAdUnit // fallback topic ads if asset ads is empty
        } else {
            collectionAdUnit = AppConfig.bannerAdUnit // fallback to banner ads
        }
        return collectionAdUnit
    }

    val collectionAdInterval: Int get() {
        // Defaults to 3 when settings are absent or disabled.
        var collectionAdInterval = 3
        val monetization = getMonetization()
        if (monetization != null && monetization.collectionSettingsEnabled) {
            collectionAdInterval = monetization.collectionAdInterval
        }
        return collectionAdInterval
    }

    fun getEEditionAdUnit(): String {
        var eEditionAdUnit = ""
        val monetization = getMonetization()
        // Same fallback chain as getCollectionAdUnit, keyed on the e-edition settings instead.
        if (monetization != null && monetization.eEditionSettingsEnabled && monetization.eEditionAdUnit.isNotEmpty()) {
            eEditionAdUnit = monetization.eEditionAdUnit
        } else if(AppConfig.assetAdUnit.isNotEmpty()) {
            eEditionAdUnit = AppConfig.assetAdUnit
        } else if (AppConfig.topicAdUnit.isNotEmpty()) {
            eEditionAdUnit = AppConfig.topicAdUnit // fallback topic ads if asset ads is empty
        } else {
            eEditionAdUnit = AppConfig.bannerAdUnit // fallback to banner ads
        }
        return eEditionAdUnit
    }

    fun getEEditionAdInterval(): Int {
        // Defaults to 0 rather than a positive count when e-edition settings are absent or off.
        var eEditionAdInterval = 0
        val monetization = getMonetization()
        if (monetization != null && monetization.eEditionSettingsEnabled) {
            eEditionAdInterval = monetization.eEditionAdInterval
        }
        return eEditionAdInterval
    }
}
