package com.callavia.android.sections.fragments

import androidx.appcompat.widget.SearchView
import com.callavia.android.databinding.FragmentSectionsBinding
import com.callavia.android.mainactivity.MainViewModel

/**
 * The sections screen's search box: a submitted query opens the search screen with it, and the
 * box is cleared for the return.
 */
class SearchQueryListener(
    private val model: MainViewModel,
    private val binding: FragmentSectionsBinding
) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        model.openFragment("search", query.orEmpty())
        // Clearing with submit=false does not submit the empty query again.
        binding.searchView.setQuery("", false)
        binding.searchView.clearFocus()
        // Returning true tells SearchView the submit is handled.
        return true
    }

    /**
     * Returning false leaves typing to SearchView's default handling.
     */
    override fun onQueryTextChange(newText: String?): Boolean = false
}
