/*
 * Shows a feed whose rows come from ForYouViewModel.search, above a horizontal strip of favorite
 * topics whose taps either switch tabs through the activity-scoped MainViewModel or open a section
 * topic. Views, adapters and LiveData observers are wired once in onViewCreated. onResume then
 * re-reads Prefs every time the screen returns, so the topic strip, the empty-state placeholder
 * and the feed load follow the current topic selection. Loading and error LiveData drive the
 * progress bar and a message dialog.
 */
package com.callavia.android.search.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.TAB_FAVORITES
import com.callavia.android.base.TAB_HOME
import com.callavia.android.base.TAB_TOPICS_LIST
import com.callavia.android.databinding.FragmentForYouBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.search.adapter.ForYouAdapter
import com.callavia.android.search.adapter.HorizontalTopicsAdapter
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.openSectionTopic
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

/**
 * Shows the "For You" feed built from the user's selected topics.
 */
@AndroidEntryPoint(Fragment::class)
class ForYouFragment : Hilt_ForYouFragment(R.layout.fragment_for_you) {
    private val viewModel: ForYouViewModel by viewModels()
    private val adapterTopics: HorizontalTopicsAdapter = HorizontalTopicsAdapter()
    private lateinit var binding: FragmentForYouBinding
    /**
     * Taken from the activity's ViewModelProvider, so tab-switch requests reach the view model
     * shared with the host activity rather than a fragment-local copy.
     */
    private lateinit var mainViewModel: MainViewModel
    private lateinit var adapter: ForYouAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentForYouBinding.bind(view)
        mainViewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
        adapter = ForYouAdapter(viewModel)

        binding.apply {
            clMain.setBackgroundColor(CustomizationConfig.feedBackgroundColor)
            CustomizationConfig.setSelectedColors(bSelect)
            rvForYou.layoutManager = LinearLayoutManager(requireContext())
            rvForYou.adapter = adapter

            rvTopics.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
            rvTopics.layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            rvTopics.adapter = adapterTopics
            // Two topic keys are reserved: "headlines" and "topic_settings" switch tabs, and any
            // other string is treated as a section topic opened against the host activity.
            adapterTopics.setListener { topic ->
                when (topic) {
                    "headlines" -> {
                        mainViewModel.openFragment(TAB_HOME)
                    }

                    "topic_settings" -> {
                        mainViewModel.openFragment(TAB_FAVORITES)
                    }

                    else -> {
                        openSectionTopic(topic, binding.root.activity())
                    }
                }
            }
        }

        // Observers use viewLifecycleOwner, so they stop delivering once the view is destroyed and
        // are registered again on the next onViewCreated.
        viewModel.isLoading.observe(viewLifecycleOwner) {
            binding.progressBar.isVisible = it
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) {
            // Null errors are ignored; each non-null message opens a dialog in the child fragment
            // manager and is then passed to consumeError.
            it?.let {
                DialogSimpleMessage.create(it, childFragmentManager)
                viewModel.consumeError()
            }
        }

        viewModel.search.observe(viewLifecycleOwner) { search ->
            adapter.setItems(search.items)
        }

        // Sent each time the view is created, not on every resume.
        AnalyticsCollector.sendScreenEvent("For You")
    }

    override fun onResume() {
        super.onResume()


        // The strip needs both the preference and at least one selected section; with the slider
        // enabled but no sections, it stays hidden.
        if (Prefs.shouldShowFavoritesSlider() && Prefs.forYouSections.isNotEmpty()) {
            binding.rvTopics.isVisible = true
            adapterTopics.setValues(mainViewModel.favoriteTopics)
        } else {
            binding.rvTopics.isVisible = false
        }


        // Display When User has not Selected Any Categories
        if (Prefs.forYouSections.isEmpty()) {
            // With no sections selected, loadItems is skipped, and both the placeholder and
            // bSelect open the topic list; these listeners are set again on every resume.
            binding.llPlaceholder.isVisible = true
            binding.llPlaceholder.setOnClickListener {
                mainViewModel.openFragment(TAB_TOPICS_LIST)
            }

            binding.bSelect.setOnClickListener {
                mainViewModel.openFragment(TAB_TOPICS_LIST)
            }
        } else {
            binding.llPlaceholder.isVisible = false
            // Runs on every resume with sections selected, so returning from the topic list
            // reloads the feed.
            viewModel.loadItems()
        }
    }
}
