/*
 * Holds app-wide settings parsed from a config response and exposes them as properties with fixed
 * defaults, so callers never handle a missing config. Two parsed configs are kept. The active one
 * can be replaced by setConfiguration with any response, and getConfig otherwise loads it from the
 * stored main config string. The main one is parsed from that same stored string on first use and
 * then kept. Most properties read the active config; banner ad settings fall back to the main
 * config, and topics, more links and the alert banner come only from it. Topics, the alert banner
 * and continue-watching markers are cached in fields of this object.
 */
package com.callavia.android.appsetup.config

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import com.callavia.android.appsetup.model.AlertBanner
import com.callavia.android.appsetup.model.Config
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Marker
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.utilities.network.parseAppConfig

object AppConfig {
    /**
     * Active config. It stays null until setConfiguration runs or getConfig finds a non-empty
     * stored main config.
     */
    private var config: Config? = null
    /**
     * Parsed only from the stored main config and never reset here, so later calls to
     * setConfiguration do not change it.
     */
    private var mainConfig: Config? = null
    private val continueWatching = mutableListOf<Marker>()
    private val mainTopics = mutableListOf<SectionTopic>()
    private var alertBannerCache: AlertBanner? = null
    var articleViewCount = 0

    fun setConfiguration(response: String) {
        config = parseAppConfig(response)
    }

    internal fun getConfig(): Config? {
        // An empty stored string is skipped, which leaves config null so every getter below
        // returns its default.
        if(config == null && Prefs.getMainConfig().isNotEmpty())
            setConfiguration(Prefs.getMainConfig())
        return config
    }

    private fun getMainConfig(): Config? {
        if(mainConfig == null)
            // Unlike getConfig, this parses even when the stored string is empty; if the parse
            // yields null, it is tried again on the next call.
            mainConfig = parseAppConfig(Prefs.getMainConfig())
        return mainConfig
    }

    val launchAdUnit: String
        get() {
            return getConfig()?.launchAdUnit ?: ""
        }

    val defaultTextColor: Int
        get() {
            // Color.TRANSPARENT (0) stands for an unset color, so a missing config or a 0 value
            // gives black; a configured fully transparent color is replaced the same way.
            val configuredColor = getConfig()?.textColor ?: Color.TRANSPARENT
            return if (configuredColor == Color.TRANSPARENT) Color.BLACK else configuredColor
        }

    val defaultHeaderColor: Int
        get() {
            // Same rule as the text color, but an unset header color falls back to white; the
            // getters below likewise pair white for fills with black for text.
            val configuredColor = getConfig()?.headerColor ?: Color.TRANSPARENT
            return if (configuredColor == Color.TRANSPARENT) Color.WHITE else configuredColor
        }

    val defaultHeaderTextColor: Int
        get() {
            val configuredColor = getConfig()?.headerTextColor ?: Color.TRANSPARENT
            return if (configuredColor == Color.TRANSPARENT) Color.BLACK else configuredColor
        }

    val defaultAccentColor: Int
        get() {
            val configuredColor = getConfig()?.accentColor ?: Color.TRANSPARENT
            return if (configuredColor == Color.TRANSPARENT) Color.WHITE else configuredColor
        }

    val defaultAccentTextColor: Int
        get() {
            val configuredColor = getConfig()?.accentTextColor ?: Color.TRANSPARENT
            return if (configuredColor == Color.TRANSPARENT) Color.BLACK else configuredColor
        }

    val defaultBackgroundColor: Int
        get() {
            val configuredColor = getConfig()?.backgroundColor ?: Color.TRANSPARENT
            return if (configuredColor == Color.TRANSPARENT) Color.WHITE else configuredColor
        }

    val termsText: String
        get() {
            return getConfig()?.termsTitle ?: ""
        }

    val termsUrl: String
        get() {
            return getConfig()?.termsURL ?: ""
        }

    val aboutText: String
        get() {
            return getConfig()?.aboutText ?: ""
        }

    val aboutUrl: String
        get() {
            return getConfig()?.aboutURL ?: ""
        }

    val privacyText: String
        get() {
            return getConfig()?.privacyTitle ?: ""
        }

    val privacyUrl: String
        get() {
            return getConfig()?.privacyURL ?: ""
        }

    val feedBackEmail: String
        get() {
            return getConfig()?.feedbackEmail ?: ""
        }

    val labelMore: String
        get() {
            return getConfig()?.menuLabelMoreLinks ?: ""
        }

    val labelTopics: String
        get() {
            return getConfig()?.menuLabelTopics ?: ""
        }

    val accentBar: String
        get() {
            return getConfig()?.accentBar ?: ""
        }

    val bannerAdUnit: String
        get() {
            // Falls back to the main config only when the active config holds an empty unit. For
            // example, active "" and main "ad/1" gives "ad/1", while having no active config at
            // all gives "" without consulting the main one.
            var bannerAd = getConfig()?.bannerAdUnit
            if (bannerAd != null && bannerAd.isEmpty()) {
                bannerAd = getMainConfig()?.bannerAdUnit
            }
            return bannerAd ?: ""
        }

    val videoAdParams: String
        get() {
            return getConfig()?.videoAdParams ?: ""
        }

    val splashAd: String
        get() {
            return getConfig()?.splashAd ?: ""
        }

    val videoAdUnit: String
        get() {
            return getConfig()?.videoAdUnit ?: ""
        }

    val bannerAdIntervalDisplay: String
        get() {
            return getConfig()?.bannerAdIntervalDisplay ?: ""
        }

    val weatherUrl: String
        get() {
            return getConfig()?.weatherPageUrl ?: ""
        }

    val bannerAdInterval: Int
        get() {
            // Non-positive values count as unset. Active 0 with main 4 gives 4, and active 0 with
            // main 0 gives 1, so the result is never 0; a negative main value is returned as is.
            val activeInterval = getConfig()?.bannerAdInterval ?: 0
            if (activeInterval > 0) return activeInterval

            val mainInterval = getMainConfig()?.bannerAdInterval ?: 0
            return if (mainInterval == 0) 1 else mainInterval
        }

    val videoAdInterval: Int
        get() {
            return getConfig()?.videoAdInterval ?: 0
        }

    val weatherBug: Boolean
        get() {
            return getConfig()?.weatherBug ?: false
        }

    val topicAdUnit: String
        get() {
            return getConfig()?.topicAdUnit ?: ""
        }

    val assetAdUnit: String
        get() {
            return getConfig()?.assetAdUnit ?: ""
        }

    val interstitialAdUnit: String
        get() {
            return getConfig()?.interstitialAdUnit ?: ""
        }

    val interstitialAdInterval: Int
        get() {
            return getConfig()?.interstitialAdInterval ?: 0
        }

    val zipcode: String
        get() {
            // A zipcode saved in preferences takes priority over the config default.
            val zipcode = Prefs.getZipcode()
            if (zipcode.isNotEmpty()) return zipcode
            return getConfig()?.defaultZipcode ?: ""
        }

    val paywallDescription: String
        get() {
            return getConfig()?.paywallDescription ?: ""
        }

    fun getNativeWeatherTopicIfExists(): SectionTopic? {
        // The flag comes from the active config, but the topic is searched among the main config's
        // topics; the first whose url contains the weather index path wins.
        if (getConfig()?.nativeWeatherPage == true) {
            for (sectionTopic in mainSectionTopics) {
                if (sectionTopic.url.contains("/weather/index.json")) {
                    return sectionTopic
                }
            }
        }
        return null
    }

    val pinnedContent: Block?
        get() {
            return getConfig()?.pinnedContent
        }

    val breakingNews: Block?
        get() {
            return getConfig()?.breakingNews
        }

    val assetFeed: List<Block>
        get() {
            return getConfig()?.assetFeed ?: emptyList()
        }

    val sectionTopics: List<SectionTopic>
        get() {
            return getConfig()?.topics ?: emptyList()
        }

    val mainSectionTopics: List<SectionTopic>
        get() {
            // Filled once from the main config and not refreshed afterward. If the main config has
            // no topics, the list stays empty and the fill is retried on each read.
            if (mainTopics.isEmpty()) {
                mainTopics.addAll( getMainConfig()?.topics ?: emptyList() )
            }
            // Returns the backing mutable list itself, so callers see the cached contents
            // directly.
            return mainTopics
        }

    fun getTopicIfExists(url: String): SectionTopic? {
        for (sectionTopic in mainSectionTopics) {
            // Prefix match in list order, so the first topic whose url starts with the given url
            // is returned; an empty url matches the first topic.
            if(sectionTopic.url.startsWith(url))
                return sectionTopic
        }
        return null
    }

    val moreLinks: List<SectionTopic>
        get() {
            // Read from the main config only, never from the active one.
            return getMainConfig()?.moreLinks ?: emptyList()
        }

    val alertBanner: AlertBanner
        get() {
            // getMainConfig always gives a config (an empty one before any is stored), whose
            // banner is one with no fields set when the config has none.
            if (alertBannerCache == null) {
                // Cached on first read and kept for the life of this object.
                alertBannerCache = getMainConfig()?.alertBanner
            }
            return alertBannerCache!!
        }

    fun setContinueWatching(markers: List<Marker>) {
        // Clearing first means the new markers replace the old set rather than extend it.
        continueWatching.clear()
        continueWatching.addAll(markers)
    }

    // The internal list itself, so a later setContinueWatching changes what callers hold.
    val continueWatchingMarkers: List<Marker>
        get() = continueWatching

    fun getDefaultImageUrl(context: Context): String? {
        val screenLayout = context.resources.configuration.screenLayout
        // Masks out the size bits of screenLayout. Small screens get sm and normal screens get md,
        // while large, extra-large and undefined sizes all get lg. Any of these may be null when
        // the config or its image urls are missing.
        return when (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> getConfig()?.defaultImageUrl?.sm
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> getConfig()?.defaultImageUrl?.md
            Configuration.SCREENLAYOUT_SIZE_LARGE -> getConfig()?.defaultImageUrl?.lg
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> getConfig()?.defaultImageUrl?.lg
            else -> getConfig()?.defaultImageUrl?.lg
        }
    }
}
