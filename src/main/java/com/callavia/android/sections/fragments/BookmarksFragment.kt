/*
 * Shows bookmarks as a horizontal strip of bookmark lists above a vertical list of bookmarks, all
 * driven by BookmarkViewModel LiveData observed with the view lifecycle. Separate streams update
 * the progress bar, error dialogs, the lists strip and the bookmark list. The lists adapter
 * receives the view model as well as the data. On open, a logged-in user triggers syncBookmarks;
 * otherwise only getBookmarkLists is called.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentBookmarksBinding
import com.callavia.android.sections.adapter.BookmarkAdapter
import com.callavia.android.sections.adapter.BookmarkAssetTypeAdapter
import com.callavia.android.sections.viewmodel.BookmarkViewModel
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class BookmarksFragment : Hilt_BookmarksFragment(R.layout.fragment_bookmarks) {

    private lateinit var binding: FragmentBookmarksBinding
    /**
     * Scoped to this fragment, so it outlives view recreation while the fragment stays alive.
     */
    private val viewModel: BookmarkViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentBookmarksBinding.bind(view)

        binding.rvBookmarks.layoutManager = LinearLayoutManager(requireContext())
        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)

        binding.rvAssetTypes.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        viewModel.isLoading().observe(viewLifecycleOwner) { isLoading ->
            binding.progressBar.visibility = if(isLoading) View.VISIBLE else View.GONE
        }

        viewModel.getErrorMessage().observe(viewLifecycleOwner) {
            // A null value means no pending error. consumeError clears it so the same dialog is
            // not shown again when the view is recreated and starts observing anew.
            it?.let {
                DialogSimpleMessage.create(it, childFragmentManager)
                viewModel.consumeError()
            }
        }

        viewModel.lists.observe(viewLifecycleOwner) {
            // The empty label follows the number of bookmark lists, not the number of bookmarks.
            binding.tvEmptyList.visibility = if(it.isEmpty()) View.VISIBLE else View.GONE
            binding.rvAssetTypes.adapter = BookmarkAssetTypeAdapter(viewModel, it)
        }

        viewModel.bookmarks.observe(viewLifecycleOwner) {
            // Each emission builds a new adapter rather than updating the existing one.
            binding.rvBookmarks.adapter = BookmarkAdapter(it)
        }

        if (UserProfile.isLoggedIn()) viewModel.syncBookmarks()
        else viewModel.getBookmarkLists()

        AnalyticsCollector.sendScreenEvent("Saved")
    }
}
