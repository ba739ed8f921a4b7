/*
 * Exercises the sections tab inside a MainActivity built fresh for each test, along with the
 * favorites, saved, reading-history, search and web-view screens it leads to. Fragments are
 * reached by tag through MainViewModel.openFragment or by clicking rows, and shown waits for a
 * fragment's view before returning it. The list extension lays a RecyclerView out with unbounded
 * height, then rows reads each row's title and row finds a row by any text it holds. Beyond the
 * screens, the tests check the stored state they change: favorite order in Prefs, bookmarks and
 * their synced flag in DbUtil, the user's list on the web service, and the reading history.
 */
package com.callavia.android.sections

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.db.model.Bookmark
import com.callavia.android.feed.fragments.SectionFeedFragment
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.search.ui.SearchFragment
import com.callavia.android.sections.fragments.ArticleHistoryFragment
import com.callavia.android.sections.fragments.BookmarksFragment
import com.callavia.android.sections.fragments.FavoritesFragment
import com.callavia.android.sections.fragments.SectionsFragment
import com.callavia.android.sections.viewmodel.FavoritesViewModel
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.callavia.android.texts
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.openAsset
import com.google.gson.JsonParser
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sections tab and the screens it leads to (favorites, saved, reading history), inside the main screen. */
@RunWith(RobolectricTestRunner::class)
class SectionsScreensTest {
    /**
     * Id of the story used by the sync, failed-sync and history tests.
     */
    private val factory = "0b1e6c1a-1f00-4a7e-9a01-000000000008"
    private lateinit var main: MainActivity

    @Before
    fun start() {
        startApp()
        // Built after startApp, so the activity starts on whatever state startApp prepared.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> shown(tag: String): T {
        settleUntil { main.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return main.supportFragmentManager.findFragmentByTag(tag) as T
    }

    private fun sections(): SectionsFragment {
        // Opens the tab through the activity's view model each time, so callers get the fragment
        // currently tagged "sections".
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("sections")
        return shown("sections")
    }

    private fun Fragment.list(id: Int): RecyclerView = requireView().findViewById<RecyclerView>(id).apply {
        // The unspecified height lets the list grow to fit its rows, so no row is cut off by a
        // height limit.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, 1080, measuredHeight)
    }

    /** Each row's title: a topic's, a card's, a tab's label. */
    private fun RecyclerView.rows(): List<String> = (0 until childCount).map { i ->
        listOf(R.id.tvTitle, R.id.titleTextView, R.id.tvTopic, R.id.tvAssetType)
            .firstNotNullOf { getChildAt(i).findViewById<TextView>(it) }.text.toString()
    }

    /**
     * Picks the first child whose texts contain the given string; first throws if no child does.
     */
    private fun RecyclerView.row(text: String): View = (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(text) }

    /**
     * Confirmation and error dialogs are child fragments tagged "dialog". Null means none is
     * showing, which the tests use to wait for a dialog to close.
     */
    private fun Fragment.dialog() = childFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage?

    private fun logIn() {
        UserProfile.saveUser("reader@news.example", "u-1001", "Avid Reader")
        // The expiry is in seconds: now plus 3600, an hour ahead when the test runs.
        UserProfile.setAuthToken("tok-reader-1", System.currentTimeMillis() / 1000 + 3600)
    }

    @Test
    fun sectionsMenuShowsTopicsAndBlocksAndOpensATopicsFeed() {
        val menu = sections()
        // The blocks list loads asynchronously; once it has children, the other lists are read as
        // loaded.
        settleUntil { menu.list(R.id.rvAssets).childCount > 0 }
        assertEquals(listOf("News", "Local News", "Sports", "Business", "Opinion"), menu.list(R.id.rvTopics).rows())
        assertEquals(listOf("Contact us", "Obituaries"), menu.list(R.id.rvMore).rows())
        assertEquals("News", menu.list(R.id.rvAssets).rows()[0])
        // With no favorites, the add-favorites cell is shown.
        assertEquals(View.VISIBLE, menu.requireView().findViewById<View>(R.id.llAddFavorites).visibility)

        // A topic like News opens the section feed inside the main screen.
        menu.list(R.id.rvTopics).row("News").performClick()
        shown<SectionFeedFragment>("sectionfeed")
    }

    @Test
    fun favoritesAddReorderAndRemoveTopics() {
        sections().requireView().findViewById<View>(R.id.tvAddFavorites).performClick()
        val favorites = shown<FavoritesFragment>("favorites")
        // bAdd in the available list adds a topic; in the selected list it removes one.
        favorites.list(R.id.rvAvailable).row("Sports").findViewById<View>(R.id.bAdd).performClick()
        settleUntil { favorites.list(R.id.rvSelected).childCount == 1 }
        favorites.list(R.id.rvAvailable).row("News").findViewById<View>(R.id.bAdd).performClick()
        settleUntil { favorites.list(R.id.rvSelected).childCount == 2 }
        // Favorites are stored in tap order, not menu order.
        assertEquals(listOf("Sports", "News"), Prefs.getFavoriteTopics())
        // Added topics leave the available list, and the rest keep their menu order.
        assertEquals(listOf("Local News", "Business", "Opinion"), favorites.list(R.id.rvAvailable).rows())

        // A drag of the selected list ends in the view model's move.
        ViewModelProvider(favorites)[FavoritesViewModel::class.java].moveTopic(1, 0)
        settleUntil { favorites.list(R.id.rvSelected).rows() == listOf("News", "Sports") }
        assertEquals(listOf("News", "Sports"), Prefs.getFavoriteTopics())

        favorites.list(R.id.rvSelected).row("Sports").findViewById<View>(R.id.bAdd).performClick()
        settleUntil { favorites.list(R.id.rvSelected).childCount == 1 }
        assertEquals(listOf("News"), Prefs.getFavoriteTopics())
        // A removed topic returns to its menu position, here between Local News and Business, not
        // to the end.
        assertEquals(listOf("Local News", "Sports", "Business", "Opinion"), favorites.list(R.id.rvAvailable).rows())

        // Back on the menu the favourite leads, with the edit link instead of the add cell.
        val menu = sections()
        assertEquals(listOf("News"), menu.list(R.id.rvFavorites).rows())
        assertEquals(View.VISIBLE, menu.requireView().findViewById<View>(R.id.tvEdit).visibility)
        assertEquals(View.GONE, menu.requireView().findViewById<View>(R.id.llAddFavorites).visibility)
        assertEquals(listOf("Local News", "Sports", "Business", "Opinion"), menu.list(R.id.rvTopics).rows())
    }

    @Test
    fun savedSyncsBookmarksWithTheUsersListsAndShowsThemByType() {
        // Signing in is what makes the saved screen sync with the user's lists.
        logIn()
        // Saved on this device while the sync was away: sent up first.
        DbUtil.saveBookmark(Bookmark(factory, "Factory to add 300 jobs in expansion", "2026-12-11T09:00:00Z", null, "article", null), false)
        // Synced before, in the user's second list: it stays on the device all through the sync.
        val parade = "0b1e6c1a-1f00-4a7e-9a01-000000000004"
        DbUtil.saveBookmark(Bookmark(parade, "Watch: Holiday lights parade down Main Street", "", null, "video", null, true), false)
        sections().requireView().findViewById<View>(R.id.llBookmarks).performClick()
        val saved = shown<BookmarksFragment>("saved")
        // Checked at every poll rather than only at the end, and sticky once true, so a bookmark
        // removed and added back during the sync still fails the test.
        var dropped = false
        settleUntil {
            dropped = dropped || !DbUtil.isBookmarked(parade)
            // Two type tabs and a hidden progress bar together mark the end of the sync.
            saved.list(R.id.rvAssetTypes).childCount == 2 && saved.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE
        }
        assertFalse(dropped)

        assertEquals(listOf("Articles", "Videos"), saved.list(R.id.rvAssetTypes).rows())
        // Compared as a set, because the test does not fix the order.
        assertEquals(setOf("Factory to add 300 jobs in expansion", "City council approves new downtown park",
            "Central High wins state title in overtime"), saved.list(R.id.rvBookmarks).rows().toSet())
        assertTrue(DbUtil.getBookmarks().all { it.synced })
        // Reads the user's article list back from the web service with the same token, to show
        // that the device-only bookmark was sent up.
        val server = JsonParser.parseString(URL("https://publisher.example/tncms/webservice/v1/user/asset_list/assets?list=articles&authtoken=tok-reader-1").readText())
        assertTrue(server.asJsonObject.getAsJsonArray("assets").any { it.asJsonObject.get("id").asString == factory })

        saved.list(R.id.rvAssetTypes).row("Videos").performClick()
        settleUntil { saved.list(R.id.rvBookmarks).rows() == listOf("Watch: Holiday lights parade down Main Street") }
    }

    @Test
    fun aStoryBookmarkedFromItsArticleScreenIsListedWithItsPublicationDate() {
        val park = "0b1e6c1a-1f00-4a7e-9a01-000000000001"
        // openAsset only records an intent. The article screen is then built by hand from
        // Robolectric's queue of started activities.
        openAsset(main, park, "article", "test")
        val article = Robolectric.buildActivity(ArticleDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The bookmark is tapped only after the article has loaded, so it is saved with the
        // article's data, including its publication time.
        settleUntil { ViewModelProvider(article)[ArticleDetailViewModel::class.java].mainArticleLoaded.value != null }
        // The bookmark button lives in the action bar's custom view.
        article.supportActionBar!!.customView.findViewById<View>(R.id.ivBookmark).performClick()
        settleUntil { DbUtil.isBookmarked(park) }

        sections().requireView().findViewById<View>(R.id.llBookmarks).performClick()
        val saved = shown<BookmarksFragment>("saved")
        settleUntil { saved.list(R.id.rvBookmarks).childCount == 1 }
        // Formats the expected date with the same pattern and the default locale and time zone, so
        // the check holds on any machine.
        val published = SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).format(Date.from(Instant.parse("2026-12-12T15:40:00Z")))
        assertEquals(published, saved.list(R.id.rvBookmarks).getChildAt(0).findViewById<TextView>(R.id.dateTextView).text.toString())
    }

    @Test
    fun historyListsReadArticlesAndClearsOnlyAfterConfirming() {
        DbUtil.saveArticleHistory(Article(id = factory, title = "Factory to add 300 jobs in expansion", type = "article"))
        DbUtil.saveArticleHistory(Article(id = "0b1e6c1a-1f00-4a7e-9a01-000000000002", title = "Road work closes Elm Street bridge for two weeks", type = "article"))
        sections().requireView().findViewById<View>(R.id.llReadingHistory).performClick()
        val history = shown<ArticleHistoryFragment>("articlehistory")
        // Read right after shown returns, so the history list must already be filled by the time
        // its view exists.
        assertEquals(2, history.list(R.id.rvHistory).childCount)

        val clear = history.requireView().findViewById<View>(R.id.tvClear)
        clear.performClick()
        settleUntil { history.dialog()?.view != null }
        // Declining closes the dialog and leaves both entries stored.
        history.dialog()!!.requireView().findViewById<View>(R.id.bNo).performClick()
        settleUntil { history.dialog() == null }
        assertEquals(2, DbUtil.getArticleHistory().size)

        clear.performClick()
        settleUntil { history.dialog()?.view != null }
        history.dialog()!!.requireView().findViewById<View>(R.id.bYes).performClick()
        // Confirming empties the stored history; the screen then shows the empty text and hides
        // the clear link.
        settleUntil { DbUtil.getArticleHistory().isEmpty() }
        assertEquals(0, history.list(R.id.rvHistory).childCount)
        assertEquals(View.VISIBLE, history.requireView().findViewById<View>(R.id.tvEmptyList).visibility)
        assertEquals(View.GONE, clear.visibility)
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    fun signedOutSavedShowsTheDeviceListsOnlyAndSaysWhenEmpty() {
        // No logIn here, so the saved screen works from the device's own bookmarks.
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("saved")
        val empty = shown<BookmarksFragment>("saved")
        settleUntil { empty.requireView().findViewById<View>(R.id.tvEmptyList).visibility == View.VISIBLE }

        DbUtil.saveBookmark(Bookmark("0b1e6c1a-1f00-4a7e-9a01-000000000009", "Small shops ready for holiday rush", "", null, "video", null), false)
        // Going through the sections tab before opening saved again makes the screen load with the
        // new bookmark.
        sections()
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("saved")
        val saved = shown<BookmarksFragment>("saved")
        settleUntil { saved.list(R.id.rvAssetTypes).childCount == 1 }
        assertEquals(listOf("Videos"), saved.list(R.id.rvAssetTypes).rows())
        assertEquals(listOf("Small shops ready for holiday rush"), saved.list(R.id.rvBookmarks).rows())
        // Nothing was sent: the bookmark stays unsynced.
        assertEquals(false, DbUtil.getBookmarks().single().synced)
    }

    @Test
    fun aFailedSyncSaysSoAndKeepsTheDeviceBookmarks() {
        UserProfile.saveUser("reader@news.example", "u-1001", "Avid Reader")
        // The expiry is an hour ahead, as in logIn; only the token differs.
        UserProfile.setAuthToken("tok-ended", System.currentTimeMillis() / 1000 + 3600)
        DbUtil.saveBookmark(Bookmark(factory, "Factory to add 300 jobs in expansion", "", null, "article", null), false)
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("saved")
        val saved = shown<BookmarksFragment>("saved")
        // The error dialog appears first, then the progress bar hides; the device bookmark must
        // survive both.
        settleUntil { saved.dialog()?.view != null }
        settleUntil { saved.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(listOf(factory), DbUtil.getBookmarks().map { it.id })
    }

    @Test
    fun searchBoxOpensSearchAndWebTopicsAndLinksOpenTheWebView() {
        val menu = sections()
        // Unlike News, Sports opens the external web view instead of a feed.
        menu.list(R.id.rvTopics).row("Sports").performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so the next call sees the
        // following launch.
        val sports = shadowOf(main).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, sports.component!!.className)

        menu.list(R.id.rvMore).row("Contact us").performClick()
        assertEquals(ExternalWebViewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Passing true submits the query, and submitting is what opens the search screen.
        menu.requireView().findViewById<SearchView>(R.id.searchView).setQuery("park", true)
        shown<SearchFragment>("search")
    }
}
