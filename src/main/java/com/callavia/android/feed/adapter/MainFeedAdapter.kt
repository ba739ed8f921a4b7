/*
 * Setting values inserts banner cards into each block's assets, then redraws everything. A row's
 * view type is its style's index in STYLES, and onCreateViewHolder turns that index back into a
 * style to pick the holder, so both must list the same styles. onBindViewHolder dispatches on the
 * holder's class. For card blocks it also sets a layout manager and a cards adapter chosen by
 * style. Unknown styles become a zero-size row.
 */
package com.callavia.android.feed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.base.*
import com.callavia.android.customviews.GridAdLayoutManager
import com.callavia.android.databinding.*
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.feed.viewholders.*

/**
 * The feed: one row per block, its holder picked by Block.style (base/Constants.kt). Card blocks share
 * CardsViewHolder and get their cards adapter here; a style with no holder gets an empty row.
 */
class MainFeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var values: List<Block> = emptyList()
        set(value) {
            // The blocks are changed in place: banner cards go into their own asset lists, not
            // into copies.
            field = value
            value.forEach { addBannerCards(it) }
            notifyDataSetChanged()
        }

    /**
     * "assets" mode puts a banner card after every AppConfig.bannerAdInterval cards of a block that
     * takes ads; "manual" mode does the same with the block's own ad interval. Done once per block.
     */
    private fun addBannerCards(block: Block) {
        // Any other display mode yields 0, which turns insertion off.
        val interval = when (AppConfig.bannerAdIntervalDisplay) {
            AD_INTERVAL_ASSETS -> AppConfig.bannerAdInterval
            AD_INTERVAL_MANUAL -> block.adInterval
            else -> 0
        }
        // Blocks without ads or cards are skipped. So is any block that already holds a banner,
        // which keeps a second assignment of the same blocks from adding more.
        if (interval <= 0 || !block.shouldIncludeAds() || block.assets.isEmpty() || block.assets.any { it.isBanner }) return
        var i = interval
        // The limit is size + 1, so a banner can also go at the very end. The step is interval +
        // 1, to skip the banner just added. With interval 3 and 7 cards, banners land at indices 3
        // and 7: three cards, banner, three cards, banner, card.
        while (i < block.assets.size + 1) {
            block.assets.add(i, Card(assetType = "banner"))
            i += interval + 1
        }
    }

    override fun getItemCount() = values.size

    // Styles not in STYLES all get -1.
    override fun getItemViewType(position: Int) = STYLES.indexOf(values[position].style)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // getOrNull turns -1 into null, which falls to the else branch.
        return when (STYLES.getOrNull(viewType)) {
            HEADLINE, HEADLINE_WITH_PREVIEW, FEATURE, EXTENDED_DETAILS, PLAYER, AUDIO_SLIDER, VIDEO_SLIDER,
            HORIZONTAL_SLIDER, TWO_COLUMN, SQUARE, PORTRAIT -> CardsViewHolder(BlockCardsBinding.inflate(inflater, parent, false))
            CONTINUE_WATCHING -> ContinueWatchingViewHolder(BlockCardsBinding.inflate(inflater, parent, false))
            MEGA_SLIDER -> MegaSliderViewHolder(BlockMegaSliderBinding.inflate(inflater, parent, false))
            BREAKING_NEWS -> BreakingNewsViewHolder(BlockBreakingNewsBinding.inflate(inflater, parent, false))
            ALERT_BANNER -> AlertViewHolder(BlockAlertBinding.inflate(inflater, parent, false))
            LIVE_VIDEO -> LiveVideoViewHolder(BlockLiveVideoBinding.inflate(inflater, parent, false))
            PINNED_CONTENT -> PinnedContentViewHolder(BlockPinnedContentBinding.inflate(inflater, parent, false))
            BANNER -> BannerViewHolder(ItemBannerAdBinding.inflate(inflater, parent, false))
            YOUR_STORIES_SUGGEST -> SuggestViewHolder(BlockSuggestBinding.inflate(inflater, parent, false))
            UTILITY_TEXT -> UtilityTextViewHolder(BlockUtilityTextBinding.inflate(inflater, parent, false))
            UTILITY_IMAGE -> UtilityImageViewHolder(BlockUtilityImageBinding.inflate(inflater, parent, false))
            WEATHER_CURRENT -> WeatherCurrentViewHolder(BlockWeatherCurrentBinding.inflate(inflater, parent, false))
            WEATHER_HOURLY -> WeatherHourlyViewHolder(BlockWeatherHourlyBinding.inflate(inflater, parent, false))
            WEATHER_WEEK -> WeatherWeekViewHolder(BlockWeatherWeekBinding.inflate(inflater, parent, false))
            WEATHER_GLIMPSE -> WeatherGlimpseViewHolder(BlockWeatherGlimpseBinding.inflate(inflater, parent, false))
            WEATHER_CUSTOM -> WeatherCustomViewHolder(BlockWeatherCustomBinding.inflate(inflater, parent, false))
            ELECTION_CANDIDATES -> ElectionCandidatesViewHolder(BlockElectionsBinding.inflate(inflater, parent, false))
            ELECTION_ISSUES -> ElectionIssuesViewHolder(BlockElectionsBinding.inflate(inflater, parent, false))
            ELECTION_PROGRESS -> ElectionProgressViewHolder(BlockElectionsBinding.inflate(inflater, parent, false))
            ELECTION_TABLE -> ElectionTableViewHolder(BlockElectionsBinding.inflate(inflater, parent, false))
            else -> EmptyViewHolder(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(0, 0) })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val block = values[position]
        // Branches are tried in order, so a holder matching more than one type is bound by the
        // first that fits.
        when (holder) {
            // The banner holder takes the ad unit and position, not the block.
            is BannerViewHolder -> holder.bindViewHolder(block.bannerAdUnit, block.pos)
            is ContinueWatchingViewHolder -> holder.bindViewHolder(block)
            is CardsViewHolder -> {
                holder.bindViewHolder(block)
                val context = holder.itemView.context
                val rv = holder.binding.rvCards
                // A rebound row gets a new layout manager and adapter each time. The two-column
                // grid is given the asset list with its inserted banners.
                rv.layoutManager = when (block.style) {
                    AUDIO_SLIDER, VIDEO_SLIDER, HORIZONTAL_SLIDER, SQUARE, PORTRAIT ->
                        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    TWO_COLUMN -> GridAdLayoutManager(context, 2, block.assets)
                    else -> LinearLayoutManager(context)
                }
                // PORTRAIT reaches the else branch, as would any other style bound to a
                // CardsViewHolder.
                rv.adapter = when (block.style) {
                    HEADLINE -> HeadlineCardAdapter(block)
                    HEADLINE_WITH_PREVIEW -> HeadlineWithPreviewCardAdapter(block)
                    FEATURE -> FeatureCardAdapter(block)
                    EXTENDED_DETAILS -> ExtendedDetailsCardAdapter(block)
                    PLAYER -> BlockPlayerAdapter(block)
                    AUDIO_SLIDER -> AudioSliderAdapter(block)
                    VIDEO_SLIDER -> VideoSliderCardAdapter(block)
                    HORIZONTAL_SLIDER -> HorizontalSliderCardAdapter(block)
                    TWO_COLUMN -> TwoColumnCardAdapter(block)
                    SQUARE -> SquareCardAdapter(block)
                    else -> PortraitCardAdapter(block)
                }
            }
            is MainFeedViewHolder -> holder.bindViewHolder(block)
        }
    }

    // Zero width and height, so a style with no holder takes no space.
    private class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * The order sets the view type numbers.
         */
        private val STYLES = listOf(
            HEADLINE, HEADLINE_WITH_PREVIEW, FEATURE, EXTENDED_DETAILS, PLAYER, AUDIO_SLIDER, VIDEO_SLIDER,
            HORIZONTAL_SLIDER, TWO_COLUMN, SQUARE, PORTRAIT, CONTINUE_WATCHING, MEGA_SLIDER, BREAKING_NEWS,
            ALERT_BANNER, LIVE_VIDEO, PINNED_CONTENT, BANNER, YOUR_STORIES_SUGGEST, UTILITY_TEXT, UTILITY_IMAGE,
            WEATHER_CURRENT, WEATHER_HOURLY, WEATHER_WEEK, WEATHER_GLIMPSE, WEATHER_CUSTOM,
            ELECTION_CANDIDATES, ELECTION_ISSUES, ELECTION_PROGRESS, ELECTION_TABLE
        )
    }
}
