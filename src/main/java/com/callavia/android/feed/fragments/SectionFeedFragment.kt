/*
 * Shows a scrolling feed of blocks for one section topic, loaded through FeedViewModel from the
 * selected topic's URL, with an optional horizontal strip of sub-section topics and a live banner.
 * The topic arrives as JSON in the fragment arguments. selectedTopic starts as that topic and
 * changes only when a sub-section whose URL contains ".json" is tapped. Feed reloads happen on
 * resume, on pull-to-refresh and on a "refresh_data" EventBus string. Each reload turns the
 * refresh spinner on, and the blocks or error observer turns it off. Scroll state decides whether
 * pull-to-refresh is enabled, and onPause reapplies the main configuration from Prefs to
 * AppConfig.
 */
package com.callavia.android.feed.fragments

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.segment.analytics.kotlin.core.compat.Builders
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.base.WebkitBottomDialog
import com.callavia.android.databinding.FragmentSectionFeedBinding
import com.callavia.android.db.Prefs
import com.callavia.android.feed.FeedViewModel
import com.callavia.android.feed.adapter.MainFeedAdapter
import com.callavia.android.feed.adapter.SubSectionAdapter
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mediaplayer.LiveVideoPlayer
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hilt's generated base class Hilt_SectionFeedFragment injects dependencies and passes the layout
 * id on to Fragment.
 */
@AndroidEntryPoint(Fragment::class)
class SectionFeedFragment : Hilt_SectionFeedFragment(R.layout.fragment_section_feed) {

    /**
     * Assigned in onViewCreated; any access before that throws, since the property is lateinit.
     */
    lateinit var binding : FragmentSectionFeedBinding
    private lateinit var mainViewModel : MainViewModel
    /**
     * Parsed once, on first access, from the JSON string that newInstance stores under "topic".
     */
    private val mainTopic : SectionTopic by lazy { Gson().fromJson(requireArguments().getString("topic"), SectionTopic::class.java) }
    /**
     * The topic whose feed is currently loaded; loadData reads its url and title.
     */
    private var selectedTopic : SectionTopic? = null
    private val adapterFeed = MainFeedAdapter()
    private val adapterSubSections = SubSectionAdapter()
    /**
     * Scoped to this fragment, while mainViewModel is taken from the activity and so is shared
     * with anything else that gets it there.
     */
    private val viewModel by viewModels<FeedViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSectionFeedBinding.bind(view)
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        selectedTopic = mainTopic
        binding.rvSubSections.visibility = View.GONE
        binding.rvSubSections.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
        binding.feed.rvBlocks.layoutManager = LinearLayoutManager(requireContext())
        binding.feed.rvBlocks.adapter = adapterFeed
        // Keeps up to 100 off-screen item views bound instead of recycling them, so scrolling back
        // does not rebind them.
        binding.feed.rvBlocks.setItemViewCacheSize(100)
        binding.feed.rvBlocks.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // State of this listener instance only, updated on every scroll step.
            private var deltaY = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Keeps only the last dy, so the check below sees the direction of the most recent
                // scroll step, not the total distance.
                deltaY = dy
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val firstItem =
                    (binding.feed.rvBlocks.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
                        ?: RecyclerView.NO_POSITION

                // Pull-to-refresh is allowed only when the first item is fully visible, or after a
                // downward scroll that is settling or idle; NO_POSITION (no layout manager or nothing
                // fully visible) disables it unless that scroll case holds.
                binding.feed.swRefresh.isEnabled = firstItem == 0 || (deltaY > 0 && (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE))
                // Once scrolling stops, the keyboard is hidden, focus moves to the refresh layout
                // and both the regular and live players are paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(requireActivity())
                    binding.feed.swRefresh.requestFocus()
                    VideoPlayer.pauseVideo()
                    LiveVideoPlayer.pauseLiveVideo()
                }
            }
        })
        // A manual refresh reloads the current topic and logs the event with that topic's title.
        binding.feed.swRefresh.setOnRefreshListener {
            loadData()
            AnalyticsCollector.sendSegmentEvent("User Refresh", Builders.buildJsonObject {
                it.put("screen", "Section: ${selectedTopic?.title}")
            })
        }

        setObservers()
        //Register to receive feed refresh events
        EventBus.getDefault().register(this)

    }

    private fun setObservers(){
        // Each emission stops the spinner, replaces the adapter's values and scrolls back to the
        // top. It then lets the shared MainViewModel decide whether weather needs loading for
        // these blocks.
        viewModel.blocks.observe(viewLifecycleOwner){ blocks ->
            binding.feed.swRefresh.isRefreshing = false
            binding.feed.swRefresh.setBackgroundColor(CustomizationConfig.feedBackgroundColor)
            adapterFeed.values = blocks
            binding.feed.rvBlocks.scrollToPosition(0)
            mainViewModel.loadWeatherIfNeeded(blocks, isMain = false)

            // The sub-section strip is rebuilt only while the main topic is selected; after a
            // sub-section is chosen, the strip keeps its earlier state.
            if (mainTopic == selectedTopic) {
                val subSections = AppConfig.sectionTopics.toMutableList()
                if (!subSections.containsAll(AppConfig.mainSectionTopics)) {//If the subsections are the same as the main ones, hide the additional sections
                    // Example: sectionTopics [A, B], mainSectionTopics [M, A] and mainTopic M
                    // lacks a main topic and lacks M, so the strip shows [M, A, B] with M inserted
                    // at index 0.
                    if (!subSections.contains(mainTopic)) {
                        binding.rvSubSections.visibility = View.VISIBLE
                        binding.rvSubSections.layoutManager =
                            LinearLayoutManager(
                                requireContext(),
                                LinearLayoutManager.HORIZONTAL,
                                false
                            )
                        binding.rvSubSections.adapter = adapterSubSections
                        subSections.add(0, mainTopic)
                        adapterSubSections.values = subSections
                        // The listener is set again on every emission; a tap on the topic already
                        // selected does nothing.
                        adapterSubSections.setListener {
                            if (it != selectedTopic) {
                                // Only URLs containing ".json" are loaded as feeds here; any other
                                // topic opens in a web view and leaves the feed shown selected, so
                                // the feed reloads on return.
                                if (it.url.contains(".json")) {
                                    selectedTopic = it
                                    loadData()
                                } else {
                                    ExternalWebViewActivity.create(requireContext(), it.url)
                                }
                            }

                        }
                    } else {
                        binding.rvSubSections.visibility = View.GONE
                    }
                } else {
                    binding.rvSubSections.visibility = View.GONE
                }
            }

        }
        // Null values are ignored. A message stops the spinner, shows a toast only while an
        // activity is attached, and is then passed to consumeError.
        viewModel.errorMessage.observe(viewLifecycleOwner){
            it?.let {msg ->
                binding.feed.swRefresh.isRefreshing = false
                activity?.let{act ->
                    Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
                }
                viewModel.consumeError()
            }
        }
        // The emitted value is not used; any emission redraws the banner from
        // AppConfig.alertBanner.
        mainViewModel.showLiveBanner.observe(viewLifecycleOwner){
            setLiveBanner()
        }
    }

    /**
     * The spinner is turned on even when selectedTopic is null and nothing loads, and the screen
     * event is always sent.
     */
    private fun loadData() {
        binding.feed.swRefresh.isRefreshing = true
        selectedTopic?.let { viewModel.loadSectionData(it.url) }
        AnalyticsCollector.sendScreenEvent("Topic: ${selectedTopic?.title}")
    }

    private fun setLiveBanner(){
        // When the banner's own check fails, the whole banner view is hidden.
        if(AppConfig.alertBanner.showLiveBanner()){
            val banner = AppConfig.alertBanner
            with(binding.feed.liveBanner){
                root.visibility = View.VISIBLE
                ivLabel.setImageResource(if (banner.isAudio) R.drawable.ic_audio else R.drawable.ic_play)
                tvMessage.setBackgroundColor(banner.backgroundColor)
                tvMessage.setTextColor(banner.textColor)
                ivLabel.setColorFilter(banner.labelTextColor)
                tvLabel.setTextColor(banner.labelTextColor)
                tvLabel.setBackgroundColor(banner.labelBackgroundColor)

                tvMessage.text = banner.text
                // An empty labelText leaves whatever text the label view already holds.
                if(banner.labelText.isNotEmpty()){
                    tvLabel.text = banner.labelText
                }
                // A tap opens the banner's live stream URL in a bottom dialog on the activity's
                // fragment manager.
                root.setOnClickListener {
                    val url = banner.liveStreamUrl
                    WebkitBottomDialog.create(url, requireActivity().supportFragmentManager)
                }
            }
        }
        else
            binding.feed.liveBanner.root.visibility = View.GONE
    }

    override fun onPause() {
        // AppConfig is reset from the stored main configuration before the fragment pauses.
        AppConfig.setConfiguration(Prefs.getMainConfig())
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onViewCreated, so that is where
        // the initial feed load happens.
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //Unregister the event listener
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN thread mode makes the handler run on the UI thread, which loadData needs because it
     * touches views; any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        //If the event is to refresh data and no video is currently playing, we reload the feed data
        if ("refresh_data" == event && !VideoPlayer.isPlaying()) {
            loadData()
        }
    }

    companion object {
        fun newInstance(topic: SectionTopic) =
            SectionFeedFragment().apply {
                // mainTopic is kept in the arguments, which a fragment recreated by the system
                // gets back.
                arguments = bundleOf("topic" to Gson().toJson(topic))
            }
    }
}
