package com.callavia.android.utilities

import android.content.Context
import android.os.Bundle
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.feed.model.Card
import com.callavia.android.user.UserProfile
import com.chartbeat.androidsdk.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.serialization.json.JsonObject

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

    fun sendScreenEvent(name: String) {
        sendFirebaseEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
        })
    }

    /** An article shown, with where it was opened from (feed, push_notification, ...). */
    fun sendArticleEvent(context: Context, article: Article, whereFrom: String) {
        sendFirebaseEvent("article_view", Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, article.id)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, article.type)
            putString("title", article.title)
            putString("where_from", whereFrom)
        })
        sendScreenEvent("Article: ${article.title}")
    }

    /** An author followed or unfollowed, with the screen it was done from. */
    fun followAuthor(id: String, followed: Boolean, source: String) {
        sendFirebaseEvent(if (followed) "follow_author" else "unfollow_author", Bundle().apply {
            putString("author_id", id)
            putString("source", source)
        })
    }

    // Segment and Nielsen: the app's config names no Segment write key and no Nielsen app id, so
    // neither reporter is set up here and these send nothing.
    fun sendSegmentEvent(name: String, properties: JsonObject) {}

    fun sendSegmentScreenEvent(name: String) {}

    /** The id Segment would know an anonymous reader by (one per run, as nothing keeps it). */
    val segmentAnonymousId: String by lazy { java.util.UUID.randomUUID().toString() }

    fun loadNielsenChannelInfo(url: String) {}

    fun loadNielsenMetaData(card: Card, duration: Long) {}

    fun setNielsenPlayHeadPosition(seconds: Int) {}

    fun stopNielsen() {}

    fun endNielsen() {}

    fun loadPreRollAdData(adUnit: String, title: String) {}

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
