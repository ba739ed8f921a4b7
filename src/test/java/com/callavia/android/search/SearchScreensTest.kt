/*
 * Drives the search, For You, topic chooser and author screens through Robolectric. Screens open
 * in one of two ways: inside MainActivity, by asking its MainViewModel to open a fragment by tag,
 * or inside a bare BaseActivity host that can be recreated. startApp runs before every test, and
 * settleUntil then waits out asynchronous loads before any view is read. The rows helper lays a
 * RecyclerView out by hand and reads one title-like text per row, so the same helper reads
 * results, chips, topic sections and feed rows. Some tests set view model fields or Prefs directly
 * to reach states a user would reach through pickers or earlier sessions.
 */
package com.callavia.android.search

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.base.BaseActivity
import com.callavia.android.blockColumn
import com.callavia.android.observers
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.ui.DialogForYouTopics
import com.callavia.android.search.ui.AuthorActivity
import com.callavia.android.search.ui.ForYouFragment
import com.callavia.android.search.ui.SearchFragment
import com.callavia.android.search.ui.TopicsListFragment
import com.callavia.android.search.viewholder.ForYouDailyTopHolder
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.search.viewmodel.SearchViewModel
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SearchScreensTest {

    /**
     * Runs before each test, so every test starts from the state startApp prepares; tests that
     * read Prefs still reset the values they depend on.
     */
    @Before
    fun loadConfig() {
        startApp()
    }

    /** The main screen, showing the screen a tag names (as the app's links and buttons open it). */
    private fun open(tag: String, args: Any? = null): Pair<MainActivity, Fragment> {
        // setup() takes the activity through create, start and resume, so its fragment container
        // exists before a fragment is opened.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity-scoped view model is the instance the activity observes, so opening a tag
        // through it follows the app's own navigation path.
        ViewModelProvider(main)[MainViewModel::class.java].openFragment(tag, args)
        return main to main.await()
    }

    private fun MainActivity.await(): Fragment {
        // Waits for the fragment's view, not just the fragment, because a committed fragment may
        // not have run onCreateView yet and callers read its views at once.
        settleUntil { supportFragmentManager.findFragmentById(R.id.frMain)?.view != null }
        return supportFragmentManager.findFragmentById(R.id.frMain)!!
    }

    /** The rows' titles, after laying the list out. */
    private fun rows(rv: RecyclerView): List<String> {
        // A RecyclerView in a test has no child views until it is measured and laid out. The width
        // is fixed at 1080 px and the height capped at 8000 px, so rows below the cap are not
        // returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        // Each child yields the text of the first of these ids it contains. A row with none of
        // them gives an empty string, so the list's indices stay aligned with child positions for
        // getChildAt.
        return (0 until rv.childCount).map {
            val row = rv.getChildAt(it)
            (row.findViewById<TextView>(R.id.tvHeader) ?: row.findViewById(R.id.titleTextView) ?: row.findViewById(R.id.tvCurrentSection)
                ?: row.findViewById(R.id.tvSubSection) ?: row.findViewById(R.id.tvAssetType) ?: row.findViewById(R.id.tvViewMore))
                ?.text?.toString() ?: ""
        }
    }

    @Test
    fun searchShowsTheStubsMatchesAndAppliesTheFilters() {
        // The second argument is the query handed to the search screen.
        val f = open("search", "downtown").second as SearchFragment
        val v = f.requireView()
        val list = v.findViewById<RecyclerView>(R.id.rvSearchItems)
        val count = v.findViewById<TextView>(R.id.tvCount)
        // Articles are the starting type, the best match first.
        settleUntil { count.text.isNotEmpty() && rows(list).size == 2 }
        assertEquals("2 results found, 2 shown", count.text.toString())
        assertEquals(listOf("City council approves new downtown park", "Editorial: The park is a good start"), rows(list))

        // The Videos chip searches the videos only.
        val types = v.findViewById<RecyclerView>(R.id.rvAssetTypes)
        // indexOf turns the chip's label into its child position; the rows call inside the
        // expression also lays the chip list out, so the child exists.
        types.getChildAt(rows(types).indexOf("Videos")).performClick()
        settleUntil { rows(list) == listOf("Watch: Holiday lights parade down Main Street") }

        // The filter sheet: all types, sorted by title Z-A, from Dec 12 on (the Dec 11 video drops out).
        types.getChildAt(rows(types).indexOf("All")).performClick()
        // Three rows confirm that the All chip has replaced the video-only results before the
        // filter date is set.
        settleUntil { rows(list).size == 3 }
        // Written straight into the view model; the assertion below shows that the sheet reads its
        // start date from there when it opens.
        ViewModelProvider(f)[SearchViewModel::class.java].dateFrom = "12/12/2026"
        v.findViewById<View>(R.id.ivFilters).performClick()
        // The filter sheet is a child fragment of the search screen tagged "dialog", so it is
        // looked up in the child manager, not the activity's.
        settleUntil { f.childFragmentManager.findFragmentByTag("dialog")?.view != null }
        val sheet = f.childFragmentManager.findFragmentByTag("dialog")!!.requireView()
        assertEquals("12/12/2026", sheet.findViewById<TextView>(R.id.tvFrom).text.toString())
        // Title sorting, then descending order, then apply. The two remaining rows come back
        // reversed compared with the first search, and the video is gone.
        sheet.findViewById<View>(R.id.tvTitle).performClick()
        sheet.findViewById<View>(R.id.tvDescending).performClick()
        sheet.findViewById<View>(R.id.bSearch).performClick()
        settleUntil { rows(list) == listOf("Editorial: The park is a good start", "City council approves new downtown park") }
    }

    @Test
    fun aSearchWithNoMatchesSaysSo() {
        val f = open("search", "zeppelin").second as SearchFragment
        val v = f.requireView()
        val count = v.findViewById<TextView>(R.id.tvCount)
        // With no matches only the count changes, so the wait is on its text alone.
        settleUntil { count.text.isNotEmpty() }
        assertEquals("0 results found", count.text.toString())
        // Checks the adapter's item count, so the result does not depend on laying the list out.
        assertEquals(0, v.findViewById<RecyclerView>(R.id.rvSearchItems).adapter!!.itemCount)
    }

    @Test
    fun forYouShowsTheStoriesOfTheChosenTopics() {
        // An empty section list is what makes the placeholder show, whatever earlier tests stored.
        Prefs.setForYouSections(emptyList())
        val (main, f) = open("foryou")
        val v = (f as ForYouFragment).requireView()
        // No topic chosen: the placeholder leads to the topic list.
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.llPlaceholder).visibility)
        v.findViewById<View>(R.id.bSelect).performClick()
        // The button replaces the main fragment, so the wait is on the fragment's type before
        // await waits for its view.
        settleUntil { main.supportFragmentManager.findFragmentById(R.id.frMain) is TopicsListFragment }
        val topics = main.await()

        // The topic list: choosing Sports' High School and Business.
        val sections = topics.requireView().findViewById<RecyclerView>(R.id.rvTopics)
        // Called only to lay the outer list out, because the nested subsection lists exist only
        // after that.
        rows(sections)
        // Child positions 1 and 2 are taken as the Sports and Business rows; the Prefs assertion
        // below confirms which sections were picked.
        val sports = sections.getChildAt(1).findViewById<RecyclerView>(R.id.rvSubSections)
        sports.getChildAt(rows(sports).indexOf("High School")).performClick()
        sections.getChildAt(2).findViewById<View>(R.id.tvSelectAll).performClick()
        // Prefs keeps the keys in tap order: the single subsection first, then the whole Business
        // section as one key.
        assertEquals(listOf("sports/high-school", "business"), Prefs.forYouSections)

        ViewModelProvider(main)[MainViewModel::class.java].openFragment("foryou")
        settleUntil { main.supportFragmentManager.findFragmentById(R.id.frMain) is ForYouFragment }
        val forYou = main.await()
        val feed = forYou.requireView().findViewById<RecyclerView>(R.id.rvForYou)
        // The feed loads asynchronously, so the wait is for a story from a chosen topic.
        settleUntil { rows(feed).contains("Central High wins state title in overtime") }
        // Recommended: the stories of every chosen topic, newest first, under the daily five.
        assertEquals(listOf("Your daily five", "Recommended", "Central High wins state title in overtime",
            "Factory to add 300 jobs in expansion", "Small shops ready for holiday rush"), rows(feed))

        // One topic picked in the chooser.
        val vm = ViewModelProvider(forYou)[ForYouViewModel::class.java]
        // Selects the topic directly on the view model rather than through the chooser dialog.
        vm.selectTopic("business")
        // Both conditions show the feed was rebuilt for the one topic, not merely given an extra
        // header.
        settleUntil { rows(feed).contains("Business") && !rows(feed).contains("Central High wins state title in overtime") }

        // A topic no longer chosen falls back to all of them; the daily five stay for the day.
        val daily = vm.getDailyTopItems()
        // Prefs changes behind the view model, so loadItems is what picks it up; "business" is no
        // longer chosen at that point.
        Prefs.setForYouSections(listOf("opinion"))
        vm.loadItems()
        settleUntil { rows(feed).contains("Editorial: The park is a good start") }
        assertEquals("recommended", vm.selectedTopic)
        assertEquals(daily, vm.getDailyTopItems())

        // Rows bound again keep one observer each.
        val observers = vm.search.observers()
        repeat(3) { feed.adapter!!.notifyDataSetChanged(); rows(feed) }
        assertEquals(observers, vm.search.observers())
    }

    @Test
    fun aDailyCardBoundToAStoryWithNoPictureDropsTheLastOne() {
        // The last argument is the preview URL; the second item is a copy whose previewUrl is
        // empty.
        val park = SearchItem("0b1e6c1a-1f00-4a7e-9a01-000000000001", "City council approves new downtown park", "article",
            "", "", "", "", "https://news.example/images/park.jpg")
        val cards = ForYouDailyTopHolder.DailyTopAdapter(listOf(park, park.copy(previewUrl = "")))
        // blockColumn supplies the parent view the holder inflates into; 0 is the view type.
        val card = cards.createViewHolder(blockColumn(), 0)
        cards.bindViewHolder(card, 0)
        // Picasso shows the placeholder until the picture has come.
        settleUntil { card.binding.ivThumb.drawable?.javaClass?.simpleName == "PicassoDrawable" }
        val picture = card.binding.ivThumb.drawable
        // Rebinds the same holder to the item without a picture. assertNotSame compares identity,
        // so any other drawable object, or null, passes.
        cards.bindViewHolder(card, 1)
        assertNotSame(picture, card.binding.ivThumb.drawable)
    }

    /** A screen that can be recreated (rotated or restored), showing the search screen for a query. */
    private fun searchHost(query: String): ActivityController<BaseActivity> {
        // commitNow adds the fragment synchronously, so it can be found by its "search" tag as
        // soon as this returns. The controller is returned so that tests can call recreate.
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, SearchFragment.newInstance(query), "search").commitNow()
        return host
    }

    @Test
    fun theFilterSheetOpenWhenTheScreenIsRecreatedKeepsItsQuery() {
        val host = searchHost("downtown")
        val search = host.get().supportFragmentManager.findFragmentByTag("search")!!
        settleUntil { search.requireView().findViewById<TextView>(R.id.tvCount).text.isNotEmpty() }
        search.requireView().findViewById<View>(R.id.ivFilters).performClick()
        settleUntil { search.childFragmentManager.findFragmentByTag("dialog")?.view != null }
        // recreate destroys and rebuilds the activity, and its fragments come back from saved
        // state. The sheet is therefore looked up again from the new activity rather than through
        // old references.
        host.recreate()
        val sheet = host.get().supportFragmentManager.findFragmentByTag("search")!!.childFragmentManager.findFragmentByTag("dialog")!!
        settleUntil { sheet.view != null }
        // The restored sheet must show the query it was opened with, rebuilt from saved state.
        assertEquals("downtown", sheet.requireView().findViewById<TextView>(R.id.etQuery).text.toString())
    }

    @Test
    fun theTopicChooserOpenWhenTheScreenIsRecreatedCloses() {
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup()
        // Opened with "recommended" selected and a listener that does nothing.
        DialogForYouTopics.create("recommended", host.get().supportFragmentManager) { }
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        // Its selection and listener lived in the old dialog only.
        host.recreate()
        // Passes only once no fragment tagged "dialog" remains after recreation.
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("dialog") == null }
    }

    @Test
    fun authorPageShowsTheAuthorAndFollows() {
        // Unfollowing first makes the starting label the unfollowed one, whatever earlier tests
        // stored.
        Prefs.unfollowAuthor("author-1")
        val intent = Intent(RuntimeEnvironment.getApplication(), AuthorActivity::class.java).putExtra("author", Author("author-1"))
        val a = Robolectric.buildActivity(AuthorActivity::class.java, intent).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.rvRecentlyPublished)
        // The name and the two recent stories load separately, so both are waited for.
        settleUntil { a.findViewById<TextView>(R.id.tvName).text == "Dana Reyes" && rows(list).size == 2 }
        assertEquals("City reporter covering the council, parks and roads", a.findViewById<TextView>(R.id.tvByline).text.toString())
        assertEquals(listOf("City council approves new downtown park", "Road work closes Elm Street bridge for two weeks"), rows(list))

        val follow = a.findViewById<TextView>(R.id.tvFollow)
        assertEquals("Follow for the latest", follow.text.toString())
        // The label and Prefs are asserted straight after each click with no wait, so following
        // must update both synchronously.
        follow.performClick()
        assertEquals("Following", follow.text.toString())
        assertTrue(Prefs.isAuthorFollowed("author-1"))
        follow.performClick()
        assertEquals("Follow for the latest", follow.text.toString())
    }
}
