package com.callavia.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.search.SearchRepository
import com.callavia.android.search.model.Search
import com.callavia.android.search.model.SearchItem
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The search screen's state: the query, the filters the filter sheet edits (sort, order, dates)
 * and the type chip, and the results of every page loaded so far.
 */
@HiltViewModel
class SearchViewModel @Inject constructor(
    private val repository: SearchRepository
) : ViewModel() {

    enum class SortBy {
        RELEVANCE,
        TITLE,
        START_TIME
    }

    enum class Order {
        ASC,
        DESC
    }

    val query = MutableLiveData<String>()

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean>
        get() = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?>
        get() = _errorMessage

    private val _search = MutableLiveData<Search>()
    val search: LiveData<Search>
        get() = _search

    // "MM/dd/yyyy" or "" for no bound
    var dateFrom = CustomizationConfig.defaultSearchDateFrom
    var dateTo = ""
    var sortBy = CustomizationConfig.defaultSearchSortBy
    var order = Order.DESC

    // The type chip's asset type; "" searches every type
    private var type = ""
    val typeSelected: String
        get() = type

    fun setTypeSelected(type: String) {
        this.type = type
    }

    fun consumeError() {
        _errorMessage.postValue(null)
    }

    /**
     * reset starts over at the first page; otherwise the next page is appended, until all of the
     * total is loaded.
     */
    fun performSearch(query: String, reset: Boolean) {
        val loaded = if (reset) emptyList() else _search.value?.items.orEmpty()
        // This is the total of the previous results, or 0 before any search.
        val total = _search.value?.total ?: 0
        // A non-reset call with nothing loaded sees total 0 and sends nothing, so the first search
        // must reset. With 20 of 23 loaded, the next offset is 20, and then it stops.
        if (!reset && loaded.size >= total) return
        _isLoading.value = true
        // "o" is the offset, the count of items already loaded. Sort and order go as lowercased
        // enum names, so Order.DESC is sent as "desc".
        val params = mutableMapOf(
            "q" to query,
            "o" to loaded.size.toString(),
            "s" to sortBy.name.lowercase(),
            "sd" to order.name.lowercase()
        )
        // A single-type setting searches that type only; otherwise the chip's type ("" for all)
        val type = when (CustomizationConfig.searchAssetTypes) {
            "articles_only" -> "article"
            "images_only" -> "image"
            "videos_only" -> "video"
            else -> typeSelected
        }
        // Empty values are left out of the request rather than sent blank.
        if (type.isNotEmpty()) params["t"] = type
        if (dateFrom.isNotEmpty()) params["d1"] = dateFrom
        if (dateTo.isNotEmpty()) params["d2"] = dateTo
        if (CustomizationConfig.searchExcludeFlags.isNotEmpty()) params["nfl"] = CustomizationConfig.searchExcludeFlags
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repository.searchItems(params)
                _search.postValue(Search(result.total, loaded + result.items, result.limit))
            } catch (e: Exception) {
                _errorMessage.postValue(e.message ?: "Error")
            }
            // This runs after both a success and a caught failure.
            _isLoading.postValue(false)
        }
    }
}
