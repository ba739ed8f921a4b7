/*
 * Persists app settings and user state as key-value pairs in the default SharedPreferences, and
 * keeps the user password in a separate encrypted SharedPreferences file. init must run before any
 * other member, because prefs is lateinit and every accessor reads or writes it. securePrefs stays
 * null unless init is called with initSecurePrefs true and that setup succeeds. Lists are
 * flattened into delimited strings, sets are stored as string sets, and per-id values use a key
 * prefix followed by the id. Every write uses apply(), so the in-memory value changes at once and
 * the disk write happens asynchronously.
 */
package com.callavia.android.db

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callavia.android.appsetup.config.CustomizationConfig
import java.util.UUID

object Prefs {

    /**
     * Assigned only in init; touching any accessor before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * The password methods check this for null and report to Crashlytics instead of throwing.
     */
    private var securePrefs: SharedPreferences? = null

    private const val ZIPCODE = "zipcode"
    private const val ONBOARDING_SHOWN = "onboarding_shown"
    private const val FIREBASE_TOKEN = "firebase_token"
    private const val USER_DATA = "user_data"
    private const val AUTH_ASSERTION_URL = "auth_assertion_url"
    private const val TOPICS = "topics"
    private const val SLIDER_FAVORITES = "slider_favorites"
    /**
     * Prefix keys (also the two prompt prefixes below) get an id appended, so each topic or prompt
     * has its own entry, e.g. "topic_unsubscribe_" + "42".
     */
    private const val UNSUBSCRIBE_TOPIC = "topic_unsubscribe_"
    private const val PPID = "ppid"
    private const val TOP_ITEMS = "top_items"
    private const val TOP_LAST_UPDATE = "top_last_update"
    private const val FONTSIZE = "fontsize"
    private const val CUSTOMENABLE = "customenable"
    private const val IS_E_EDITION = "is_e_edition"
    private const val USER_PASSWORD = "user_password"
    private const val SUBSCRIPTION = "subscription"
    private const val FOR_YOU = "for_you"
    private const val MAIN_CONFIG = "main_config"
    private const val AUTH_TOKEN = "auth_token"
    private const val AUTH_TOKEN_EXPIRATION = "auth_token_expiration"
    private const val FIT_TO_HEIGHT = "fit_to_height"
    private const val PROFILE_CONFIG = "profile_config"
    private const val NOTIFICATION_PERMISSION_COUNT = "notification_permission_count"
    private const val AUTHORS_FOLLOWED = "authors_followed"
    private const val PROMPT_INSTALL_DATE = "prompt_install_date_"
    private const val PROMPT_DISMISS_DATE = "prompt_dismiss_date_"
    private const val PROMPTS_SHOWN = "prompts_shown"
    private const val SELECTED_APPMAN_VERSION = "selected_appman_version"
    private const val OSANA_SHOWN = "osana_shown"
    private const val LEE_FALCON_MEMBERSHIP = "lee_falcon_membership"
    private const val PURCHASE_VALIDATED = "purchase_validated"

    /**
     * Exceptions are printed and reported, not rethrown. If the default prefs lookup fails, prefs
     * stays unassigned and later calls throw. If only the encrypted setup fails, plain prefs work
     * and securePrefs stays null.
     */
    fun init(context: Context, initSecurePrefs: Boolean) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (initSecurePrefs) {
                // Preference names are encrypted with AES256_SIV, which is deterministic so the
                // same key always maps to the same stored name; values use AES256_GCM.
                val masterKeyAlias = MasterKey.Builder(context, "secret_shared_prefs")
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                securePrefs = EncryptedSharedPreferences.create(
                    context,
                    "twnnews_prfs_encr",
                    masterKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Lazily creates a random UUID on the first call and stores it, so later calls return the same
     * value until app data is cleared. A stored empty string is treated as missing.
     */
    fun getPPID(): String {
        var ppid = prefs.getString(PPID, "") ?: ""
        if (ppid.isEmpty()) {
            ppid = UUID.randomUUID().toString()
            prefs.edit().putString(PPID, ppid).apply()
        }
        return ppid
    }

    fun setOnboardingShown() {
        prefs.edit().putBoolean(ONBOARDING_SHOWN, true).apply()
    }

    fun isOnboardingShown(): Boolean {
        return prefs.getBoolean(ONBOARDING_SHOWN, false)
    }

    fun setZipcode(zipcode: String) {
        prefs.edit().putString(ZIPCODE, zipcode).apply()
    }

    fun getZipcode(): String {
        return prefs.getString(ZIPCODE, "") ?: ""
    }

    fun setFirebaseToken(token: String) {
        prefs.edit().putString(FIREBASE_TOKEN, token).apply()
    }

    fun getFirebaseToken(): String {
        return prefs.getString(FIREBASE_TOKEN, "") ?: ""
    }

    /**
     * Only checks that some non-empty token is stored.
     */
    fun isFirebaseTokenRegistered(): Boolean {
        return getFirebaseToken().isNotEmpty()
    }

    fun setEEdition(eEdition: Boolean) {
        prefs.edit().putBoolean(IS_E_EDITION, eEdition).apply()
    }

    fun isEEdition(): Boolean {
        return prefs.getBoolean(IS_E_EDITION, false)
    }

    /**
     * Writes only when securePrefs exists; otherwise the elvis branch records an exception and
     * nothing is stored.
     */
    fun saveUserPassword(password: String) {
        securePrefs?.edit()?.putString(USER_PASSWORD, password)?.apply()
            ?: FirebaseCrashlytics.getInstance().recordException(Exception("Secure Prefs not initialized"))
    }

    /**
     * Returns "" both when no password is stored and when securePrefs is null; only the second
     * case is reported.
     */
    fun getUserPassword(): String {
        var password = ""
        securePrefs?.let {
            password = it.getString(USER_PASSWORD, "") ?: ""
        } ?: FirebaseCrashlytics.getInstance().recordException(Exception("Secure Prefs not initialized"))
        return password
    }

    fun saveUserData(data: String) {
        prefs.edit().putString(USER_DATA, data).apply()
    }

    fun getUserData(): String {
        // Callers get "//" rather than an empty string when nothing has been saved.
        return prefs.getString(USER_DATA, "//") ?: "//"
    }

    fun setAuthAssertionUrl(url: String) {
        prefs.edit().putString(AUTH_ASSERTION_URL, url).apply()
    }

    fun getAuthAssertionUrl(): String {
        return prefs.getString(AUTH_ASSERTION_URL, "") ?: ""
    }

    /**
     * Joins with "//" and trims the trailing separator, e.g. ["a","b"] is stored as "a//b"; an
     * empty list stores "". The round trip holds only for topics that do not contain "//".
     */
    fun saveFavoriteTopics(topics: List<String>) {
        val builder = StringBuilder()
        topics.forEach {
            builder.append(it).append("//")
        }
        if (builder.endsWith("//")) {
            builder.delete(builder.length - 2, builder.length)
        }
        prefs.edit().putString(TOPICS, builder.toString()).apply()
    }

    fun getFavoriteTopics(): List<String> {
        val topic = prefs.getString(TOPICS, "") ?: ""
        return if (topic.isEmpty()) {
            emptyList()
        } else {
            // "//" has no regex metacharacters, so it splits literally; dropLastWhile removes
            // trailing empty pieces, e.g. "a//b//" gives [a, b].
            topic.split("//".toRegex()).dropLastWhile { it.isEmpty() }
        }
    }

    fun isTopicSelected(topic: String): Boolean {
        return getFavoriteTopics().contains(topic)
    }

    fun shouldShowFavoritesSlider(): Boolean {
        // Until the user picks a value, the default comes from CustomizationConfig on every read.
        return prefs.getBoolean(SLIDER_FAVORITES, CustomizationConfig.showSectionSlider())
    }

    fun setShowFavoritesSlider(show: Boolean) {
        prefs.edit().putBoolean(SLIDER_FAVORITES, show).apply()
    }

    fun saveUnsubscribeTopicTime(topicId: String, time: Long) {
        prefs.edit().putLong(UNSUBSCRIBE_TOPIC + topicId, time).apply()
    }

    fun getUnsubscribeTopicTime(topicId: String): Long {
        // 0 means no time was ever saved for this topic.
        return prefs.getLong(UNSUBSCRIBE_TOPIC + topicId, 0)
    }

    fun setFontSetting(fontSize: Int) {
        prefs.edit().putInt(FONTSIZE, fontSize).apply()
    }

    fun getFontSetting(): Int {
        return prefs.getInt(FONTSIZE, 0)
    }

    /**
     * Cycles 0,1,…,6 then back to 0. Only exactly 6 wraps; a value above 6 set through
     * setFontSetting keeps growing.
     */
    fun increaseFontSetting() {
        var value = getFontSetting()
        if (value == 6) {
            value = 0
        } else {
            value++
        }
        setFontSetting(value)
    }

    /**
     * Each step adds 4 to a base of 15: setting 0 gives 15, setting 6 gives 39.
     */
    fun getFontValue(): Float {
        val value = getFontSetting()
        return 15f + value * 4
    }

    /**
     * Same 4-per-step offset on a caller-supplied base, e.g. base 12 with setting 2 gives 20.
     */
    fun getFontValue(originalValue: Int): Float {
        val value = getFontSetting()
        return originalValue + value * 4f
    }

    fun setDynamicFontEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(CUSTOMENABLE, enabled).apply()
    }

    fun isDynamicFontEnabled(): Boolean {
        return prefs.getBoolean(CUSTOMENABLE, false)
    }

    /**
     * SP sizes scale with the system font-scale setting, while DIP sizes ignore it.
     */
    fun getTypedValue(): Int {
        return if (isDynamicFontEnabled()) {
            TypedValue.COMPLEX_UNIT_SP
        } else {
            TypedValue.COMPLEX_UNIT_DIP
        }
    }

    fun setSubscription(id: String) {
        prefs.edit().putString(SUBSCRIPTION, id).apply()
    }

    fun getSubscription(): String {
        return prefs.getString(SUBSCRIPTION, "") ?: ""
    }

    /**
     * Comma-joined with the trailing comma trimmed: ["news","sports"] becomes "news,sports".
     * Entries containing a comma would split on read.
     */
    fun setForYouSections(list: List<String>) {
        val builder = StringBuilder()
        list.forEach {
            builder.append(it).append(",")
        }
        if (builder.endsWith(",")) {
            builder.delete(builder.length - 1, builder.length)
        }
        prefs.edit().putString(FOR_YOU, builder.toString()).apply()
    }

    val forYouSections: List<String> get() {
        val topic = prefs.getString(FOR_YOU, "") ?: ""
        return if (topic.isEmpty()) {
            emptyList()
        } else {
            // A comma is not a regex metacharacter, so this splits literally.
            topic.split(",".toRegex()).dropLastWhile { it.isEmpty() }
        }
    }

    fun isForYouTopicSelected(topic: String): Boolean {
        return forYouSections.contains(topic)
    }

    fun setDailyTopLastUpdate(lastUpdate: Long) {
        prefs.edit().putLong(TOP_LAST_UPDATE, lastUpdate).apply()
    }

    /**
     * When nothing is stored the default 1000 ms makes this true on any current clock. Otherwise
     * true once now exceeds last update plus 86,400,000 ms (24 hours).
     */
    fun shouldUpdateDailyTopItems(): Boolean {
        val currentTime = System.currentTimeMillis()
        val lastUpdateTime = prefs.getLong(TOP_LAST_UPDATE, 1000)
        return currentTime > (lastUpdateTime + 24 * 60 * 60 * 1000)
    }

    fun getDailyTopItems(): Set<String> {
        // The returned set belongs to SharedPreferences and must not be modified in place.
        return prefs.getStringSet(TOP_ITEMS, setOf()) ?: setOf()
    }

    fun setDailyTopItems(items: Set<String>) {
        prefs.edit().putStringSet(TOP_ITEMS, items).apply()
    }

    fun setMainConfig(config: String) {
        prefs.edit().putString(MAIN_CONFIG, config).apply()
    }

    fun getMainConfig(): String {
        return prefs.getString(MAIN_CONFIG, "{}") ?: "{}"
    }

    fun setProfileConfig(config: String) {
        prefs.edit().putString(PROFILE_CONFIG, config).apply()
    }

    fun getProfileConfig(): String {
        return prefs.getString(PROFILE_CONFIG, "{}") ?: "{}"
    }

    /**
     * expDate is multiplied by 1000, so input in seconds is stored as milliseconds, e.g. 3600
     * becomes 3,600,000. The two values go through separate editors, so each is applied on its
     * own.
     */
    fun setAuthToken(token: String, expDate: Long) {
        prefs.edit().putString(AUTH_TOKEN, token).apply()
        prefs.edit().putLong(AUTH_TOKEN_EXPIRATION, expDate * 1000).apply()
    }

    fun getAuthToken(): String {
        return prefs.getString(AUTH_TOKEN, "") ?: ""
    }

    fun getAuthTokenExpiryDate(): Long {
        return prefs.getLong(AUTH_TOKEN_EXPIRATION, 0)
    }

    fun setFitToHeight(fit: Boolean) {
        prefs.edit().putBoolean(FIT_TO_HEIGHT, fit).apply()
    }

    fun isFitToHeight(): Boolean {
        return prefs.getBoolean(FIT_TO_HEIGHT, false)
    }


    fun followAuthor(id: String) {
        // Copies the stored set before adding, because the set returned by getStringSet must not
        // be changed in place; writing the new set makes the change persist. Adding an id already
        // present leaves the set unchanged.
        val authors = prefs.getStringSet(AUTHORS_FOLLOWED, setOf())?.toMutableSet()
        authors?.add(id)
        prefs.edit().putStringSet(AUTHORS_FOLLOWED, authors).apply()
    }

    /**
     * Removing an id that is not followed writes the same contents back.
     */
    fun unfollowAuthor(id: String) {
        val authors = prefs.getStringSet(AUTHORS_FOLLOWED, setOf())?.toMutableSet()
        authors?.remove(id)
        prefs.edit().putStringSet(AUTHORS_FOLLOWED, authors).apply()
    }

    fun getFollowedAuthors() : Set<String> {
        return prefs.getStringSet(AUTHORS_FOLLOWED, setOf()) ?: setOf()
    }

    fun isAuthorFollowed(id: String) : Boolean {
        return getFollowedAuthors().contains(id)
    }

    /**
     * 0 means no install date was recorded for this prompt id.
     */
    fun getPromptInstallDate(id: String) : Long {
        return prefs.getLong(PROMPT_INSTALL_DATE + id, 0)
    }

    fun setPromptInstallDate(id: String) {
        prefs.edit().putLong(PROMPT_INSTALL_DATE + id, System.currentTimeMillis()).apply()
    }

    fun getPromptDismissDate(id: String) : Long {
        return prefs.getLong(PROMPT_DISMISS_DATE + id, 0)
    }

    fun setPromptDismissDate(id: String) {
        prefs.edit().putLong(PROMPT_DISMISS_DATE + id, System.currentTimeMillis()).apply()
    }

    /**
     * Same copy-then-write pattern as followAuthor, so repeated calls for one id keep a single
     * entry.
     */
    fun setPromptShown(id: String) {
        val set = prefs.getStringSet(PROMPTS_SHOWN, HashSet())?.toMutableSet()
        set?.add(id)
        prefs.edit().putStringSet(PROMPTS_SHOWN, set).apply()
    }

    /**
     * False when nothing has been stored yet.
     */
    fun isPromptShown(id: String?) : Boolean {
        val set = prefs.getStringSet(PROMPTS_SHOWN, setOf())
        return set?.contains(id) ?: false
    }

    /**
     * Defaults to 0 when never set; the setter applies asynchronously.
     */
    var selectedAppManVersion: Int
        get() = prefs.getInt(SELECTED_APPMAN_VERSION, 0)
        set(version) = prefs.edit().putInt(SELECTED_APPMAN_VERSION, version).apply()

    fun setOsanaShown() {
        prefs.edit().putBoolean(OSANA_SHOWN, true).apply()
    }

    fun isOsanaShown(): Boolean {
        return prefs.getBoolean(OSANA_SHOWN, false)
    }

    fun setLeeFalconMembership(hasMembership: Boolean) {
        prefs.edit().putBoolean(LEE_FALCON_MEMBERSHIP, hasMembership).apply()
    }

    fun hasLeeFalconMembership(): Boolean {
        return prefs.getBoolean(LEE_FALCON_MEMBERSHIP, false)
    }

    fun setPurchaseValidated(validated: Boolean) {
        prefs.edit().putBoolean(PURCHASE_VALIDATED, validated).apply()
    }

    fun isPurchaseValidated(): Boolean {
        return prefs.getBoolean(PURCHASE_VALIDATED, false)
    }

    /**
     * Increments on every call with no upper bound, so repeated calls keep raising the count.
     */
    fun setNotificationPermissionShown() {
        var count = prefs.getInt(NOTIFICATION_PERMISSION_COUNT, 0)
        count++
        prefs.edit().putInt(NOTIFICATION_PERMISSION_COUNT, count).apply()
    }

    /**
     * Counts 0 and 1 give false; the result turns true from the second recorded showing on.
     */
    fun isNotificationPermissionDenied(): Boolean {
        return prefs.getInt(NOTIFICATION_PERMISSION_COUNT, 0) > 1
    }
}
