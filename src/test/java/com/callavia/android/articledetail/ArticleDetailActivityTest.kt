/*
 * Tests the article screen end to end against the stub server. Each test starts the app with
 * startApp, opens an asset through openAsset, builds ArticleDetailActivity from the intent it
 * started, and then polls with settleUntil while the content loads. The tests cover the story's
 * text and history, the bookmark, share and text size buttons, the image gallery and the observers
 * it leaves behind, a child that fails to load, view holders bound again, and the paywall path
 * through sign-up to the offers screen.
 */
package com.callavia.android.articledetail

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.articledetail.adapters.ArticleDetailAdapter
import com.callavia.android.articledetail.adapters.ImageCollectionAdapter
import com.callavia.android.articledetail.elements.ImageCollectionDialog
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.ArticleSliderViewHolder
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.blockColumn
import com.callavia.android.observers
import com.callavia.android.db.DbUtil
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.callavia.android.texts
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.adapters.ProductAdapter
import com.callavia.android.user.model.Offer
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.user.ui.SubscribeActivity
import com.callavia.android.utilities.openAsset
import com.callavia.android.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ArticleDetailActivityTest {
    /**
     * The story ids the tests open. park is a plain story under the anonymous meter, snow holds a
     * three-image collection, and premium falls under a subscribers-only rule.
     */
    private val park = "0b1e6c1a-1f00-4a7e-9a01-000000000001"
    private val snow = "0b1e6c1a-1f00-4a7e-9a01-000000000011"
    private val premium = "0b1e6c1a-1f00-4a7e-9a01-000000000003"

    private lateinit var setup: AppSetupActivity

    @Before
    fun loadConfig() {
        // startApp returns only once the config and the paywall rules are in, so AccessControl
        // makes real decisions here and not the closed "not loaded" one.
        setup = startApp()
    }

    /** Opens the asset the way the app's screens do (openAsset) and starts the activity it asked for. */
    private fun open(id: String): ArticleDetailActivity {
        // openAsset only records the start on the setup activity's shadow. The test takes that
        // intent and builds the activity itself.
        openAsset(setup, id, "article", "test")
        val intent: Intent = shadowOf(setup).nextStartedActivity
        return Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get()
    }

    private fun list(a: ArticleDetailActivity) = a.findViewById<RecyclerView>(R.id.rvContent)

    @Test
    fun articleShowsTitleBodyAndRelatedContentAndIsSavedToHistory() {
        val activity = open(park)
        // texts reads only the rows the RecyclerView has laid out, so later rows are out of reach
        // until the list scrolls.
        settleUntil { texts(list(activity)).any { it.contains("6-1 on Tuesday") } }
        val shown = texts(list(activity))
        assertTrue(shown.contains("City council approves new downtown park"))
        assertTrue(shown.contains("By Dana Reyes"))
        assertTrue(DbUtil.getArticleHistory().any { it.id == park })
        // The anonymous meter leaves the story open and says how many are left.
        settleUntil { activity.findViewById<View>(R.id.clRestricted).visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.tvRestrictedDescription).text.contains("free stories left"))

        // Scrolling to the last row lays out the related content block, so its titles become
        // visible to texts.
        list(activity).scrollToPosition(list(activity).adapter!!.itemCount - 1)
        settleUntil { texts(list(activity)).contains("Road work closes Elm Street bridge for two weeks") }
    }

    @Test
    fun bookmarkButtonTogglesTheBookmark() {
        val activity = open(park)
        settleUntil { activity.viewModelLoaded() }
        // The bookmark button sits in the action bar's custom view, not in the content list.
        val bookmark = activity.supportActionBar!!.customView.findViewById<View>(R.id.ivBookmark)
        bookmark.performClick()
        // The test polls rather than asserting at once, since the toggle may finish after the
        // click returns.
        settleUntil { DbUtil.isBookmarked(park) }
        bookmark.performClick()
        settleUntil { !DbUtil.isBookmarked(park) }
    }

    @Test
    fun imageCollectionOpensItsGallery() {
        val activity = open(snow)
        // The elvis operator binds tighter than >=, so a missing view or adapter counts as 0 until
        // the collection is bound.
        settleUntil { activity.findViewById<RecyclerView>(R.id.rvImageCollection)?.adapter?.itemCount ?: 0 >= 3 }
        val images = activity.findViewById<RecyclerView>(R.id.rvImageCollection)
        // The rows must be laid out before the first thumbnail can be clicked.
        settleUntil { images.childCount > 0 }
        images.getChildAt(0).findViewById<View>(R.id.ivThumb).performClick()
        settleUntil { activity.supportFragmentManager.findFragmentByTag("dialog") is ImageCollectionDialog }
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as ImageCollectionDialog
        settleUntil { dialog.view != null }
        // The gallery opens at the tapped image, which is the first of three.
        assertEquals("1/3", dialog.binding.tvCount.text.toString())

        // Closed and opened again, the gallery leaves nothing watching the collection behind it.
        val watching = activity.model().children.observers()
        repeat(3) {
            (activity.supportFragmentManager.findFragmentByTag("dialog") as ImageCollectionDialog).binding.ivClose.performClick()
            settleUntil { activity.supportFragmentManager.findFragmentByTag("dialog") == null }
            images.getChildAt(0).findViewById<View>(R.id.ivThumb).performClick()
            settleUntil { activity.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        }
        assertEquals(watching, activity.model().children.observers())
    }

    @Test
    fun aChildThatFailsToLoadEndsTheSpinnerWithTheError() {
        val activity = open(park)
        settleUntil { activity.viewModelLoaded() }
        // An asset id the stub doesn't know makes the load fail. With showProgress on, the spinner
        // must hide and a toast must show.
        activity.model().loadChildArticle("no-such-asset", showProgress = true) {}
        settleUntil { ShadowToast.shownToastCount() > 0 && activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    @Test
    fun aThumbnailBoundAgainToAnImageWithNoPictureKeepsNeitherTheLastPictureNorItsTap() {
        val activity = open(snow)
        settleUntil { activity.viewModelLoaded() }
        val opened = mutableListOf<Int>()
        // The lambda records which positions were tapped, so the test can see that a tap did
        // nothing.
        val thumbs = ImageCollectionAdapter { opened += it }.apply {
            // Row a has the main article's picture url and row b has none. Binding one holder to a
            // and then to b checks that nothing from a is left.
            addItems(listOf(Article(id = "a", resourceUrl = activity.model().mainArticleLoaded.value!!.resourceUrl), Article(id = "b")))
        }
        val holder = thumbs.createViewHolder(list(activity), 1) as ImageCollectionAdapter.ImageViewHolder
        thumbs.bindViewHolder(holder, 0)
        // The test waits until the real picture has replaced the placeholder default_image.
        settleUntil { shadowOf(holder.binding.ivThumb.drawable).createdFromResId != R.drawable.default_image }
        thumbs.bindViewHolder(holder, 1)
        assertEquals(R.drawable.default_image, shadowOf(holder.binding.ivThumb.drawable).createdFromResId)
        // performClick returns false when no click listener is set, so a row with no picture has
        // no tap.
        assertFalse(holder.binding.ivThumb.performClick())
        assertTrue(opened.isEmpty())
    }

    @Test
    fun aSliderBoundAgainToMoreChildrenSwipesToItsLastPage() {
        val activity = open(park)
        settleUntil { activity.viewModelLoaded() }
        // Two slider rows share one holder: the first has two children and the second has four.
        val rows = ArticleDetailAdapter(listOf(
            ArticleContents(assetType = "article_children", children = listOf(park, snow)),
            ArticleContents(assetType = "article_children", children = listOf(park, snow, premium, "0b1e6c1a-1f00-4a7e-9a01-000000000004"))
        ), activity.model())
        // The holder is placed in blockColumn so the slider gets its full height, as it would in
        // the feed.
        val column = blockColumn()
        val slider = rows.createViewHolder(column, ArticleDetailAdapter.SLIDER) as ArticleSliderViewHolder
        column.addView(slider.itemView)
        rows.bindViewHolder(slider, 0)
        settleUntil { slider.binding.tvContent.text.contains("6-1 on Tuesday") }
        rows.bindViewHolder(slider, 1)
        // There is no assertion here. The test passes if paging to index 3, the last of four
        // children after the rebind, does not throw.
        slider.binding.vpChildren.setCurrentItem(3, false)
    }

    @Test
    fun shareHandsTheArticlesLinkToTheChooser() {
        val activity = open(park)
        settleUntil { activity.viewModelLoaded() }
        activity.supportActionBar!!.customView.findViewById<View>(R.id.ivShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent, which carries the title as its subject and the
        // story's link as its text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("City council approves new downtown park", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://"))
    }

    @Test
    fun textSizeStepsTheBodyTextUp() {
        val activity = open(park)
        settleUntil { texts(list(activity)).any { it.contains("6-1 on Tuesday") } }
        // The body view is looked up again on each call, so a row redrawn at the new size is still
        // found.
        fun body() = views(list(activity)).filterIsInstance<TextView>().first { it.text.contains("6-1 on Tuesday") }.textSize
        val before = body()
        activity.supportActionBar!!.customView.findViewById<View>(R.id.tvTextSize).performClick()
        settleUntil { body() > before }
    }

    @Test
    fun aPremiumStoryShowsThePaywallWhoseOffersEndUnpaidWithNoStore() {
        val activity = open(premium)
        val paywall = activity.findViewById<View>(R.id.clRestricted)
        settleUntil { paywall.visibility == View.VISIBLE }
        assertEquals("Subscribers only", activity.findViewById<TextView>(R.id.tvRestrictedTitle).text.toString())

        // An anonymous reader makes an account first; it then carries on to the rule's offers.
        activity.findViewById<View>(R.id.bSubscribe).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // A nanoTime-based address gives each run a new account on the stub.
        login.findViewById<EditText>(R.id.etEmail).setText("new-${System.nanoTime()}@news.example")
        login.findViewById<EditText>(R.id.etPassword).setText("secret-1")
        login.findViewById<EditText>(R.id.etConfirmPassword).setText("secret-1")
        login.findViewById<View>(R.id.bLogin).performClick()
        settleUntil { login.isFinishing }
        // The app's other starts (the notification permission's request, say) come in the same list.
        val next = generateSequence { shadowOf(login).nextStartedActivity }.first { it.component?.className == SubscribeActivity::class.java.name }
        // The rule_json extra is the deciding rule from AccessControl, and its offer config names
        // the premium offer.
        assertTrue(next.getStringExtra("rule_json")!!.contains("offer-premium"))
        val subscribe = Robolectric.buildActivity(SubscribeActivity::class.java, next).setup().get()
        val offers = subscribe.findViewById<RecyclerView>(R.id.rvOffers)
        // The offers wait for the store, which isn't here: its connection gives up after STORE_TIMEOUT of the app's clock.
        settleUntil(60) {
            // Each poll moves the app's main clock ahead one second, so the store connection's
            // timeout can pass within the poll.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            (offers.adapter?.itemCount ?: 0) == 2 && offers.childCount == 2
        }
        assertTrue(texts(offers).containsAll(listOf("Digital monthly", "News+ monthly")))
        // In the list style an offer's "- " lines become bullets.
        val list = ProductAdapter(listOf(Offer(buttonText = "Digital monthly", description = "- Unlimited stories\n- The e-edition")),
            ViewModelProvider(subscribe)[UserViewModel::class.java])
        val row = list.createViewHolder(offers, 0).also { list.bindViewHolder(it, 0) }.itemView
        assertTrue(texts(row).contains("\u25CF Unlimited stories \u25CF The e-edition"))

        // No app store here: the purchase can't start and the reader stays unpaid.
        subscribe.findViewById<View>(R.id.bSubscribe).performClick()
        // Without a store, the subscribe button shows the cant_open_playstore message in the
        // "dialog" fragment.
        val message = subscribe.supportFragmentManager
        settleUntil { (message.findFragmentByTag("dialog") as DialogSimpleMessage?)?.view != null }
        assertEquals(subscribe.getString(R.string.cant_open_playstore),
            message.findFragmentByTag("dialog")!!.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
        assertFalse(UserProfile.isSubscriber())
        // Logging out ends the session the sign-up opened.
        UserProfile.logout(UserProfile.LogoutReason.BUTTON_PROFILE)
    }

    private fun ArticleDetailActivity.model() = ViewModelProvider(this)[ArticleDetailViewModel::class.java]

    /**
     * mainArticleLoaded is set once the main story has arrived, so a non-null value means the
     * screen has its article.
     */
    private fun ArticleDetailActivity.viewModelLoaded() = model().mainArticleLoaded.value != null
}
