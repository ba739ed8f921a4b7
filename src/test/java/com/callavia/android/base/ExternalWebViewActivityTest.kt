/*
 * Robolectric tests of the in-app browser and of the base dialogs it shares with other screens.
 * Most tests reach ExternalWebViewActivity the way the app does: browse has a plain screen call
 * openAsset, reads back the intent that was started and builds the activity from it, so the extras
 * under test are the ones the real path writes. push then sends a REMOTE_MESSAGE broadcast to that
 * activity and returns the DialogSimpleMessage tagged "dialog", whose buttons the tests press. The
 * remaining tests build a bare BaseActivity as host and check dialog windows, a failed article
 * fetch and what survives a screen recreation.
 */
package com.callavia.android.base

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.callavia.android.R
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.db.model.Bookmark
import com.callavia.android.settleUntil
import com.callavia.android.texts
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import com.callavia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ExternalWebViewActivityTest {

    @Before
    fun startServer() {
        // Runs before every test, so the stub server is up before any screen here is built or
        // loads a page.
        StubServer.start()
    }

    /** Opens a url from a screen the way the app does (openAsset with no id) and builds the activity it starts. */
    private fun browse(url: String): ExternalWebViewActivity {
        // A plain Activity serves as the calling screen; its Robolectric shadow records the intent
        // openAsset starts instead of launching it.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        openAsset(screen, "", "link", "feed", url)
        val started = shadowOf(screen).nextStartedActivity
        // Checking the target class first makes a change of routing fail here, not later as a
        // confusing error inside the wrong activity.
        assertEquals(ExternalWebViewActivity::class.java.name, started.component?.className)
        // Building from the recorded intent means the activity reads exactly the extras openAsset
        // put in it.
        return Robolectric.buildActivity(ExternalWebViewActivity::class.java, started).setup().get()
    }

    @Test
    fun inAppBrowserOpensASitePageWithTheDefaultHeader() {
        val activity = browse("https://news.example/news/local/story.html")
        val web = shadowOf(activity.binding.webView)
        assertEquals("https://news.example/news/local/story.html", web.lastLoadedUrl)
        // The whole header map is compared, so a page on this site must get exactly one extra
        // header, the one named by X_CALLAVIA_NOW_API_VERSION with the value "3.0".
        assertEquals(mapOf(X_CALLAVIA_NOW_API_VERSION to "3.0"), web.lastAdditionalHttpHeaders)
    }

    @Test
    fun anotherSitesPageGetsNoHeader() {
        val activity = browse("https://elsewhere.example/page.html")
        val web = shadowOf(activity.binding.webView)
        assertEquals("https://elsewhere.example/page.html", web.lastLoadedUrl)
        // Null, not an empty map: a page on another host must be loaded with no header map at all.
        assertEquals(null, web.lastAdditionalHttpHeaders)
    }

    private fun push(activity: BaseActivity, vararg extras: Pair<String, String>): DialogSimpleMessage {
        // Each pair becomes a string extra on a REMOTE_MESSAGE intent, delivered in-process
        // through LocalBroadcastManager, so the activity must have a receiver registered while it
        // is in front.
        val intent = Intent(REMOTE_MESSAGE)
        extras.forEach { intent.putExtra(it.first, it.second) }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        // A non-null view shows the dialog fragment has been created and inflated, so requireView
        // in the callers cannot throw.
        settleUntil { activity.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        // The cast throws if the tag is missing or holds another fragment type, which fails the
        // test.
        return activity.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage
    }

    @Test
    fun pushWhileInFrontShowsItsDialogAndOpenOpensTheAsset() {
        val activity = browse("https://news.example/")
        val dialog = push(activity, ASSET_TITLE to "City council approves new downtown park", ASSET_ID to "0b1e6c1a-1f00-4a7e-9a01-000000000001", ASSET_TYPE to "article")
        assertEquals("City council approves new downtown park", dialog.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())

        dialog.requireView().findViewById<TextView>(R.id.bYes).performClick()
        // Pressing bYes with an id and the type "article" must start ArticleDetailActivity, given
        // that id and "push_notification" as where it came from.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, started.component?.className)
        assertEquals("0b1e6c1a-1f00-4a7e-9a01-000000000001", started.getStringExtra("articleId"))
        assertEquals("push_notification", started.getStringExtra("whereFrom"))
    }

    @Test
    fun aPushWithOnlyAUrlOpensItInTheBrowser() {
        val activity = browse("https://news.example/")
        // No ASSET_ID or ASSET_TYPE here, only ASSET_URL, so bYes must open the url in the in-app
        // browser instead of a detail screen.
        val dialog = push(activity, ASSET_TITLE to "Road closures", ASSET_URL to "https://news.example/traffic.html")
        dialog.requireView().findViewById<TextView>(R.id.bYes).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, started.component?.className)
        assertEquals("https://news.example/traffic.html", started.getStringExtra("url"))
    }

    @Test
    fun thePagesPaywallEventShowsThePaywallToANonSubscriber() {
        val activity = browse("https://news.example/news/local/story.html")
        val bridge = shadowOf(activity.binding.webView).getJavascriptInterface("interfaceName")
        // The bridge registered under "interfaceName" is reached by reflection, as a page script
        // would call it; getMethod finds only public methods, so renaming or hiding
        // getPayWallEvent fails here.
        val event = bridge.javaClass.getMethod("getPayWallEvent", String::class.java).apply { isAccessible = true }
        // The WebView calls its JavaScript bridge on a thread of its own.
        var failure: Throwable? = null
        // Reflection wraps whatever the bridge throws, so its cause is kept; an exception on
        // another thread would not reach the test, so it is stored and checked after join. The
        // argument carries its own double quotes.
        thread { try { event.invoke(bridge, "\"NativePaywall\"") } catch (e: Throwable) { failure = e.cause ?: e } }.join()
        assertEquals(null, failure)
        settleUntil { activity.binding.clRestricted.clRestricted.visibility == View.VISIBLE }
        // The paywall replaces the loading state: the restricted overlay shows and the progress
        // bar is gone.
        assertEquals(View.GONE, activity.binding.progressBar.visibility)
    }

    @Test
    fun aCancelledFilePickerAnswersThePageWithNoFile() {
        val activity = browse("https://news.example/news/local/story.html")
        // Records each value the page would receive, so a null answer can be told apart from no
        // answer.
        val answers = mutableListOf<List<Uri>?>()
        // FileChooserParams is abstract, so a minimal anonymous one is built: a single-file image
        // request whose createIntent returns an empty Intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Calls the activity's WebChromeClient directly, as the WebView would for a file input;
        // the !! fails if the activity set none.
        shadowOf(activity.binding.webView).webChromeClient!!
            .onShowFileChooser(activity.binding.webView, ValueCallback<Array<Uri>> { answers.add(it?.toList()) }, params)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker started for a result is answered with RESULT_CANCELED and no data, which
        // reaches the activity's result handling.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        // Exactly one answer, and it is null, which is how a file chooser callback reports a
        // cancel.
        assertEquals(listOf<List<Uri>?>(null), answers)
    }

    @Test
    fun aLinkOrShareWhoseArticleFetchFailsClosesItsLoadingDialog() {
        val screen = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // A link with no url of its own is fetched for one; the site has no asset of this id.
        openAsset(screen, "no-such-asset", "link", "feed")
        // Two dialogs are expected: the loading one shown during the fetch, then the message after
        // it fails; getShownDialogs lists them in the order they were shown, which the
        // destructuring relies on.
        settleUntil { ShadowDialog.getShownDialogs().size == 2 }
        val (loading, message) = ShadowDialog.getShownDialogs()
        // After the failure the loading dialog must be closed and the message must carry the
        // content_unavailable_title text.
        assertFalse(loading.isShowing)
        assertTrue(texts(message.window!!.decorView).contains(screen.getString(R.string.content_unavailable_title)))

        // A bookmark is shared with no url, so its link is fetched first.
        share(Bookmark("no-such-asset", "Gone", null, null, "article", null), screen)
        // Sharing adds a third dialog, the loading one for the link fetch, and it must be closed
        // once that fetch fails.
        settleUntil { ShadowDialog.getShownDialogs().size == 3 && !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun aMessageHasNoTitleBarATransparentWindowAndCanBeMadeUncancellable() {
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        DialogSimpleMessage.Builder().setMessage("Please update the app").setCancellable(false).show(host.supportFragmentManager)
        settleUntil { host.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        val dialog = (host.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage).requireDialog()
        // The window has the no-title feature and a transparent ColorDrawable background; the cast
        // fails if the background is any other drawable.
        assertTrue(dialog.window!!.hasFeature(Window.FEATURE_NO_TITLE))
        assertEquals(Color.TRANSPARENT, (dialog.window!!.decorView.background as ColorDrawable).color)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun aWebSheetOpenWhenTheScreenIsRecreatedLoadsItsPageAgain() {
        // The controller is kept, not the activity, so recreate can be called; after it, get()
        // returns the new activity.
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup()
        WebkitBottomDialog.create("https://news.example/news/local/story.html", host.get().supportFragmentManager)
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("webkit")?.view != null }
        // Recreation destroys the activity and restores its fragments; the restored "webkit" sheet
        // must load the same url in its new WebView.
        host.recreate()
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("webkit")?.view != null }
        val web = host.get().supportFragmentManager.findFragmentByTag("webkit")!!.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("https://news.example/news/local/story.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aMessageOpenWhenTheScreenIsRecreatedCloses() {
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup()
        // An empty yes listener still gives the dialog a listener that a restored copy would lose.
        DialogSimpleMessage.Builder().setMessage("Road closures").setYesListener { }.show(host.get().supportFragmentManager)
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        // Its message and listeners lived in the old dialog only: a restored one would be empty, its buttons dead.
        host.recreate()
        // Passing requires the restored dialog to remove itself, leaving no fragment under
        // "dialog".
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("dialog") == null }
    }
}
