package com.callavia.android.user

import android.webkit.CookieManager

import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.bloxsdk.AccessControl

object UserProfile {
    fun saveUser(username: String, userId: String, screenName: String, password: String? = null) {
        // Fields are joined with "/" and read back by splitting on it, so none may contain "/" or
        // later fields shift.
        Prefs.saveUserData("$username/$userId/$screenName")
        // A null password leaves the stored one unchanged, which setScreenName relies on.
        if (password != null) {
            Prefs.saveUserPassword(password)
        }
    }

    fun saveUserPassword(password: String) {
        Prefs.saveUserPassword(password)
    }

    private fun getUserData(): Array<String> {
        return Prefs.getUserData().split("/".toRegex()).toTypedArray()
    }

    /**
     * Get last saved user name
     * @return User name information. Empty string if no information available
     */
    val userName: String get() {
        return getUserData()[0]
    }

    /**
     * Get last saved user password
     * @return User password. Empty string if no information available
     */
    fun getUserPassword() : String = Prefs.getUserPassword()

    /**
     * Get last saved user id
     * @return User id information. Empty string if no information available
     */
    fun getUserId(): String {
        return getUserData()[1]
    }

    /**
     * Get last saved screen name
     * @return Screen name information. Empty string if no information available
     */
    fun getScreenName(): String {
        return getUserData()[2]
    }

    /**
     * Save new screen name `screenName`
     *
     * @param screenName New screen name
     */
    fun setScreenName(screenName: String) {
        val userData = getUserData()
        saveUser(userData[0], userData[1], screenName)
    }

    /**
     * Get the name to show for the user
     * @return Screen name if not empty and not a guest name, user name otherwise
     */
    fun getVisibleUserName(): String {
        val screenName = getScreenName()
        // Screen names starting with "guest" count as placeholders, so the user name is shown
        // instead.
        return if (screenName.isNotEmpty() && !screenName.startsWith("guest")) {
            screenName
        } else userName
    }

    val subscription: String
        get() = Prefs.getSubscription()

    fun setSubscription(id: String) {
        AnalyticsCollector.sendChartBeatUserStatus()
        Prefs.setSubscription(id)
        // The IAP flag is true exactly when an id is stored; resetSubscription clears it by saving
        // "".
        AccessControl.setIAPSubscription(id.isNotEmpty())
    }

    fun hasIAPSubscription() : Boolean = subscription.isNotEmpty()

    fun isSubscriber() : Boolean = AccessControl.hasSubscription() || hasIAPSubscription()

    fun resetSubscription() {
        setSubscription("")
    }

    fun setAuthToken(token: String, expiresOn: Long) {
        Prefs.setAuthToken(token, expiresOn)
    }

    fun getAuthToken(): String {
        val aToken = Prefs.getAuthToken()
        if (aToken.isEmpty()) return ""

        // An expired token logs the user out
        if (isTokenExpired()) {
            logout(LogoutReason.AUTH_TOKEN_EXPIRED)
            return ""
        }
        return aToken
    }

    private fun isTokenExpired(): Boolean {
        val expSec = Prefs.getAuthTokenExpiryDate()
        // Expiry is compared as epoch milliseconds; 0 or less means the token never expires, as
        // after logout.
        return (expSec > 0L && expSec < System.currentTimeMillis())
    }

    fun isLoggedIn(): Boolean = getAuthToken().isNotEmpty()

    fun setLeeFalconMembership(membership: String) {
        // Exact, case-sensitive match; any other value stores the membership as inactive.
        val active = listOf("true", "DOPAF", "digital-adfree", "iap-adfree").contains(membership)
        Prefs.setLeeFalconMembership(active)
    }

    val isAdsFreeExperience: Boolean
        get() = ProfileConfig.useNativeAdsFreeExperience() &&
                (Prefs.hasLeeFalconMembership() || Prefs.getSubscription().endsWith("_adfree"))

    // Logout
    enum class LogoutReason {
        BUTTON_PROFILE,
        AUTH_TOKEN_EXPIRED,
        AUTH_TOKEN_INVALID
    }

    fun logout(reason: LogoutReason) {
        // "//" splits into three empty strings, so the getters return "" for every field.
        Prefs.saveUserData("//")
        Prefs.saveUserPassword("")
        Prefs.setAuthAssertionUrl("")
        Prefs.setAuthToken("", 0)
        Prefs.setLeeFalconMembership(false)
        AccessControl.clearUserAccess()
        // A cookie failure is swallowed so the analytics logout still runs.
        try {
            CookieManager.getInstance().removeAllCookies(null)
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
        AnalyticsCollector.logout(reason)
    }
}
