/*
 * Runs a search screen with a query box, voice input, an optional row of asset-type filters, a
 * paged result list and a result count, all backed by SearchViewModel. Query text reaches
 * viewModel.query from the fragment arguments, from voice recognition and from asset-type taps.
 * The query observer then either runs an empty search or submits the text through the SearchView,
 * whose submit listener clears the list and calls performSearch with true. Scrolling to the end
 * calls performSearch with false. Results from viewModel.search refill the adapter and the count
 * line, while isLoading and errorMessage drive the progress bar and an error dialog.
 */
package com.callavia.android.search.ui

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.icu.text.DecimalFormat
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentSearchBinding
import com.callavia.android.search.adapter.AssetTypeAdapter
import com.callavia.android.search.adapter.SearchAdapter
import com.callavia.android.search.viewmodel.SearchViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class SearchFragment : Hilt_SearchFragment(R.layout.fragment_search) {

    private lateinit var binding: FragmentSearchBinding

    private val viewModel: SearchViewModel by viewModels()

    /**
     * Held as a field, so one adapter instance is reused whenever the view is recreated. The local
     * binding in onViewCreated attaches it to rvSearchItems.
     */
    private val adapter = SearchAdapter("search")

    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the fragment is started. Result codes not listed here, such as a cancel, do nothing.
     */
    private val requestVoiceLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        when (result.resultCode) {
            RESULT_OK -> {
                result.data?.let {
                    val matches = it.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    if (!matches.isNullOrEmpty()) {
                        // Only the first recognised phrase is used. Posting it to query makes the
                        // query observer put the text in the SearchView and submit it.
                        viewModel.query.postValue(matches[0])
                    }
                }
            }

            RecognizerIntent.RESULT_SERVER_ERROR ->
                Toast
                    .makeText(
                        context,
                        getString(R.string.server_error),
                        LENGTH_SHORT
                    ).show()

            RecognizerIntent.RESULT_NO_MATCH ->
                Toast
                    .makeText(
                        context,
                        getString(R.string.no_match),
                        LENGTH_SHORT
                    ).show()

            RecognizerIntent.RESULT_NETWORK_ERROR ->
                Toast
                    .makeText(
                        context,
                        getString(R.string.network_error),
                        LENGTH_SHORT
                    ).show()
        }
    }

    companion object {

        private const val QUERY = "query"

        fun newInstance(query: String): SearchFragment =
            SearchFragment().apply {
                arguments = Bundle().apply {
                    // The literal "Search" counts as no query, so the key is left out.
                    // onViewCreated then posts "" and an unfiltered search runs. For example,
                    // newInstance("Search") yields an empty bundle.
                    if (query != "Search") {
                        putString(QUERY, query)
                    }
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Init views
        val binding = FragmentSearchBinding.bind(view).also {
            // The local val shadows the field, and the listeners and observers below capture this
            // local.
            this.binding = it
        }

        // Colors and themes
        binding.apply {
            clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
            ivSpeak.setColorFilter(CustomizationConfig.sectionTextColor)
            ivFilters.setColorFilter(CustomizationConfig.sectionTextColor)

            tvCount.setTextColor(AppConfig.defaultAccentColor)
        }

        // Speech to text
        binding.ivSpeak.setOnClickListener {
            startVoiceRecognitionActivity()
        }

        // List
        val linearLayoutManager = LinearLayoutManager(context)

        binding.rvSearchItems.apply {
            layoutManager = linearLayoutManager
            adapter = this@SearchFragment.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Load the next page once the end of the list is reached
                    if (viewModel.isLoading.value != true &&
                        linearLayoutManager.findLastVisibleItemPosition() >= linearLayoutManager.itemCount - 1
                    ) {
                        // Uses whatever text is currently in the SearchView, and passes false so
                        // the call is not a fresh submit.
                        viewModel.performSearch(binding.searchView.query.toString(), false)
                    }
                }
            })
        }

        // Search
        binding.searchView.apply {
            setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        hideKeyboard(requireActivity())

                        // Clears the count and the old results before the new request, so stale
                        // data is not shown while it loads.
                        binding.tvCount.text = ""
                        adapter.setItems(emptyList())
                        viewModel.performSearch(query.orEmpty(), true)
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Returning false leaves typing to SearchView's default handling; no
                        // search runs per keystroke.
                        return false
                    }
                }
            )
        }

        // Recover state
        viewModel.query.postValue(arguments?.getString(QUERY) ?: "")

        //region Filters dialog
        binding.ivFilters.setOnClickListener {
            // Passes the current query text so the dialog knows which search its filters apply to.
            DialogSearchFilters.show(this.childFragmentManager, binding.searchView.query.toString())
        }
        //endregion

        //region Type of search filters
        // We want to hide the filter by asset type if the customization config is set
        // to articles_only, images_only or videos_only.
        val filteredByAssetTypes = !listOf(
            "articles_only",
            "images_only",
            "videos_only",
        ).contains(CustomizationConfig.searchAssetTypes)

        // The type row is hidden when the config limits search to a single asset type.
        if (filteredByAssetTypes) {
            binding.rvAssetTypes.run {
                layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

                val assetTypes = mutableListOf(
                    getString(R.string.all) to "",
                    getString(R.string.articles) to "article",
                    getString(R.string.videos) to "video",
                    getString(R.string.collections) to "collection"
                )
                // Any value other than "standard" that reaches here adds audio and images.
                // "standard" shows four entries: all, articles, videos and collections.
                if (CustomizationConfig.searchAssetTypes != "standard") {
                    assetTypes.add(getString(R.string.audio) to "audio")
                    assetTypes.add(getString(R.string.images) to "image")
                }

                // Preselects "article" in the view model before the adapter is built, even though
                // the list begins with the "all" entry.
                viewModel.setTypeSelected("article")
                adapter = AssetTypeAdapter(viewModel, assetTypes) {
                    // Re-posting the current text makes the query observer resubmit it, so the
                    // search reruns with the newly chosen type.
                    viewModel.query.postValue(binding.searchView.query.toString())
                }
            }
        } else {
            binding.rvAssetTypes.visibility = View.GONE
        }

        //endregion

        // Progress bar
        viewModel.isLoading.observe(viewLifecycleOwner) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Errors
        viewModel.errorMessage.observe(viewLifecycleOwner) {
            it?.let { errorMessage ->
                DialogSimpleMessage.create(errorMessage, childFragmentManager)
                // Clears the error once the dialog is created. Because LiveData replays its last
                // value to new observers, this stops the same message from reappearing when the
                // view is recreated.
                viewModel.consumeError()
            }
        }

        // Observe
        viewModel.query.observe(viewLifecycleOwner) {
            // An empty query goes straight to the view model. Non-empty text goes through setQuery
            // with submit set to true, which fires onQueryTextSubmit and takes the same clearing
            // path as a typed search.
            if (it.isEmpty()) {
                viewModel.performSearch("", true)
            } else {
                binding.searchView.setQuery(it, true)
            }
        }

        viewModel.search.observe(viewLifecycleOwner) {
            // "#,###" adds grouping, so a total of 1234 renders as "1,234" inside the
            // results-found string.
            adapter.setItems(it.items.toList())

            // Count
            var count = String.format(getString(R.string.d_results_found), DecimalFormat("#,###").format(it.total))

            // The shown count is appended only when the page has items, so a search with no
            // results shows just the total.
            if (it.items.isNotEmpty()) {
                count += String.format(getString(R.string.d_shown), it.items.size)
            }

            binding.tvCount.apply {
                visibility = View.VISIBLE
                text = count
            }
        }

        // Analytics
        AnalyticsCollector.sendSegmentScreenEvent("Search")
        AnalyticsCollector.sendScreenEvent("Search")
    }

    private fun startVoiceRecognitionActivity() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

        try {
            // Throws ActivityNotFoundException when no app can handle speech recognition; that
            // case is reported with a toast instead.
            requestVoiceLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                getString(R.string.speech_not_supported),
                LENGTH_SHORT
            ).show()
        }
    }

    override fun onPause() {
        // Hides the keyboard before the fragment pauses, so it does not stay open over the next
        // screen.
        hideKeyboard(requireActivity())
        super.onPause()
    }
}
