/*
 * Robolectric tests that bind the feed's card adapters and block view holders directly, outside
 * the feed list, inside an activity built after `startApp`. The `bind` helper makes a holder for a
 * position's view type, or takes one passed in, then binds it. Passing the same holder again
 * mimics RecyclerView recycling, so a test can check that nothing from an earlier card or block
 * stays visible. The slider test advances the main looper by set amounts to drive auto-paging, and
 * records every observed value in one list for a single final assertion.
 */
package com.callavia.android.feed

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.base.BaseActivity
import com.callavia.android.blockColumn
import com.callavia.android.databinding.BlockAlertBinding
import com.callavia.android.databinding.BlockBreakingNewsBinding
import com.callavia.android.databinding.BlockCardsBinding
import com.callavia.android.databinding.BlockMegaSliderBinding
import com.callavia.android.databinding.BlockPinnedContentBinding
import com.callavia.android.feed.adapter.ContinueWatchingSliderCardAdapter
import com.callavia.android.feed.adapter.FeatureCardAdapter
import com.callavia.android.feed.adapter.HeadlineCardAdapter
import com.callavia.android.feed.adapter.HeadlineWithPreviewCardAdapter
import com.callavia.android.feed.adapter.RelatedContentAdapter
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.feed.model.Marker
import com.callavia.android.feed.model.RelatedContent
import com.callavia.android.feed.viewholders.AlertViewHolder
import com.callavia.android.feed.viewholders.BreakingNewsViewHolder
import com.callavia.android.feed.viewholders.ContinueWatchingViewHolder
import com.callavia.android.feed.viewholders.MegaSliderViewHolder
import com.callavia.android.feed.viewholders.PinnedContentViewHolder
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    /**
     * The activity every holder is inflated in and whose started activities are read back through
     * its shadow; it is set anew before each test.
     */
    private lateinit var host: BaseActivity

    @Before
    fun start() {
        startApp()
        host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    }

    /**
     * With no holder given, a fresh one is created under a throwaway `FrameLayout` parent, using
     * the view type for that position so mixed adapters get the right layout. Either way it is
     * bound to `position` and returned, which lets a caller rebind one holder to several
     * positions.
     */
    private fun <H : RecyclerView.ViewHolder> bind(adapter: RecyclerView.Adapter<H>, position: Int, holder: H? = null): H =
        (holder ?: adapter.onCreateViewHolder(FrameLayout(host), adapter.getItemViewType(position)))
            .also { adapter.onBindViewHolder(it, position) }

    /**
     * Looks the view up in the holder's own item view; the cast to `TextView` is unchecked, so
     * callers pass only ids of text views.
     */
    private fun text(holder: RecyclerView.ViewHolder, id: Int) = holder.itemView.findViewById<TextView>(id)

    @Test
    fun tappingAHeadlineCardOpensItsArticle() {
        // Uses the config's real headline block rather than a built one, so the card's uuid is one
        // the article screen can load.
        val block = AppConfig.assetFeed.first { it.style == "headline" }
        // Only the first card's row is created and clicked; the click should start an activity
        // from `host`.
        bind(HeadlineCardAdapter(block), 0).itemView.performClick()

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, intent.component!!.className)
        // The article is identified by the card's uuid under the "articleId" extra.
        assertEquals(block.assets[0].uuid, intent.getStringExtra("articleId"))
        // Starting the detail screen with that same intent checks that the extra is enough to load
        // the article.
        val article = Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get()
        // Elvis binds tighter than `>`, so a missing adapter counts as 0 and the wait goes on
        // until the content list has at least one row.
        settleUntil { article.findViewById<RecyclerView>(R.id.rvContent).adapter?.itemCount ?: 0 > 0 }
    }

    @Test
    fun aRowShowsItsCardsFlagAndPlayIconOnlyWhenTheCardHasThem() {
        // One card carries both a flag and a video icon; the second carries neither, so rebinding
        // shows whether the row clears them.
        val flagged = Card(title = "Flagged", uuid = "c-1", flags = "breaking", assetIcon = "video")
        // The third card has `assetType` "banner", which the adapter treats as an ad row (checked
        // below as view type 2).
        val block = Block(style = "headline_with_preview", assets = mutableListOf(flagged, Card(title = "Plain", uuid = "c-2"), Card(assetType = "banner")))
        val adapter = HeadlineWithPreviewCardAdapter(block)
        val row = bind(adapter, 0)
        // The "breaking" flag is shown in upper case.
        assertEquals("BREAKING", text(row, R.id.flagTextView).text.toString())
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.playIconImageView).visibility)
        // The same row recycled for a plain card loses both.
        bind(adapter, 1, row)
        // Both views must be set to GONE on rebind, not just left as they were; a recycled row
        // would otherwise keep the flagged card's badge.
        assertEquals(View.GONE, text(row, R.id.flagTextView).visibility)
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.playIconImageView).visibility)
        // A banner card gets the ad row; a feature card with a horizontal thumbnail the wide layout.
        assertEquals(2, adapter.getItemViewType(2))
        // A copy of the flagged card with a horizontal thumbnail makes `FeatureCardAdapter` pick
        // view type 1, the wide layout.
        assertEquals(1, FeatureCardAdapter(Block(assets = mutableListOf(flagged.copy(thumbOrientation = "horizontal")))).getItemViewType(0))
    }

    @Test
    fun continueWatchingShowsEachMarkersProgressAndHidesWithoutMarkers() {
        // One binding is shared by both holders below, so the second bind runs on views the first
        // already filled.
        val binding = BlockCardsBinding.inflate(LayoutInflater.from(host))
        val block = Block(title = "Continue Watching", style = "continue_watching")
        // The marker's 300 and 120 are expected to become the progress bar's max and progress, as
        // the assertion further down checks.
        AppConfig.setContinueWatching(listOf(Marker("https://news.example/video/parade.mp4", "", "v-1", "tncms", 300, 120, "Parade", "", "")))
        // Binding reads the markers from `AppConfig` at bind time, so they must be set before this
        // call.
        ContinueWatchingViewHolder(binding).bindViewHolder(block)
        val row = bind(binding.rvCards.adapter as ContinueWatchingSliderCardAdapter, 0)
        val progress = row.itemView.findViewById<ProgressBar>(R.id.progressBar)
        // Comparing pairs checks max and progress in one assertion: 300 to 120.
        assertEquals(300 to 120, progress.max to progress.progress)
        assertEquals("Parade", text(row, R.id.tvTitle).text.toString())

        // Clearing the markers and binding a new holder on the same views tests the empty case
        // against views already filled.
        AppConfig.setContinueWatching(emptyList())
        ContinueWatchingViewHolder(binding).bindViewHolder(block)
        // With no markers the block's title is hidden.
        assertEquals(View.GONE, binding.tvTitle.visibility)
        // The row recycled from the marker above shows none of it, nor its accent bar.
        assertEquals(0, binding.rvCards.adapter?.itemCount ?: 0)
        assertEquals(View.GONE, binding.vAccent.visibility)
    }

    @Test
    fun aRelatedLinkWithoutATitleIsListedWithoutItsBullet() {
        // A related link with an empty title and a block with defaults: the row's text must be
        // empty, with no bullet put before it.
        val row = bind(RelatedContentAdapter(listOf(RelatedContent("", "https://news.example/news/local/", "r-1")), Block()), 0)
        assertEquals("", text(row, R.id.tvRelated).text.toString())
    }

    @Test
    fun aSliderBoundAgainAdvancesOnceAndForgetsItsEarlierBlock() {
        // A column inside a started activity; each slider's root is added to it so its views sit
        // in a real hierarchy while the looper runs.
        val column = blockColumn()
        val inflater = LayoutInflater.from(column.context)
        // Builds a block of `n` cards titled "Story 1" to "Story n" with uuids "s-1" to "s-n".
        val cards = { n: Int -> Block(assets = (1..n).map { Card(title = "Story $it", uuid = "s-$it") }.toMutableList()) }
        // The alert banner bound twice moves on one page in 45 seconds.
        val alert = AlertViewHolder(BlockAlertBinding.inflate(inflater, column, false)).also { column.addView(it.binding.root) }
        alert.bindViewHolder(cards(3))
        alert.bindViewHolder(cards(3))
        // 46 seconds passes one 45-second step but not two, so a banner bound twice with two
        // timers would be on page 2 rather than 1.
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS)
        // Collected values, in order: alert page, breaking-news page after 1 second, breaking-news
        // page after 45 seconds, then both sliders' page counts, the pinned child count and the
        // replaced banner's failure reports.
        val shown = mutableListOf(alert.binding.viewPager.currentItem)

        // Breaking news bound to two cards, then to three: the third card stays shown, and the
        // pager moves on one card at a time.
        val breaking = BreakingNewsViewHolder(BlockBreakingNewsBinding.inflate(inflater, column, false)).also { column.addView(it.binding.root) }
        breaking.bindViewHolder(cards(2))
        // Rebinding from two cards to three must replace the pages, so index 3 below is valid for
        // the newer block.
        breaking.bindViewHolder(cards(3))
        val pager = breaking.binding.vpCards
        // Jumps without animation; one second later the page is expected to still be 3, meaning no
        // stray timer from the first bind moved it.
        pager.setCurrentItem(3, false)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shown += pager.currentItem
        // From page 1, one 45-second interval should move the pager exactly one step, to 2.
        pager.setCurrentItem(1, false)
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        shown += pager.currentItem
        // A slider bound again to a block without cards has no pages of the earlier one.
        breaking.bindViewHolder(Block())
        val mega = MegaSliderViewHolder(BlockMegaSliderBinding.inflate(inflater, column, false)).also { column.addView(it.binding.root) }
        mega.bindViewHolder(cards(3))
        mega.bindViewHolder(Block())
        // Both adapters should report 0 pages after rebinding to an empty `Block()`; a missing
        // adapter also reads as 0.
        shown += listOf(pager, mega.binding.vpCards).map { it.adapter?.itemCount ?: 0 }

        // Pinned content bound twice holds one banner, and the one it replaced is destroyed: a
        // load asked of it reports nothing.
        val pinned = PinnedContentViewHolder(BlockPinnedContentBinding.inflate(inflater, column, false)).also { column.addView(it.binding.root) }
        // `pinnedContent` must be set by `startApp`; the `!!` fails the test otherwise.
        pinned.bindViewHolder(AppConfig.pinnedContent!!)
        // The banner placed by the first bind, kept to probe after it is replaced.
        val replaced = pinned.binding.adView.getChildAt(0) as AdView
        pinned.bindViewHolder(AppConfig.pinnedContent!!)
        // Expected 1: the second bind replaces the banner instead of adding a second one.
        shown += pinned.binding.adView.childCount
        var reports = 0
        replaced.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) { reports++ }
        }
        // Loading the replaced banner should report no failure to the listener, as the comment
        // above says of a destroyed banner.
        replaced.loadAd(AdRequest.Builder().build())
        ShadowLooper.idleMainLooper()
        shown += reports
        // Expected values: alert on page 1, breaking news held at 3, then moved to 2, zero pages
        // in each emptied slider, one pinned banner, and no reports from the replaced banner.
        assertEquals(listOf(1, 3, 2, 0, 0, 1, 0), shown)
    }
}
