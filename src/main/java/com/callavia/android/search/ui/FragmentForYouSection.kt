/*
 * Shows one topic's stories. The topic arrives in the arguments set by newInstance, and the
 * fragment-scoped ForYouViewModel loads it. The list, the spinner and the error dialog follow that
 * view model's LiveData. Scrolling to the last row asks the view model for the next page, and each
 * loaded search passes its items to the adapter.
 */
package com.callavia.android.search.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentForYouSectionBinding
import com.callavia.android.search.adapter.SearchAdapter
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.utilities.AnalyticsCollector
import dagger.hilt.android.AndroidEntryPoint

/**
 * All the stories of one For You topic (from "show more"), loading the next page at the end of
 * the list.
 */
@AndroidEntryPoint(Fragment::class)
class FragmentForYouSection : Hilt_FragmentForYouSection(R.layout.fragment_for_you_section) {

    private val viewModel: ForYouViewModel by viewModels()
    /**
     * Created with the fragment, not with its view, so the same adapter is reused when the view is
     * recreated.
     */
    private val adapter = SearchAdapter("your_stories")

    companion object {
        private const val TOPIC = "topic"

        // Without these arguments, the topic read in onViewCreated is an empty string.
        fun newInstance(topic: String): Fragment = FragmentForYouSection().apply {
            arguments = Bundle().apply { putString(TOPIC, topic) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentForYouSectionBinding.bind(view)
        val topic = arguments?.getString(TOPIC).orEmpty()
        binding.clMain.setBackgroundColor(CustomizationConfig.feedBackgroundColor)
        binding.tvHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvHeader.text = ProfileConfig.getTopicLabel(requireContext(), topic)
        val layoutManager = LinearLayoutManager(requireContext())
        binding.rvSearchItems.layoutManager = layoutManager
        binding.rvSearchItems.adapter = adapter
        binding.rvSearchItems.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // This fires on every scroll event while the last row is visible, so loadMore can
                // be called many times in a row; with 10 rows, position 9 triggers it. An empty
                // list also qualifies, because -1 >= -1.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1) viewModel.loadMore()
            }
        })

        viewModel.isLoading.observe(viewLifecycleOwner) { binding.progressBar.isVisible = it }
        viewModel.errorMessage.observe(viewLifecycleOwner) {
            it?.let {
                DialogSimpleMessage.create(it, childFragmentManager)
                viewModel.consumeError()
            }
        }
        viewModel.search.observe(viewLifecycleOwner) { adapter.setItems(it.items) }

        // Only the first time: after the view is recreated, the view model already holds a search,
        // so the topic is not requested again and the observer above redelivers the last value.
        if (viewModel.search.value == null) viewModel.selectTopic(topic)
        // Sent on each view creation, not on each resume.
        AnalyticsCollector.sendScreenEvent("For You: $topic")
    }
}
