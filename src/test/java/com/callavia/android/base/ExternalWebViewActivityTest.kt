package com.callavia.android.base

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.callavia.android.R
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.settleUntil
import com.callavia.android.utilities.openAsset
import com.callavia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalWebViewActivityTest {

    @Before
    fun startServer() {
        StubServer.start()
    }

    /** Opens a url from a screen the way the app does (openAsset with no id) and builds the activity it starts. */
    private fun browse(url: String): ExternalWebViewActivity {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        openAsset(screen, "", "link", "feed", url)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(ExternalWebViewActivity::class.java, started).setup().get()
    }

    @Test
    fun inAppBrowserOpensASitePageWithTheDefaultHeader() {
        val activity = browse("https://news.example/news/local/story.html")
        val web = shadowOf(activity.binding.webView)
        assertEquals("https://news.example/news/local/story.html", web.lastLoadedUrl)
        assertEquals(mapOf(X_CALLAVIA_NOW_API_VERSION to "3.0"), web.lastAdditionalHttpHeaders)
    }

    @Test
    fun anotherSitesPageGetsNoHeader() {
        val activity = browse("https://elsewhere.example/page.html")
        val web = shadowOf(activity.binding.webView)
        assertEquals("https://elsewhere.example/page.html", web.lastLoadedUrl)
        assertEquals(null, web.lastAdditionalHttpHeaders)
    }

    private fun push(activity: BaseActivity, vararg extras: Pair<String, String>): DialogSimpleMessage {
        val intent = Intent(REMOTE_MESSAGE)
        extras.forEach { intent.putExtra(it.first, it.second) }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        settleUntil { activity.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage
    }

    @Test
    fun pushWhileInFrontShowsItsDialogAndOpenOpensTheAsset() {
        val activity = browse("https://news.example/")
        val dialog = push(activity, ASSET_TITLE to "City council approves new downtown park", ASSET_ID to "0b1e6c1a-1f00-4a7e-9a01-000000000001", ASSET_TYPE to "article")
        assertEquals("City council approves new downtown park", dialog.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())

        dialog.requireView().findViewById<TextView>(R.id.bYes).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, started.component?.className)
        assertEquals("0b1e6c1a-1f00-4a7e-9a01-000000000001", started.getStringExtra("articleId"))
        assertEquals("push_notification", started.getStringExtra("whereFrom"))
    }

    @Test
    fun aPushWithOnlyAUrlOpensItInTheBrowser() {
        val activity = browse("https://news.example/")
        val dialog = push(activity, ASSET_TITLE to "Road closures", ASSET_URL to "https://news.example/traffic.html")
        dialog.requireView().findViewById<TextView>(R.id.bYes).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, started.component?.className)
        assertEquals("https://news.example/traffic.html", started.getStringExtra("url"))
    }
}
