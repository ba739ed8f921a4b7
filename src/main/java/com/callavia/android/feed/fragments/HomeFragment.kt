/*
 * Shows the home feed: a vertical list of blocks from FeedViewModel with pull-to-refresh, a
 * horizontal topic strip, and a live banner configured from AppConfig. onViewCreated binds the
 * views, attaches observers, starts the first load and registers on EventBus, and onDestroyView
 * unregisters it. A swipe, a tap on the "headlines" topic and a "refresh_data" bus event all go
 * through refreshData, which turns the spinner on. Only the blocks and errorMessage observers turn
 * it off again. Video playback is paused whenever scrolling stops and when the fragment pauses.
 */
package com.callavia.android.feed.fragments

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.segment.analytics.kotlin.core.compat.Builders
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.WebkitBottomDialog
import com.callavia.android.databinding.FragmentHomeBinding
import com.callavia.android.db.Prefs
import com.callavia.android.feed.FeedViewModel
import com.callavia.android.feed.adapter.MainFeedAdapter
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mediaplayer.LiveVideoPlayer
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.search.adapter.HorizontalTopicsAdapter
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.hideKeyboard
import com.callavia.android.utilities.openSectionTopic
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment extends the Hilt-generated base and passes its layout to the constructor, so the
 * view is inflated by Fragment and only bound in onViewCreated.
 */
@AndroidEntryPoint(Fragment::class)
class HomeFragment : Hilt_HomeFragment(R.layout.fragment_home) {

    lateinit var binding: FragmentHomeBinding
    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of the same activity
     * shares this instance.
     */
    private lateinit var mainViewModel: MainViewModel
    private val adapterFeed = MainFeedAdapter()
    private val adapterTopics = HorizontalTopicsAdapter()
    private val viewModel: FeedViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentHomeBinding.bind(view)
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

        binding.feed.swRefresh.setBackgroundColor(CustomizationConfig.feedBackgroundColor)

        binding.feed.rvBlocks.layoutManager = LinearLayoutManager(requireContext())
        binding.feed.rvBlocks.adapter = adapterFeed
        binding.feed.rvBlocks.setItemViewCacheSize(100)
        binding.feed.rvBlocks.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Holds only the dy of the most recent onScrolled call; a positive value means the
            // list last moved toward later items.
            private var deltaY = 0
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                deltaY = dy
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val lm = binding.feed.rvBlocks.layoutManager
                // A non-linear layout manager yields NO_POSITION, which never matches row 0, so only
                // the deltaY test can then enable refresh.
                val firstVisibleItem =
                    if (lm is LinearLayoutManager) lm.findFirstCompletelyVisibleItemPosition() else RecyclerView.NO_POSITION
                // Because && binds tighter than ||, refresh is enabled when row 0 is fully
                // visible, or when deltaY is positive and the state is settling or idle. For
                // example, first visible row 3, deltaY 12 and state idle enables it, while the
                // same row with deltaY -5 disables it.
                binding.feed.swRefresh.isEnabled =
                    firstVisibleItem == 0 || deltaY > 0 && (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE)

                // Runs each time scrolling comes to rest, not only at the end of a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(requireActivity())
                    VideoPlayer.pauseVideo()
                    LiveVideoPlayer.pauseLiveVideo()
                }
            }
        })

        binding.rvTopics.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
        binding.rvTopics.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.rvTopics.adapter = adapterTopics
        // "headlines" reloads the feed and "topic_settings" opens favorites; every other string is
        // passed on as a topic.
        adapterTopics.setListener { topic ->
            if (topic == "headlines") {
                refreshData()
            } else if (topic == "topic_settings") {
                mainViewModel.openFragment("favorites")
            } else {
                openSectionTopic(topic, binding.root.activity())
            }
        }

        binding.feed.swRefresh.setOnRefreshListener { refreshData() }
        setObservers()
        viewModel.loadHomeData()
        AnalyticsCollector.sendSegmentScreenEvent("Home")
        AnalyticsCollector.sendScreenEvent("Home")

        // Registration follows the view lifecycle, so it is repeated each time the view is
        // recreated and undone in onDestroyView.
        EventBus.getDefault().register(this)
    }

    private fun setObservers() {
        // Each emission stops the spinner, replaces the adapter data, jumps back to the top and
        // hands the same blocks to the weather check.
        viewModel.blocks.observe(viewLifecycleOwner) { blocks ->
            binding.feed.swRefresh.isRefreshing = false
            adapterFeed.values = blocks
            binding.feed.rvBlocks.scrollToPosition(0)
            mainViewModel.loadWeatherIfNeeded(blocks, AppConfig.weatherBug)
        }
        viewModel.errorMessage.observe(viewLifecycleOwner, Observer { message ->
            message?.let {
                binding.feed.swRefresh.isRefreshing = false
                activity?.let { a -> Toast.makeText(a, it, Toast.LENGTH_LONG).show() }
                viewModel.consumeError()
            }
        })

        // The emitted value is ignored; setLiveBanner reads AppConfig.alertBanner again on every
        // emission.
        mainViewModel.showLiveBanner.observe(viewLifecycleOwner, Observer { setLiveBanner() })

    }

    private fun refreshData() {
        binding.feed.swRefresh.isRefreshing = true
        viewModel.updateMainConfig()
        // Builds the JSON properties {"screen": "Home"} for the refresh event.
        val props = Builders.buildJsonObject { o -> o.put("screen", "Home") }
        AnalyticsCollector.sendSegmentEvent("User Refresh", props
            )
        AnalyticsCollector.sendScreenEvent("Home")
    }

    private fun setLiveBanner() {
        // The banner is shown or hidden on every call, so a later emission can hide it again.
        if (AppConfig.alertBanner.showLiveBanner()) {
            val alertBanner = AppConfig.alertBanner
            binding.feed.liveBanner.run {
                root.visibility = View.VISIBLE

                val icon =
                    if (alertBanner.isAudio) R.drawable.ic_audio else R.drawable.ic_play
                ivLabel.setImageResource(icon)
                tvMessage.setBackgroundColor(alertBanner.backgroundColor)
                tvMessage.setTextColor(alertBanner.textColor)
                ivLabel.setColorFilter(alertBanner.labelTextColor)
                tvLabel.setTextColor(alertBanner.labelTextColor)
                tvLabel.setBackgroundColor(alertBanner.labelBackgroundColor)

                tvMessage.text = alertBanner.text
                // An empty labelText leaves the label with whatever text it already has.
                if (alertBanner.labelText.isNotEmpty()){
                    tvLabel.text = alertBanner.labelText
                }

                // Each call replaces the click listener, so a click always opens the current
                // liveStreamUrl.
                root.setOnClickListener {
                    val fm = requireActivity().supportFragmentManager
                    WebkitBottomDialog.create(alertBanner.liveStreamUrl, fm)
                }
            }
        } else {
            binding.feed.liveBanner.root.visibility = View.GONE
        }
    }

    /**
     * Called from onResume, so preference or favorites changes made on other screens appear when
     * the user returns.
     */
    private fun updateTopics() {
        if (Prefs.shouldShowFavoritesSlider()) {
            binding.rvTopics.visibility = View.VISIBLE
            adapterTopics.setValues(mainViewModel.favoriteTopics)
        } else {
            binding.rvTopics.visibility = View.GONE
        }
    }

    override fun onPause() {
        LiveVideoPlayer.pauseLiveVideo()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateTopics()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN delivery is needed because refreshData touches views. Any posted String reaches this
     * method, but only "refresh_data" acts, and only while VideoPlayer reports no playback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        if ("refresh_data" == event) {
            if (!VideoPlayer.isPlaying()) {
                refreshData()
            }
        }
    }
}
