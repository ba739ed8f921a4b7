package com.callavia.android.appsetup.config

import com.callavia.android.appsetup.model.Navigation
import com.callavia.android.appsetup.model.TabSettings
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.utilities.network.parseNavigation

/**
 * This object is used to get the navigation settings
 */
object NavigationConfig {

    /**
     * Caches the navigation parsed
     */
    private var navigation: Navigation? = null

    /**
     * It gets the navigation object and caches into the navigation attribute
     * @return Navigation object
     */
    private fun getNavigation(): Navigation? {
        // The parsed navigation is cached on first use and kept until clearData(); a later change
        // to the profile config in Prefs is not seen until then. A null parse result is not
        // cached, so the parse is retried on every call.
        if (navigation == null) navigation = Prefs.getProfileConfig().parseNavigation()
        return navigation
    }

    /**
     * Removes the cached navigation variable
     */
    fun clearData() {
        navigation = null
    }

    /**
     * Returns a list of tab objects with the tab settings
     * @return List of tab settings
     */
    fun getTabs(): MutableList<TabSettings> {
        // Works on a mutable copy, so the reordering below never touches the cached navigation's
        // own list. With no navigation or no tabs the result is an empty list.
        val tabs = getNavigation()?.tabs?.toMutableList() ?: mutableListOf()
        
        // Check if EEdition is enabled and move the first eedition tab to first position
        if (Prefs.isEEdition()) {
            // Iterates over a snapshot because the loop removes from and inserts into tabs;
            // iterating tabs itself would throw ConcurrentModificationException.
            for (tab in tabs.toList()) {
                // Only the first tab of type "eedition" moves, and the break stops the search. For
                // example [news, eedition, sports, eedition] becomes [eedition, news, sports,
                // eedition], and the other tabs keep their relative order.
                if (tab.type == "eedition") {
                    tabs.remove(tab)
                    tabs.add(0, tab)
                    break
                }
            }
        }
        
        return tabs
    }

    /**
     * Checks if a specific tab exists in the list of tabs from profile config
     * @param tag The tab identifier to check for
     * @return Boolean indicating if the tab exists
     */
    fun tabExists(tag: String): Boolean {
        // Underscores are removed from the tab type before comparing, but not from tag, so tag
        // must be given without underscores: type "e_edition" matches tag "eedition" and not
        // "e_edition". Goes through getTabs(), so the e-edition reordering has no effect on the
        // result.
        return getTabs().any { tab ->
            tab.type.replace("_", "") == tag
        }
    }

    /**
     * Returns if onboarding should be displayed
     * @return Boolean indicating if onboarding should be displayed
     */
    fun showOnBoarding(): Boolean {
        // When no navigation can be parsed, every flag here is false and every text is an empty
        // string, so callers need no null checks.
        return getNavigation()?.showOnboarding ?: false
    }

    /**
     * Returns if the account is required
     * @return Boolean indicating if the account is required
     */
    fun requireAccount(): Boolean {
        return getNavigation()?.requireAccount ?: false
    }

    /**
     * Returns if login should be displayed
     * @return Boolean indicating if login should be displayed
     */
    fun showLogin(): Boolean {
        return getNavigation()?.showLogin ?: false
    }

    /**
     * Returns the login title
     * @return String representing the login title
     */
    fun getLoginTitle(): String {
        return getNavigation()?.loginTitle ?: ""
    }

    /**
     * Returns the login description
     * @return String reepresenting the login description
     */
    fun getLoginDescription(): String {
        return getNavigation()?.loginDescription ?: ""
    }

    /**
     * Returns if the remember me is checked or not by default
     * @return Boolean indicating if the remember me is checked or not by default
     */
    val rememberMe: Boolean? get() {
        // Three states: "enabled_user" gives true, "disabled_user" gives false, and any other
        // value or a missing navigation gives null, leaving the default to the caller.
        return when (getNavigation()?.rememberMe) {
            "enabled_user" -> true
            "disabled_user" -> false
            else -> null
        }
    }

    /**
     * Returns if the notification screen shuold be displayed
     * @return Boolean indicating if the notification screen should be displayed or not
     */
    fun showNotification(): Boolean {
        return getNavigation()?.showNotification ?: false
    }

    /**
     * Returns the notification image URL
     * @return String representing the notification image URL
     */
    val notificationImageUrl: String get() {
        return getNavigation()?.notificationImageUrl ?: ""
    }

    /**
     * Returns the notification header title
     * @return String representing the notification header title
     */
    val notificationHeaderTitle: String get() {
        return getNavigation()?.notificationHeaderTitle ?: ""
    }

    /**
     * Returns the notification header description
     * @return String representing the notification header description
     */
    val notificationHeaderDescription: String get() {
        return getNavigation()?.notificationHeaderDescription ?: ""
    }

    /**
     * Returns the notification CTR Title
     * @return String representing the notification CTR title
     */
    val notificationCtrTitle: String get() {
        return getNavigation()?.notificationCtrTitle ?: ""
    }

    /**
     * Returns the notification CTR subtitle
     * @return String representing the notifcation CTR subtitle
     */
    val notificationCtrSubtitle: String get() {
        return getNavigation()?.notificationCtrSubtitle ?: ""
    }

    /**
     * Returns the notification button text
     * @return String representing the notification button text
     */
    val notificationButtonText: String get() {
        return getNavigation()?.notificationButtonText ?: ""
    }

    /**
     * Returns if the topics screen should be displayed
     * @return Boolean indicating if the topics screen should be displayed
     */
    fun showTopics(): Boolean {
        return getNavigation()?.showTopics ?: false
    }

    /**
     * Returns the topics screen image URL
     * @return String representing the topics screen image URL
     */
    val topicsImageUrl: String get() {
        return getNavigation()?.topicsImageUrl ?: ""
    }

    /**
     * Returns the topics screen header title
     * @return String representing the topics screen header title
     */
    val topicsHeaderTitle: String get() {
        return getNavigation()?.topicsHeaderTitle ?: ""
    }

    /**
     * Returns the topics screen header description
     * @return String representing the topics screen header description
     */
    val topicsHeaderDescription: String get() {
        return getNavigation()?.topicsHeaderDescription ?: ""
    }

    /**
     * Returns the topics screen CTR title
     * @return String representing the topics screen CTR title
     */
    val topicsCtrTitle: String get() {
        return getNavigation()?.topicsCtrTitle ?: ""
    }

    /**
     * Returns the topics screen CTR subtitle
     * @return String representing the topics screen CTR subtitle
     */
    val topicsCtrSubtitle: String get() {
        return getNavigation()?.topicsCtrSubtitle ?: ""
    }

    /**
     * Returns the topics screen button text
     * @return String representing the topics screen button text
     */
    val topicsButtonText: String get() {
        return getNavigation()?.topicsButtonText ?: ""
    }

    /**
     * Returns if the weather screen should be displayed
     * @return Boolean indicating if the weather screen should be displayed
     */
    fun showWeather(): Boolean {
        return getNavigation()?.showWeather ?: false
    }

    /**
     * Returns the weather screen image URL
     * @return String representing the weather screen image URL
     */
    val weatherImageUrl: String get() {
        return getNavigation()?.weatherImageUrl ?: ""
    }

    /**
     * Returns the weather screen header title
     * @return String representing the weather screen header title
     */
    val weatherHeaderTitle: String get() {
        return getNavigation()?.weatherHeaderTitle ?: ""
    }

    /**
     * Returns the weather screen header description
     * @return String representing the weather screen header description
     */
    val weatherHeaderDescription: String get() {
        return getNavigation()?.weatherHeaderDescription ?: ""
    }

    /**
     * Returns the weather screen CTR title
     * @return String representing the weather screen CTR title
     */
    val weatherCtrTitle: String get() {
        return getNavigation()?.weatherCtrTitle ?: ""
    }

    /**
     * Returns the weather screen CTR subtitle
     * @return String representing the weather screen CTR subtitle
     */
    val weatherCtrSubtitle: String get() {
        return getNavigation()?.weatherCtrSubtitle ?: ""
    }

    /**
     * Returns the weather screen button text
     * @return String representing the weather screen button text
     */
    val weatherButtonText: String get() {
        return getNavigation()?.weatherButtonText ?: ""
    }

    /**
     * Returns if the reader experience screen should be displayed
     * @return Boolean indicating if the reader experience screen should be displayed
     */
    fun showReaderExperience(): Boolean {
        return getNavigation()?.showReaderExperience ?: false
    }

    /**
     * Returns the reader experience title 1
     * @return String representing the reader experience title 1
     */
    val readerExperienceTitle1: String get() {
        return getNavigation()?.readerExperienceTitle1 ?: ""
    }

    /**
     * Returns the reader experience description 1
     * @return String representing the reader experience description 1
     */
    val readerExperienceDescription1: String get() {
        return getNavigation()?.readerExperienceDescription1 ?: ""
    }

    /**
     * Returns the reader experience title 2
     * @return String representing the reader experience title 2
     */
    val readerExperienceTitle2: String get() {
        return getNavigation()?.readerExperienceTitle2 ?: ""
    }

    /**
     * Returns the reader experience description 2
     * @return String representing the reader experience description 2
     */
    val readerExperienceDescription2: String get() {
        return getNavigation()?.readerExperienceDescription2 ?: ""
    }

    /**
     * Returns the subscription page image URL
     * @return String representing the subscription page image URL
     */
    val subscriptionImageUrl: String get() {
        return getNavigation()?.subscriptionImageUrl ?: ""
    }

    /**
     * Returns the subscription page title
     * @return String representing the subscription page title
     */
    val subscriptionTitle: String get() {
        return getNavigation()?.subscriptionTitle ?: ""
    }

    /**
     * Returns the subscription page subtitle
     * @return String representing the subscription page subtitle
     */
    val subscriptionSubtitle: String get() {
        return getNavigation()?.subscriptionSubtitle ?: ""
    }

    /**
     * Returns if the subscription page style is standard squares or not
     * @return Boolean indicating the subscription page style
     */
    val isSubscriptionSquareStyle: Boolean get() {
        // Exact string match; any other style or a missing navigation reads as false.
        return getNavigation()?.subscriptionPageStyle == "standard_squares"
    }

    /**
     * Returns the subscription details title
     * @return String representing the subscription details title
     */
    val subscriptionDetailsTitle: String get() {
        return getNavigation()?.subscriptionDetailsTitle ?: ""
    }

    /**
     * Returns the subscription details subtitle
     * @return String representing the subscription details subtitle
     */
    val subscriptionDetailsSubtitle: String get() {
        // Reads the field subscriptionsDetailsSubtitle, with the plural "subscriptions", which
        // differs from the other subscription field names.
        return getNavigation()?.subscriptionsDetailsSubtitle ?: ""
    }

    /**
     * Returns the subscription disclaimer
     * @return String with the subscriptio disclaimer
     */
    val subscriptionDisclaimer: String get() {
        return getNavigation()?.subscriptionDisclaimer ?: ""
    }

    /**
     * Returns a list of onboarding fragments
     * @return List of onboarding fragments
     */
    val onboardingFragments: MutableList<OnboardingFragment> get() {
        // The order of the checks below sets the page order: authentication, notification, topics,
        // weather, reading. The result can be empty when every flag is off.
        val pages: MutableList<OnboardingFragment> = mutableListOf()
        // The authentication page is left out when web login is shown, even if showLogin is true.
        if (showLogin() && !CustomizationConfig.showWebLogin()) pages.add(OnboardingFragment.AUTHENTICATION_FRAGMENT)
        if (showNotification()) pages.add(OnboardingFragment.NOTIFICATION_FRAGMENT)
        if (showTopics()) pages.add(OnboardingFragment.TOPIC_FRAGMENT)
        if (showWeather()) pages.add(OnboardingFragment.WEATHER_FRAGMENT)
        if (showReaderExperience()) pages.add(OnboardingFragment.READING_FRAGMENT)

        return pages
    }
}
