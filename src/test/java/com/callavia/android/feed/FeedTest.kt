/*
 * End-to-end Robolectric tests of the home and section feeds, run against a stub server and stub
 * providers started before each test. Each test loads the config through `startApp`, optionally
 * rewrites it with `useConfig`, and then launches `MainActivity`. It reads the block list straight
 * from the feed's `MainFeedAdapter` and fetches row holders by scrolling them into view. The tests
 * check block order and the holder for each block style, banner placement in both ad modes,
 * pull-to-refresh, sub-section navigation and relative card dates.
 */
package com.callavia.android.feed

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.db.Prefs
import com.callavia.android.feed.adapter.*
import com.callavia.android.feed.fragments.HomeFragment
import com.callavia.android.feed.fragments.SectionFeedFragment
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.*
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.callavia.stubs.Providers
import com.callavia.stubs.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    @Before
    fun startServer() {
        // Both stubs must be running before `startApp`, since loading the config goes through
        // them.
        StubServer.start()
        Providers.start()
    }

    /** The launcher's loading, as the app starts (profile version [version], 0 = the published one). */
    private fun loadConfig(version: Int = 0) {
        // Set before `startApp`, which performs the loading this version selects.
        Prefs.selectedAppManVersion = version
        startApp()
    }

    /** The served main config with [change] applied, made the app's config (as a stale or custom one). */
    private fun useConfig(change: (JsonObject) -> Unit) {
        // Starts from the stored config, so successive calls stack their changes; the second call
        // in the ads test keeps the interval set by the first.
        val json = JsonParser.parseString(Prefs.getMainConfig()).asJsonObject
        change(json)
        // The in-memory config and the stored copy are both replaced, so screens built afterwards
        // and `servedStyles` see the same JSON.
        AppConfig.setConfiguration(json.toString())
        Prefs.setMainConfig(json.toString())
    }

    /**
     * A fresh `MainActivity`, resumed; calling this again after `useConfig` gives a screen built
     * from the changed config.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun home(main: MainActivity): HomeFragment {
        // Waits until the main frame holds a `HomeFragment` whose view exists, since `binding` is
        // only usable once the view is created.
        settleUntil { (main.supportFragmentManager.findFragmentById(R.id.frMain) as? HomeFragment)?.view != null }
        return main.supportFragmentManager.findFragmentById(R.id.frMain) as HomeFragment
    }

    /**
     * The adapter's own block list, including the banner blocks inserted between feed blocks.
     */
    private fun blocks(rv: RecyclerView): List<Block> = (rv.adapter as MainFeedAdapter).values

    private fun styles(rv: RecyclerView) = blocks(rv).map { it.style }

    /** The holder the feed made for row [i], scrolled into view. */
    private fun holder(rv: RecyclerView, i: Int): RecyclerView.ViewHolder {
        (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, 0)
        // `settleUntil` signals a timeout with `IllegalStateException`; it is turned into an
        // assertion failure listing the visible children's positions and heights and the list
        // height, to show why the row never appeared.
        try { settleUntil(5) { rv.findViewHolderForAdapterPosition(i) != null } } catch (e: IllegalStateException) {
            throw AssertionError("row $i of ${rv.adapter!!.itemCount} (${(rv.adapter as? MainFeedAdapter)?.values?.get(i)?.style}) not shown; children: " +
                (0 until rv.childCount).map { rv.getChildAdapterPosition(rv.getChildAt(it)) to rv.getChildAt(it).height } + " rv height ${rv.height}")
        }
        // Non-null here because the wait above only returns once the holder exists.
        return rv.findViewHolderForAdapterPosition(i)!!
    }

    /**
     * The home feed's block array inside the config JSON; `useConfig` edits it in place.
     */
    private fun feedBlocks(json: JsonObject) = json.getAsJsonObject("asset_feed").getAsJsonArray("blocks")

    /** The styles of the home feed's blocks in the config the app holds. */
    private fun servedStyles() = feedBlocks(JsonParser.parseString(Prefs.getMainConfig()).asJsonObject).map { it.asJsonObject.get("style").asString }

    @Test
    fun homeFeedShowsTheConfigBlocksEachThroughItsHolder() {
        loadConfig()
        // The home fragment's block list; the wait below covers the asynchronous first load.
        val rv = home(main()).binding.feed.rvBlocks
        settleUntil { rv.adapter!!.itemCount > 0 }
        // Breaking news (as the alert banner), live video and pinned content lead; a banner follows
        // each block, the site's interval being 0 (so 1) in "blocks" mode.
        assertEquals(listOf("alert_banner", "live_video", "pinned_content") + servedStyles().flatMap { listOf(it, "banner") }, styles(rv))
        val cards = mapOf("headline_with_preview" to HeadlineWithPreviewCardAdapter::class, "video_slider" to VideoSliderCardAdapter::class,
            "audio_slider" to AudioSliderAdapter::class, "two_column_grid" to TwoColumnCardAdapter::class, "headline" to HeadlineCardAdapter::class)
        val holders = mapOf("alert_banner" to AlertViewHolder::class, "live_video" to LiveVideoViewHolder::class,
            "pinned_content" to PinnedContentViewHolder::class, "banner" to BannerViewHolder::class,
            "continue_watching" to ContinueWatchingViewHolder::class, "weather_current" to WeatherCurrentViewHolder::class,
            "weather_hourly" to WeatherHourlyViewHolder::class, "weather_week" to WeatherWeekViewHolder::class,
            "weather_glimpse" to WeatherGlimpseViewHolder::class, "weather_custom" to WeatherCustomViewHolder::class,
            "candidates-block" to ElectionCandidatesViewHolder::class, "issues-block" to ElectionIssuesViewHolder::class,
            "progress" to ElectionProgressViewHolder::class, "table" to ElectionTableViewHolder::class)
        // Each style's first row (a later one of the same style goes the same way).
        styles(rv).distinct().map { styles(rv).indexOf(it) }.forEach { i ->
            val block = blocks(rv)[i]
            // Scrolling first is needed because rows far down the list are not laid out and have
            // no holder until shown.
            val h = holder(rv, i)
            if (block.style in cards) {
                assertEquals(CardsViewHolder::class, h::class)
                val inner = (h as CardsViewHolder).binding.rvCards
                // Card styles share one `CardsViewHolder`; the style decides which inner adapter
                // it gets.
                assertEquals(cards[block.style], inner.adapter!!::class)
                // Every asset of the block becomes one inner card.
                assertEquals(block.assets.size, inner.adapter!!.itemCount)
                assertEquals(block.title, h.binding.tvTitle.text.toString())
            } else assertEquals(block.style, holders[block.style], h::class)
        }
        // The alert banner pages through the breaking stories.
        val alert = holder(rv, 0) as AlertViewHolder
        // The alert banner's first row is reused from the loop above, scrolled back to the top.
        assertEquals(2, alert.binding.viewPager.adapter!!.itemCount)
        // The title shows the current page out of the total, so "1/2" means the first of two
        // stories.
        assertTrue(alert.binding.tvTitle.text.toString().contains("1/2"))
    }

    @Test
    fun pullToRefreshLoadsTheChangedConfig() {
        loadConfig()
        // The number of blocks the server has, read before the config is cut down.
        val served = feedBlocks(JsonParser.parseString(Prefs.getMainConfig()).asJsonObject).size()
        // The app holds an older config with only the first block; the server has more since.
        useConfig { json -> while (feedBlocks(json).size() > 1) feedBlocks(json).remove(1) }
        val home = home(main())
        val rv = home.binding.feed.rvBlocks
        settleUntil { rv.adapter!!.itemCount > 0 }
        // With one block left, the feed shows the three leading blocks plus that block and its
        // banner.
        assertEquals(listOf("alert_banner", "live_video", "pinned_content", "headline_with_preview", "banner"), styles(rv))

        // A finished swipe calls the layout's refresh listener.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(home.binding.feed.swRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Calling the listener directly still turns the spinner on, which shows the refresh path
        // itself sets it.
        assertTrue(home.binding.feed.swRefresh.isRefreshing)
        // Waits until the three leading blocks plus every served block are shown; banners are
        // excluded because they only pad the count.
        settleUntil { blocks(rv).count { it.style != "banner" } == 3 + served }
        // The spinner is turned off once the new config is shown.
        assertEquals(false, home.binding.feed.swRefresh.isRefreshing)
        // The stored config was replaced by the server's, back to its full block count.
        assertEquals(served, feedBlocks(JsonParser.parseString(Prefs.getMainConfig()).asJsonObject).size())
    }

    @Test
    fun favouriteTopicOpensItsSectionFeedWithItsSubSections() {
        loadConfig()
        // A saved favourite and the slider setting make the home screen show the topic chips.
        Prefs.saveFavoriteTopics(listOf("News"))
        Prefs.setShowFavoritesSlider(true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val chips = home(main).binding.rvTopics
        // Waits for three chips, with the "News" favourite expected at position 1.
        settleUntil { chips.adapter!!.itemCount == 3 }
        assertEquals("News", (holder(chips, 1).itemView as TextView).text.toString())
        holder(chips, 1).itemView.performClick()

        // Clicking the chip swaps the main frame to a `SectionFeedFragment`; its view must exist
        // before `binding` is read.
        settleUntil { (main.supportFragmentManager.findFragmentById(R.id.frMain) as? SectionFeedFragment)?.view != null }
        val section = main.supportFragmentManager.findFragmentById(R.id.frMain) as SectionFeedFragment
        val rv = section.binding.feed.rvBlocks
        settleUntil { rv.adapter!!.itemCount > 0 }
        // The section's own layout, every style the feed knows, with no home-only blocks.
        val shown = styles(rv).filter { it != "banner" }
        // The section's own layout puts its mega slider first.
        assertEquals("mega_slider", shown.first())
        assertTrue(shown.containsAll(listOf("breaking_news", "feature", "extended_details", "player", "horizontal_slider",
            "square", "portrait", "utility_card_text", "utility_card_image", "weather_current", "weather_hourly",
            "weather_week", "weather_glimpse", "weather_custom", "candidates-block", "issues-block", "progress", "table")))
        // Blocks only the home feed adds are absent from a section feed.
        assertTrue("live_video" !in shown && "your_stories_suggest" !in shown)
        // The first utility text block's holder, found by its position in the style list.
        val utility = holder(rv, styles(rv).indexOf("utility_card_text")) as UtilityTextViewHolder
        assertEquals("Get the morning briefing", utility.binding.textUtilityTitle.text.toString())

        // The strip: the section itself, then its sub-sections; a sub-section loads its own feed.
        val strip = section.binding.rvSubSections
        // The sub-section strip shows when the section has sub-sections.
        assertEquals(View.VISIBLE, strip.visibility)
        val subs = (strip.adapter as SubSectionAdapter).values.map { it.title }
        assertEquals(listOf("News", "Local News"), subs)
        // Opens "Local News", the second entry.
        holder(strip, 1).itemView.performClick()
        // The list switches to that sub-section's own feed: one mega slider and one headline, each
        // followed by a banner.
        settleUntil { styles(rv) == listOf("mega_slider", "banner", "headline", "banner") }
        // Opening a sub-section keeps the strip as it was, with its two entries.
        assertEquals(2, strip.adapter!!.itemCount)

        // A sub-section that is a web page (as Sports is) opens it; back from it, the feed shown
        // before loads again.
        val web = AppConfig.mainSectionTopics.first { it.title == "Sports" }
        (strip.adapter as SubSectionAdapter).values = (strip.adapter as SubSectionAdapter).values + web
        // Sports was appended as a third entry, so position 2 is the web sub-section.
        holder(strip, 2).itemView.performClick()
        assertEquals(ExternalWebViewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Pausing and resuming the screen stands in for coming back from the web page, which
        // starts the reload.
        screen.pause().resume()
        settleUntil { !section.binding.feed.swRefresh.isRefreshing }
        // The reload shows no error toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // The feed is the Local News one shown before the web page.
        assertEquals(listOf("mega_slider", "banner", "headline", "banner"), styles(rv))
    }

    @Test
    fun adsGoInEveryIntervalOfBlocksOrOfCards() {
        loadConfig()
        // Sets one banner after every 3 blocks.
        useConfig { it.getAsJsonObject("setup").addProperty("banner_ad_interval", 3) }
        var rv = home(main()).binding.feed.rvBlocks
        settleUntil { rv.adapter!!.itemCount > 0 }
        // Drops the three leading blocks, so the index arithmetic covers only feed blocks and
        // their banners.
        val feed = styles(rv).drop(3)
        assertEquals(servedStyles(), feed.filter { it != "banner" })
        // Banners sit at 3, 7, 11 and so on: with six served blocks a to f the list is a, b, c,
        // banner, d, e, f, banner, giving indices 3 and 7.
        assertEquals((3 until feed.size step 4).toList(), feed.indices.filter { feed[it] == "banner" })

        // In "assets" mode the cards of a block that takes ads get a banner card every 3 cards.
        useConfig { it.getAsJsonObject("setup").addProperty("banner_ad_interval_display", "assets") }
        // A new screen is needed so the feed is built from the changed config.
        rv = home(main()).binding.feed.rvBlocks
        settleUntil { rv.adapter!!.itemCount > 0 }
        // In this mode no banner blocks are placed between blocks.
        assertTrue("banner" !in styles(rv))
        val top = blocks(rv).first { it.id == "top" }
        // Four cards with a banner card fourth: three cards, then the ad, then the rest.
        assertEquals(listOf(false, false, false, true, false), top.assets.map { it.isBanner })
        // The "videos" block takes no ads, so its cards get no banner card.
        assertTrue(blocks(rv).first { it.id == "videos" }.assets.none { it.isBanner })
    }

    @Test
    fun suggestBlockFollowsTheThirdBlockAndLiveVideoShowsOnHomeOnly() {
        // Profile version 5 turns on the Your Stories marketing block.
        loadConfig(version = 5)
        val main = main()
        val rv = home(main).binding.feed.rvBlocks
        settleUntil { rv.adapter!!.itemCount > 0 }
        // After the three leading blocks, the first four non-banner blocks put the suggest block
        // right after the third feed block.
        assertEquals(listOf("headline_with_preview", "video_slider", "audio_slider", "your_stories_suggest"),
            styles(rv).drop(3).filter { it != "banner" }.take(4))
        // The live stream is on the air (live.json), so the live block shows.
        val live = holder(rv, 1)
        // The view model's flag is set once the stub reports the stream as live.
        settleUntil { ViewModelProvider(main)[MainViewModel::class.java].showLiveVideo.value == true }
        // The live row itself is shown, not just the flag set.
        assertEquals(View.VISIBLE, live.itemView.visibility)
        // With no For You sections chosen, the suggest block leads to the topic list.
        Prefs.setForYouSections(emptyList())
        // Clicked after emptying the For You sections, so the click follows the no-sections path.
        holder(rv, styles(rv).indexOf("your_stories_suggest")).itemView.performClick()
        // Compared by simple name, the fragment class not being imported here.
        settleUntil { main.supportFragmentManager.findFragmentById(R.id.frMain)?.javaClass?.simpleName == "TopicsListFragment" }
    }

    @Test
    fun cardDatesAreRelative() {
        loadConfig()
        val ctx = RuntimeEnvironment.getApplication()
        // Formats a date `minutes` before now with the app's block date formatter.
        val ago = { minutes: Long -> CustomizationConfig.formatBlockDate(ctx, Date(System.currentTimeMillis() - minutes * 60_000)) }
        // Five minutes back reads as "5 minutes ago" in the string resource's format.
        assertEquals(ctx.getString(R.string.d_minutes_ago).format(5), ago(5))
        // 150 minutes, two and a half hours, is shown as 2 hours.
        assertEquals(ctx.getString(R.string.d_hours_ago).format(2), ago(150))
        // Five hours back reads as "today".
        assertEquals(ctx.getString(R.string.today), ago(5 * 60))
        // Nine hours back gives an empty string.
        assertEquals("", ago(9 * 60))
    }
}
