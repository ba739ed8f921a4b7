/*
 * Serves parts of the profile configuration JSON, which is read as a string from Prefs, to the
 * rest of the app as topics, product ids, prompts, version numbers, link actions, header logos and
 * site experiment flags. Topics, product ids, prompts and site experiments are parsed on first use
 * and cached in this singleton until clearData empties them, and clearData also resets the other
 * config objects. The profile version, link actions and logo URLs are parsed again on every call.
 * The topic, product, version, update and link readers catch parse errors and fall back to an
 * empty list, 0, false or null.
 */
package com.callavia.android.appsetup.config

import android.content.Context
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.model.Prompt
import com.callavia.android.appsetup.model.SiteExperiments
import com.callavia.android.db.Prefs
import com.callavia.android.search.model.ForYouTopic
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.network.getInt
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parsePrompts
import com.callavia.android.utilities.network.parseSiteExperiments

object ProfileConfig
{
    // Null both before the first parse and when parsing yields null, so in the second case every
    // flag lookup parses again.
    private var siteExperiments: SiteExperiments? = null

    // An empty list means "not loaded yet", so a config that produces no entries is re-read on
    // each call.
    private val forYouTopics: MutableList<ForYouTopic> = mutableListOf()
    private val productIds: MutableList<String> = mutableListOf()
    private val prompts: MutableList<Prompt> = mutableListOf()


    private fun getSiteExperiments(): SiteExperiments? {
        if (siteExperiments == null) {
            siteExperiments = parseSiteExperiments(Prefs.getProfileConfig())
        }

        return siteExperiments
    }

    /**
     * Return all of the topics that the user can follow.
     *
     * @return List of the available topics.
     */
    fun getForYouTopics(): List<ForYouTopic> {
        // Entries added before an exception stay in the list, and because the list is then
        // non-empty it is not re-read.
        if (forYouTopics.isEmpty()) {
            try {
                val json = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject

                // Each select_topics object adds one entry flagged true, followed by one entry
                // flagged false for each of its sub_topics, all carrying the select topic's name
                // as the last argument. For example,
                // {"topic":"sports","sub_topics":[{"topic":"golf"}]} yields sports, then golf.
                for (selectTopic in json.getJsonObject("personalization").getJsonArray("select_topics")) {
                    // Array elements that are not objects are skipped silently.
                    if (selectTopic is JsonObject) {
                        val systemName = selectTopic.getString("topic")
                        forYouTopics.add(
                            ForYouTopic(systemName, selectTopic.getString("alternate_name"),
                                true, systemName)
                        )

                        for (subTopic in selectTopic.getJsonArray("sub_topics")) {
                            if (subTopic is JsonObject) {
                                forYouTopics.add(
                                    ForYouTopic(subTopic.getString("topic"), subTopic.getString("alternate_name"),
                                false, systemName)
                                )
                            }
                        }
                    }
                }

            }
            catch (ex: Exception)
            {
                ex.printStackTrace()
            }
        }

        return forYouTopics
    }

    fun getTopicLabel(context: Context, topic: String): String {
        // "recommended" is never looked up in the config; its label comes from string resources.
        if (topic == "recommended") {
            return context.getString(R.string.recommended)
        }

        // Returns the label of the first topic whose system name matches, or the empty string when
        // none does.
        for (forYouTopic in getForYouTopics()) {
            if (forYouTopic.systemName == topic) {
                return forYouTopic.label
            }
        }

        return ""
    }

    /**
     * Return a list of topics in the section.
     * @param parent Parent category
     */
    fun getTopicsForSection(parent: String): List<ForYouTopic> {
        // Keeps load order, so the result follows the order of the config; an unknown parent gives
        // an empty list.
        val topicSet = mutableListOf<ForYouTopic>()

        for (forYouTopic in getForYouTopics()) {
            if (forYouTopic.parent == parent) {
                topicSet.add(forYouTopic)
            }
        }

        return topicSet
    }

    /**
     * Return TRUE if all of the topics for the parent are selected.
     *
     * @param parent Parent category
     */
    fun areAllTopicsSelectedForSection(parent: String): Boolean {
        // Returns true when no topic has this parent, including when topics failed to load,
        // because the loop never reaches a false case.
        for (forYouTopic in getForYouTopics()) {
            if (forYouTopic.parent == parent)
                if (!Prefs.isForYouTopicSelected(forYouTopic.systemName))
                    return false
        }

        return true
    }

    val subscribeProducts: List<String> get() {
        // Reads platforms.android.product_ids. Each element goes through asString, so an element
        // that is not a string throws and ends the load.
        if (productIds.isEmpty()) {
            try {
                val json = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject

                // This only makes sense on Android builds
                val ids = json.getJsonObject("platforms").getJsonObject("android").getJsonArray("product_ids")
                for (id in ids) {
                    productIds.add(id.asString)
                }
            }
            catch (ex: Exception)
            {
                ex.printStackTrace()
            }
        }

        return productIds
    }

    fun getPrompts(): List<Prompt> {
        if (prompts.isEmpty()) {
            prompts.addAll(parsePrompts(Prefs.getProfileConfig()))

            // Find prompts that have not been seen before and initialize them.
            for (prompt in prompts) {
                // An install date of 0 marks a prompt id with no recorded date. The date is
                // written only then, so the first-seen date survives later reloads and clearData.
                if (Prefs.getPromptInstallDate(prompt.id) == 0L) {
                    Prefs.setPromptInstallDate(prompt.id)
                }
            }
        }

        return prompts
    }

    fun getUpgradeRequiredPrompt(): Prompt? {
        // Returns the first prompt, in config order, that requires an upgrade, or null when none
        // does.
        for (prompt in getPrompts()) {
            if (prompt.requireUpgrade) {
                return prompt
            }
        }

        return null
    }

    fun getActiveProfileVersion(): Int {
        try {
            // Parses the config on every call. A missing package object, a missing version field
            // or bad JSON gives 0.
            val json = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
            return json.getJsonObject("package").getInt("version")
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
            return 0
        }
    }

    /**
     * Returns TRUE if an update to the app is required.
     */
    fun isUpdateRequired(): Boolean {

        // Compares the build version "214.1" with the minimum version segment by segment as
        // integers. With a minimum of "214.2", segment 0 ties and 1 < 2 gives true. With "215",
        // 214 < 215 gives true. With "214", segment 0 ties and the minimum runs out, giving false.
        // Equal versions fall through to false.
        val minSupportVersion = CustomizationConfig.appMinVersion

        if (minSupportVersion.isNotEmpty()) {
            try {
                // Trailing empty strings are dropped, so "214.1." still splits into two segments.
                val buildSegments = "214.1".split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val minVersionSegments = minSupportVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // A minimum with more segments than the build returns true before any numbers are
                // compared, so "100.0.0" gives true.
                if (minVersionSegments.size > buildSegments.size) {
                    return true
                }

                for (i in buildSegments.indices) {
                    if (minVersionSegments.size < i + 1) {
                        return false
                    }

                    if (buildSegments[i].toInt() > minVersionSegments[i].toInt()) {
                        return false
                    }

                    if (buildSegments[i].toInt() < minVersionSegments[i].toInt()) {
                        return true
                    }
                }
            } catch (ex: Exception) {
                // A non-numeric segment throws NumberFormatException, which ends here and leads to
                // false.
                ex.printStackTrace()
            }
        }

        return false
    }

    fun getAppLinkingAction(url: String): String? {
        // The fixed suffixes are checked first and in this order. followauthor is matched anywhere
        // in the URL, not only at the end.
        if (url.endsWith("subscribe")) {
            return "subscribe"
        }
        else if (url.endsWith("login")) {
            return "sign-in"
        }
        else if (url.endsWith("register")) {
            return "register"
        }
        else if (url.endsWith("selecttopics")) {
            return "select_topics"
        }
        else if (url.contains("followauthor")) {
            return "follow_author"
        }
        else if (url.endsWith("editionpublications")) {
            return "edition_publications"
        } else if (url.endsWith("selectsections")) {
            return "select_sections"
        }
        else if (url.endsWith("selectpush")) {
            return "select_push"
        }

        try {
            val json = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
            for (universalLink in json.getJsonArray("universal_linking")) {
                if (universalLink is JsonObject) {
                    val compareUrl = universalLink.getString("url")

                    if (compareUrl.endsWith("*")) {
                        val cleanUrl = compareUrl.substring(1, compareUrl.length - 1)
                        if (url.startsWith(
                                "https://news.example/" + cleanUrl
                            )
                        ) {
                            return universalLink.getString("action")
                        }
                    } else {
                        // An empty url entry makes substring(1) throw, which ends the whole search
                        // with null.
                        val cleanUrl = compareUrl.substring(1)
                        if (url == "https://news.example/" + cleanUrl) {
                            return universalLink.getString("action")
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // As with the other readers here, a malformed config gives no action.
            ex.printStackTrace()
        }

        return null
    }

    /**
     * Return the logo URL for the header
     *
     * @return Logo ressource string
     */
    private val headerLogoUrl: String
        get() {
            // Parses the config on each access. Errors are not caught here and reach the caller of
            // loadHeader.
            val json = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
            return json.getJsonObject("package").getString("header_logo")
        }

    /**
     * Return the ad logo URL for the header
     *
     * @return Logo ressource string
     */
    private val alternativeHeaderLogoUrl: String
        get() {
            val json = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
            return json.getJsonObject("package").getString("alternative_header_logo")
        }

    /**
     * Load the Header image into this image view.
     */
    fun loadHeader(imageView: ImageView) = imageView.run {
        // The bundled drawable is set first, so it stays visible while Picasso loads and remains
        // when both URLs are empty.
        setImageResource(R.drawable.header)

        val adLogo = alternativeHeaderLogoUrl
        val headerLogo = headerLogoUrl

        // Ad-free users get the alternative logo when one is configured; everyone else gets the
        // regular header logo when it is non-empty.
        if (UserProfile.isAdsFreeExperience && adLogo.isNotEmpty()) {
            Picasso.get().load(adLogo).into(this)
        } else if (headerLogo.isNotEmpty()) {
            Picasso.get().load(headerLogo).into(this)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Site Experiment options
    ////////////////////////////////////////////////////////////////////////////

    fun showNativeLogin(): Boolean {
        // nativeLogin defaults to true when no experiments are available, while every other flag
        // below defaults to false.
        return getSiteExperiments()?.nativeLogin ?: true
    }

    fun showYourStoriesMarketing(): Boolean {
        return getSiteExperiments()?.nativeMarketingYourStories ?: false
    }

    fun useNativeNielsenTracking(): Boolean {
        return getSiteExperiments()?.nativeNielsenTracking ?: false
    }

    fun useDefaultCustomerIO(): Boolean {
        return getSiteExperiments()?.nativeCustomerIO ?: false
    }

    fun hideLiveIndicator(): Boolean {
        return getSiteExperiments()?.nativeHideLiveIndicator ?: false
    }

    fun showRequestLoginLinkButton(): Boolean {
        return getSiteExperiments()?.nativeShowRequestLoginButton ?: false
    }

    fun useNativeAdsFreeExperience(): Boolean {
        return getSiteExperiments()?.nativeAdFreeExperienceLee ?: false
    }

    fun disableAutoLogin(): Boolean {
        return getSiteExperiments()?.nativeDisableAutomaticLogin ?: false
    }

    fun showHtmlCollections(): Boolean {
        return getSiteExperiments()?.nativeCollectionsHtml ?: false
    }

    ///////////////////////////////////////////////////////////////////////////

    fun clearData() {
        // Emptying the caches makes the next getter calls re-read Prefs. Prompt install dates in
        // Prefs are left unchanged.
        forYouTopics.clear()
        productIds.clear()
        prompts.clear()
        siteExperiments = null
        NotificationConfig.clearData()
        CustomizationConfig.clearData()
        MonetizationConfig.clearData()
        NavigationConfig.clearData()
    }
}
