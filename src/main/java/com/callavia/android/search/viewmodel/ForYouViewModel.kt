package com.callavia.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.callavia.android.base.RECOMMENDED
import com.callavia.android.db.Prefs
import com.callavia.android.search.SearchRepository
import com.callavia.android.search.model.Search
import com.callavia.android.search.model.SearchItem
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The For You feed: the stories of the selected topic ("recommended" = all the reader's for-you
 * sections), and the daily top stories, kept in Prefs for a day.
 */
@HiltViewModel
class ForYouViewModel @Inject constructor(
    private val repository: SearchRepository
) : ViewModel() {

    companion object {
        private const val PAGE = 10
        private const val DAILY_TOP = 5
    }

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean>
        get() = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?>
        get() = _errorMessage

    private val _search = MutableLiveData<Search>()
    val search: LiveData<Search>
        get() = _search

    var selectedTopic = RECOMMENDED
        private set

    fun consumeError() {
        _errorMessage.postValue(null)
    }

    fun selectTopic(topic: String) {
        selectedTopic = topic
        loadItems()
    }

    /** First page of the selected topic; a topic no longer among the reader's sections falls back to "recommended". */
    fun loadItems() {
        // A topic the reader removed from the for-you sections would otherwise keep loading a feed
        // they no longer follow.
        if (selectedTopic != RECOMMENDED && !Prefs.isForYouTopicSelected(selectedTopic)) selectedTopic = RECOMMENDED
        load(0)
    }

    /** Appends the next page of the selected topic while there is more. */
    fun loadMore() {
        val current = _search.value ?: return
        // No second request while one is running, and none once all of the total is loaded. For
        // example, a total of 23 loads at offsets 0, 10 and 20, then stops.
        if (_isLoading.value != true && current.items.size < current.total) load(current.items.size)
    }

    private fun load(offset: Int) {
        // The topic is captured before the launch. A page that finishes after selectTopic is still
        // tagged with the topic it was loaded for.
        val topic = selectedTopic
        // This is read on the main thread before the launch. Offset 0 starts over; any other
        // offset appends the new page to what is shown.
        val loaded = if (offset == 0) emptyList() else _search.value?.items.orEmpty()
        _isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // This runs before the page. If the refresh fails, the page is skipped and the
                // error is shown.
                if (Prefs.shouldUpdateDailyTopItems()) {
                    val top = repository.getForYouItem(RECOMMENDED, 0, DAILY_TOP).items
                    Prefs.setDailyTopItems(top.map { Gson().toJson(it) }.toSet())
                    Prefs.setDailyTopLastUpdate(System.currentTimeMillis())
                }
                val result = repository.getForYouItem(topic, offset, PAGE)
                _search.postValue(Search(result.total, loaded + result.items, result.limit).also { it.topic = topic })
            } catch (e: Exception) {
                _errorMessage.postValue(e.message ?: "Error")
            }
            // This runs after both a success and a caught failure, so the loading flag always
            // clears.
            _isLoading.postValue(false)
        }
    }

    /** The stored daily top stories, newest first. */
    fun getDailyTopItems(): List<SearchItem> =
        Prefs.getDailyTopItems().map { Gson().fromJson(it, SearchItem::class.java) }.sortedByDescending { it.date }
}
