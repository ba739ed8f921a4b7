/*
 * Builds the sections screen: onViewCreated colors and labels the views, wires taps and search to
 * the activity-scoped MainViewModel, and observes SectionsViewModel for asset blocks and loading
 * state. updateAdapters fills the favorites, topics and more-links lists from
 * SectionsViewModel.getFilteredTopicsLists and AppConfig, and onResume calls it every time the
 * fragment returns to the foreground. The binding set in onViewCreated is shared by every later
 * callback, so those callbacks depend on the view already existing.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.FragmentSectionsBinding
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.sections.adapter.MoreLinkAdapter
import com.callavia.android.sections.adapter.SectionAssetsAdapter
import com.callavia.android.sections.adapter.SectionTopicAdapter
import com.callavia.android.sections.viewmodel.SectionsViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

/**
 * Hilt generates the Hilt_SectionsFragment base named here, which handles injection for this
 * fragment and passes the layout id on to Fragment.
 */
@AndroidEntryPoint(Fragment::class)
class SectionsFragment : Hilt_SectionsFragment(R.layout.fragment_sections) {

    /**
     * Set in onViewCreated; reading it before then throws, and onResume and onPause rely on the
     * view lifecycle having already run it.
     */
    private lateinit var binding: FragmentSectionsBinding
    /**
     * Scoped to this fragment, unlike the MainViewModel fetched below.
     */
    private val viewModel: SectionsViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSectionsBinding.bind(view)
        binding.scrollView.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)

        // Set section cell settings
        listOf(
            binding.tvAddFavorites,
            binding.tvBookmarks,
            binding.tvEdit,
            binding.tvReadingHistory
        ).forEach { it.setTextColor(CustomizationConfig.sectionTextColor) }

        listOf(
            binding.tvFavoritesHeader,
            binding.tvSavedHeader,
            binding.tvTopicsHeader,
            binding.tvMore
        ).forEach { it.setTextColor(CustomizationConfig.sectionHeaderColor) }

        listOf(binding.llAddFavorites, binding.llBookmarks, binding.llReadingHistory).forEach {
            it.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
        }

        listOf(binding.indAddFavorites, binding.indBookmarks, binding.indReadingHistory).forEach {
            it.setColorFilter(CustomizationConfig.sectionIndicatorColor)
        }

        binding.rvAssets.layoutManager = LinearLayoutManager(context)
        binding.rvTopics.layoutManager = LinearLayoutManager(context)
        binding.rvFavorites.layoutManager = LinearLayoutManager(context)
        binding.rvMore.layoutManager = LinearLayoutManager(context)

        // An empty label keeps the header text from the layout instead of blanking it.
        if (AppConfig.labelTopics.isNotEmpty()) {
            binding.tvTopicsHeader.text = AppConfig.labelTopics
        }

        if (AppConfig.labelMore.isNotEmpty()) {
            binding.tvMore.text = AppConfig.labelMore
        }

        // Scoped to the activity rather than this fragment, so navigation requests reach the
        // shared MainViewModel the host observes.
        val model = binding.root.activity().run {
            ViewModelProvider(this)[MainViewModel::class.java]
        }

        // Both the edit link and the add-favorites cell open the same "favorites" screen; only one
        // of them is visible at a time, as set in updateAdapters.
        binding.tvEdit.setOnClickListener {
            model.openFragment("favorites")
        }

        binding.tvAddFavorites.setOnClickListener {
            model.openFragment("favorites")
        }
        binding.llBookmarks.setOnClickListener {
            model.openFragment("saved")
        }
        binding.llReadingHistory.setOnClickListener {
            model.openFragment("articlehistory")
        }
        binding.searchView.apply {
            // Hiding the search view leaves its query listener attached; the listener is handed
            // both the shared model and this binding.
            visibility = if (CustomizationConfig.isSearchDisabled) View.GONE else View.VISIBLE
            setOnQueryTextListener(SearchQueryListener(model, binding))
        }

        // Every scroll of the container calls hideKeyboard, whatever the scroll offsets are.
        binding.scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            hideKeyboard(requireActivity())
        }

        // Each emission replaces the adapter outright, and tying the observer to
        // viewLifecycleOwner removes it when the view is destroyed.
        viewModel.blocks.observe(viewLifecycleOwner) { blocks ->
            binding.rvAssets.adapter = SectionAssetsAdapter(blocks)
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        AnalyticsCollector.sendScreenEvent("Sections")
    }

    private fun updateAdapters() {
        // The pair's first element is the favorites list and its second the remaining topics.
        val filteredLists = viewModel.getFilteredTopicsLists()
        val favoriteList = filteredLists.first
        val topicsList = filteredLists.second

        // The edit link and add-favorites cell are mutually exclusive: with no favorites, the cell
        // shows and edit hides, and one favorite flips both.
        binding.tvEdit.visibility = if (favoriteList.isNotEmpty()) View.VISIBLE else View.GONE
        binding.llAddFavorites.visibility = if (favoriteList.isEmpty()) View.VISIBLE else View.GONE
        binding.tvTopicsHeader.visibility = if (topicsList.isNotEmpty()) View.VISIBLE else View.GONE
        binding.lineTopics.visibility = if (topicsList.isEmpty()) View.GONE else View.VISIBLE

        binding.rvFavorites.adapter = SectionTopicAdapter(favoriteList)
        binding.rvTopics.adapter = SectionTopicAdapter(topicsList)
        // AppConfig.moreLinks is read again on each call.
        binding.rvMore.adapter = MoreLinkAdapter(AppConfig.moreLinks)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated on first display and again on every return, so the lists are
        // rebuilt each time from current view-model data.
        updateAdapters()
    }

    override fun onPause() {
        // Both steps run before super.onPause, while the search view still holds focus.
        hideKeyboard(requireActivity())
        binding.searchView.clearFocus()
        super.onPause()
    }
}
