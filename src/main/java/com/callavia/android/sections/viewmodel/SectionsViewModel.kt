/*
 * Fetches section blocks from the config repository on an IO coroutine as soon as the view model
 * is created, and sets isLoading to true before the request and false after it. Observers watch
 * blocks and isLoading. getFilteredTopicsLists is separate and synchronous: it splits the
 * configured main section topics into favorited and unselected lists, reading Prefs and AppConfig
 * on every call.
 */
package com.callavia.android.sections.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.callavia.android.appsetup.ConfigRepository
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.sections.model.SectionTopic

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class SectionsViewModel @Inject constructor(
    val repository: ConfigRepository
) : ViewModel() {
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: MutableLiveData<Boolean> = _isLoading

    private val _blocks = MutableLiveData<List<Block>>()
    val blocks: LiveData<List<Block>> = _blocks

    init {
        loadSectionAssets()
    }

    fun getFilteredTopicsLists(): Pair<List<SectionTopic>, List<SectionTopic>> {
        val selectedList = ArrayList<SectionTopic>()
        val deselectedList = ArrayList<SectionTopic>()

        // The selected list follows the order of the saved favorites, not the config order, and
        // the contains check drops repeats. For example, favorites [B, A, B] give [B, A].
        for (topic in Prefs.getFavoriteTopics()) {
            for (sectionTopic in AppConfig.mainSectionTopics) {
                if (sectionTopic.title == topic && !selectedList.contains(sectionTopic)) {
                    selectedList.add(sectionTopic)
                }
            }
        }

        // The deselected list keeps config order and uses isTopicSelected rather than the
        // favorites list.
        for (sectionTopic in AppConfig.mainSectionTopics) {
            if (!Prefs.isTopicSelected(sectionTopic.title)) {
                deselectedList.add(sectionTopic)
            }
        }
        return Pair(selectedList, deselectedList)
    }

    private fun loadSectionAssets() {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this runs off the main thread.
            _isLoading.postValue(true)
            try {
                _blocks.postValue(repository.getSectionAssets(CustomizationConfig.customEndpoint))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This runs after a failure as well, because the catch swallows the exception. In that
            // case blocks keeps its previous value.
            _isLoading.postValue(false)
        }
    }
}
