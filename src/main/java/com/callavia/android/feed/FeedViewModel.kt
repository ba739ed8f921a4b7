/*
 * Builds the feed screen's ordered list of Block items from the shared AppConfig and publishes it
 * through LiveData, turning load failures into a user-facing error message. Home data is read
 * straight from AppConfig. Section data and the main config are first fetched through
 * ConfigRepository on the IO dispatcher and passed to AppConfig.setConfiguration. Before anything
 * is published, addSpecialContent splices synthetic blocks into the list, and consumeError clears
 * a message once it has been shown.
 */
package com.callavia.android.feed

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.VolleyError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import com.callavia.android.R
import com.callavia.android.appsetup.ConfigRepository
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.ContextUtil
import com.callavia.android.utilities.network.getString
import com.callavia.bloxsdk.AccessControl
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class FeedViewModel @Inject constructor(
    private val configRepository: ConfigRepository,
    private val contextUtil: ContextUtil
) : ViewModel() {

    private val _blocks = MutableLiveData<List<Block>>()
    val blocks: LiveData<List<Block>> get() = _blocks
    /**
     * A null value means no pending error; consumeError posts null after the UI has shown a
     * message.
     */
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> get() = _errorMessage

    fun consumeError() {
        _errorMessage.postValue(null)
    }

    private fun processException(exception: Exception) {
        exception.printStackTrace()
        if (exception is VolleyError) {
            try {
                // If networkResponse is null, the body is not a JSON object, or the message lookup
                // throws, the catch below falls back to the exception's own message.
                val json = exception.networkResponse.data
                val jsonReply = JsonParser.parseString(json.decodeToString()).asJsonObject
                Log.e("Error", jsonReply.toString())
                FirebaseCrashlytics.getInstance().recordException(Exception(jsonReply.toString()))
                _errorMessage.postValue(jsonReply.getString("message"))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
                _errorMessage.postValue(
                    exception.message ?: contextUtil.getString(R.string.login_unexpected_error)
                )
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(exception)
            _errorMessage.postValue(
                exception.message ?: contextUtil.getString(R.string.login_unexpected_error)
            )
        }
    }

    fun loadHomeData() {
        // Passes the user ID, or the anonymous analytics ID when it is empty, with true for
        // logged-out users.
        AccessControl.getAudienceForUser(
            UserProfile.getUserId().ifEmpty { AnalyticsCollector.segmentAnonymousId },
            !UserProfile.isLoggedIn(),
            null
        )
        // toMutableList copies the list, so the insertions below do not alter AppConfig.assetFeed
        // itself.
        val homeItems = AppConfig.assetFeed.toMutableList()
        addSpecialContent(homeItems, true)
        _blocks.postValue(homeItems)
    }

    fun loadSectionData(url: String) {
        AccessControl.getAudienceForUser(
            UserProfile.getUserId().ifEmpty { AnalyticsCollector.segmentAnonymousId },
            !UserProfile.isLoggedIn(),
            null
        )
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val config = configRepository.getSectionFeed(url)
                AppConfig.setConfiguration(config)
                val sectionItems = AppConfig.assetFeed.toMutableList()
                addSpecialContent(sectionItems, false)
                _blocks.postValue(sectionItems)
            } catch (e: Exception) {
                processException(e)
            }
        }
    }

    fun updateMainConfig() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val customEndpoint = CustomizationConfig.customEndpoint
                val mainConfig = configRepository.getMainConfig(customEndpoint)
                AppConfig.setConfiguration(mainConfig)
                Prefs.setMainConfig(mainConfig)
                // This runs on the IO coroutine, which is why loadHomeData publishes with
                // postValue rather than setValue.
                loadHomeData()
            } catch (e: Exception) {
                processException(e)
            }
        }
    }

    /**
     * The order matters. The suggestion and banner positions are worked out first, and the header
     * blocks added later at index 0 shift them down.
     */
    private fun addSpecialContent(feedItems: MutableList<Block>, isHomeScreen: Boolean) {
        if (isHomeScreen
            && ProfileConfig.showYourStoriesMarketing()
            && feedItems.size > 3
        ) {
            var listCounter = 0
            // Iterating a snapshot lets items be inserted into feedItems during the loop. Indexes
            // refer to the snapshot, not to the growing list.
            for ((index, element) in feedItems.toList().withIndex()) {
                // Only blocks with a non-empty style are counted. With styles on indexes 0 to 2,
                // the counter reaches 3 and the suggestion is inserted at index 3, just after
                // them. The counter then stays at 3, so later iterations rely on the contains
                // check.
                if (listCounter == 3) {
                    val suggestBlock = Block()
                    suggestBlock.style = "your_stories_suggest"
                    suggestBlock.id = "your_stories_suggest"
                    if (!feedItems.contains(suggestBlock)) {
                        feedItems.add(index, suggestBlock)
                    }
                } else {
                    if (element.style.isNotEmpty()) listCounter++
                }
            }
        }

        if (AppConfig.bannerAdIntervalDisplay == "blocks") {
            val interval = AppConfig.bannerAdInterval
            // Insert a banner every `interval` blocks, skipping over the inserted banner itself
            var i = 0
            // With interval 2 and [a,b,c,d,e]: a banner is inserted at 2, giving [a,b,B,c,d,e],
            // and i becomes 5; one more at 5 gives [a,b,B,c,d,B,e]. i then becomes 8, which ends
            // the loop. Because the bound is size + 1, a banner can also land at the very end.
            while (i < feedItems.size + 1) {
                if (i > 0) {
                    val banner = Block()
                    banner.style = "banner"
                    banner.id = "banner"
                    feedItems.add(i, banner)
                    i++
                }
                i += interval
            }
        }

        val pinnedBlock = AppConfig.pinnedContent
        if (pinnedBlock != null) {
            // This sets style and id on the object held by AppConfig itself, not on a copy.
            pinnedBlock.style = "pinned_content"
            pinnedBlock.id = "pinned_content"
            if (!feedItems.contains(pinnedBlock)) {
                feedItems.add(0, pinnedBlock)
            }
        }

        if (isHomeScreen) {
            val liveVideoBlock = Block()
            liveVideoBlock.style = "live_video"
            liveVideoBlock.id = "live_video"
            if (!feedItems.contains(liveVideoBlock)) {
                feedItems.add(0, liveVideoBlock)
            }
        }

        // Inserted last at index 0, so the final top order is breaking news, then live video (home
        // only), then pinned content.
        val breakingNewsBlock = AppConfig.breakingNews
        if (breakingNewsBlock != null) {
            breakingNewsBlock.style = "alert_banner"
            breakingNewsBlock.id = "alert_banner"
            if (!feedItems.contains(breakingNewsBlock)) {
                feedItems.add(0, breakingNewsBlock)
            }
        }

    }

}
