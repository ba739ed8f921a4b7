/*
 * Edits the user's favorite section topics, keeping three lists built from the saved favorites in
 * Prefs and AppConfig.mainSectionTopics. The selected list holds saved topics that exist in the
 * config, in saved order and without repeats. The available list holds config topics that Prefs
 * does not report as selected. The hidden list holds saved topics in neither. Each edit rewrites
 * Prefs and sets updateAdapters to true. The UI should call adaptersUpdated afterwards to reset
 * the flag.
 */
package com.callavia.android.sections.viewmodel

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.AnalyticsCollector

import javax.inject.Inject

class FavoritesViewModel @Inject constructor() : ViewModel() {

    val selectedTopics = mutableListOf<String>()
    private val _availableTopics = mutableListOf<String>()
    /**
     * Kept only so that saving the selected list does not drop these saved topics.
     */
    private val hiddenTopics = mutableListOf<String>()

    private val _updateAdapters = MutableLiveData(false)
    val updateAdapters: LiveData<Boolean>
        get() = _updateAdapters

    val availableTopics: List<String>
        get() = _availableTopics

    init {
        // add saved topics to selected
        for (topic in Prefs.getFavoriteTopics()) {
            for (sectionTopic in AppConfig.mainSectionTopics) {
                if (sectionTopic.title == topic && !selectedTopics.contains(sectionTopic.title)) {
                    selectedTopics.add(sectionTopic.title)
                }
            }
        }

        // add not selected topics from AppConfig to available
        for (sectionTopic in AppConfig.mainSectionTopics) {
            if (!Prefs.isTopicSelected(sectionTopic.title)) {
                _availableTopics.add(sectionTopic.title)
            }
        }

        // keep track of saved topics that are neither selected nor available
        for (topic in Prefs.getFavoriteTopics()) {
            if (!selectedTopics.contains(topic) && !_availableTopics.contains(topic)) {
                hiddenTopics.add(topic)
            }
        }
    }

    fun adaptersUpdated() {
        _updateAdapters.postValue(false)
    }

    /**
     * Saves the selected topics followed by the hidden ones. For example, selected [A, B] and
     * hidden [X] save as [A, B, X].
     */
    private fun updateSavedTopics() {
        val newTopics = mutableListOf<String>().apply {
            addAll(selectedTopics)
            addAll(hiddenTopics)
        }
        Prefs.saveFavoriteTopics(newTopics)
        _updateAdapters.postValue(true)
    }

    /**
     * For example, [A, B, C] with 0 to 2 becomes [B, C] and then [B, C, A]. newPosition must be
     * between 0 and size - 1, or add throws.
     */
    fun moveTopic(oldPosition: Int, newPosition: Int) {
        val movedItem = selectedTopics[oldPosition]
        selectedTopics.remove(movedItem)
        selectedTopics.add(newPosition, movedItem)
        updateSavedTopics()
    }

    fun selectTopic(topic: String) {
        selectedTopics.add(topic)
        updateSavedTopics()
        // The topic is taken out of available only after the save. The save reads just the
        // selected and hidden lists.
        _availableTopics.remove(topic)

        val bundle = Bundle()
        bundle.putString("section_name", topic)
        AnalyticsCollector.sendFirebaseEvent("slider_add_section", bundle)
    }

    fun removeTopic(topic: String) {
        selectedTopics.remove(topic)
        updateSavedTopics()

        // Rebuilt from the config instead of appending the removed topic, so available stays in
        // AppConfig order.
        _availableTopics.clear()
        for (sectionTopic in AppConfig.mainSectionTopics) {
            if (!Prefs.isTopicSelected(sectionTopic.title)) {
                _availableTopics.add(sectionTopic.title)
            }
        }
        val bundle = Bundle()
        bundle.putString("section_name", topic)
        AnalyticsCollector.sendFirebaseEvent("slider_remove_section", bundle)
    }

}
