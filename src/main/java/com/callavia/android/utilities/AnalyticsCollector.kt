package com.callavia.android.utilities

import android.content.Context
import android.os.Bundle
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.user.UserProfile
import com.chartbeat.androidsdk.Tracker
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The app's analytics: Firebase events and the reader's state for Chartbeat.
 */
object AnalyticsCollector {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun sendFirebaseEvent(name: String, params: Bundle) {
        firebaseAnalytics?.logEvent(name, params)
    }

    fun sendChartBeatUserStatus() {
        if (!CustomizationConfig.enableChartBeatAnalytics()) return
        when {
            UserProfile.isSubscriber() -> Tracker.setUserPaid()
            UserProfile.isLoggedIn() -> Tracker.setUserLoggedIn()
            else -> Tracker.setUserAnonymous()
        }
    }

    fun logout(reason: UserProfile.LogoutReason) {
        val params = Bundle()
        params.putString("reason", reason.name.lowercase())
        sendFirebaseEvent("logout", params)
        sendChartBeatUserStatus()
    }
}
