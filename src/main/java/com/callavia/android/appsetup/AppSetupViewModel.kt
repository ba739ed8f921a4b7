/*
 * Runs the startup loading on IO threads in viewModelScope: a profile request that leads into the
 * main configuration and its follow-up feeds, plus optional notification-topic and bookmark
 * syncing. Every request raises the shared requestCount before it launches and lowers it when
 * done, and dataLoaded is posted once the count reaches zero. Profile and main-config failures
 * post showErrorDialog and leave their request counted, so dataLoaded is not posted. Failures of
 * the optional loads are logged and counted as finished. Callers observe the LiveData fields and
 * start everything with loadData.
 */
package com.callavia.android.appsetup

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.VolleyError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.base.CONTINUE_WATCHING
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.db.model.Bookmark
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.user.UserProfile
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class AppSetupViewModel @Inject constructor(
    private val configRepository: ConfigRepository,
    private val notificationRepository: NotificationRepository,
    private val bookmarkRepository: BookmarkRepository
): ViewModel() {
    /**
     * Number of requests still in flight; each launch adds one before it starts, and dataLoaded is
     * posted only when the count drops back to zero. The requests run on IO threads at the same
     * time, so the count is atomic.
     */
    private val requestCount = AtomicInteger()
    /**
     * Set only by requestFinished, and only ever to true.
     */
    private val _dataLoaded: MutableLiveData<Boolean> = MutableLiveData()
    val dataLoaded: LiveData<Boolean> get() = _dataLoaded

    /**
     * Posted once the main configuration is stored, which can be before its follow-up feeds
     * finish.
     */
    private val _configLoaded: MutableLiveData<Boolean> = MutableLiveData()
    val configLoaded: LiveData<Boolean> get() = _configLoaded

    private val _showErrorDialog: MutableLiveData<Boolean> = MutableLiveData()
    val showErrorDialog: LiveData<Boolean> get() = _showErrorDialog

    /**
     * Posted true when the profile demands an update; updateDialogShown puts it back to false, so
     * an observer that attaches later does not receive true again.
     */
    private val _showUpdateDialog: MutableLiveData<Boolean> = MutableLiveData()
    val showUpdateDialog: LiveData<Boolean> get() =  _showUpdateDialog

    fun updateDialogShown() {
        _showUpdateDialog.postValue(false)
    }

    /**
     * decrementAndGet returns the new value, so only one caller sees zero. With three requests in
     * flight the values go 2, 1, 0, and only the last posts.
     */
    private fun requestFinished() {
        if (requestCount.decrementAndGet() == 0){
            _dataLoaded.postValue(true)
        }
    }

    /**
     * For a VolleyError it records the response body, parsed as a JSON object. If that fails, for
     * example with no networkResponse or a body that is not JSON, the original exception is
     * recorded instead.
     */
    private fun processException(e: Exception, showError: Boolean) {
        e.printStackTrace()
        if (e is VolleyError) {
            try {
                val data = e.networkResponse.data
                val text = data.decodeToString()
                val json = JsonParser.parseString(text).asJsonObject
                Log.e("Error", json.toString())
                FirebaseCrashlytics.getInstance().recordException(Exception(json.toString()))
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // With showError the request is never marked finished, so dataLoaded stays unposted behind
        // the dialog. Without it, the failed request counts as done.
        if (showError) {
            _showErrorDialog.postValue(true)
        } else {
            requestFinished()
        }
    }

    fun loadData() {
        // Clears counts left over from an earlier call before new requests add to it.
        requestCount.set(0)

        getProfile()
        // Topics load only when a Firebase token is registered, and bookmarks only for a logged-in
        // user.
        if (Prefs.isFirebaseTokenRegistered()) {
            getSubscribedTopics()
        }
        if (UserProfile.isLoggedIn()) {
            syncBookmarks()
        }
    }

    private fun getProfile() {
        requestCount.incrementAndGet()
        viewModelScope.launch (Dispatchers.IO) {
            try {
                // Clears the old profile before fetching, so a failed fetch leaves no stale
                // profile in place.
                ProfileConfig.clearData()
                val response = configRepository.getProfile(Prefs.selectedAppManVersion)
                Prefs.setProfileConfig(response)
                // The selected version is used for one request, then reset once the response is
                // stored.
                Prefs.selectedAppManVersion = 0
                // In the update branch the configuration is not loaded and this request is never
                // finished, so dataLoaded is not posted.
                if (ProfileConfig.isUpdateRequired() && ProfileConfig.getUpgradeRequiredPrompt() != null) {
                    _showUpdateDialog.postValue(true)
                } else {
                    // loadConfiguration adds its own count before this request finishes, so the
                    // counter cannot hit zero in between. For example, the count goes from 1 to 2,
                    // then back to 1.
                    loadConfiguration()
                    requestFinished()
                }

            } catch (e: Exception) {
                processException(e, true)
            }
        }
    }

    private fun loadConfiguration() {
        requestCount.incrementAndGet()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val customEndpoint = CustomizationConfig.customEndpoint
                val response = configRepository.getMainConfig(customEndpoint)
                // Stored in AppConfig first, because the two follow-up loads read assetFeed and
                // alertBanner from it.
                AppConfig.setConfiguration(response)
                Prefs.setMainConfig(response)
                _configLoaded.postValue(true)

                // Both follow-ups increment the counter synchronously, before this request's
                // requestFinished runs.
                loadContinueWatchingIfNeeded()
                loadLiveVideoScheduleIfNeeded()

                // When a splash ad is set, finishing is held back by 5000 ms. delay suspends the
                // coroutine without blocking the IO thread.
                if (AppConfig.splashAd.isNotEmpty()) {
                    delay(5000)
                    requestFinished()
                } else {
                    requestFinished()
                }
            } catch (e: Exception) {
                processException(e, true)
            }
        }
    }

    private fun loadContinueWatchingIfNeeded() {
        if (!UserProfile.isLoggedIn()) {
            return
        }
        // singleOrNull yields null for zero matches and also for more than one, so markers are
        // fetched only when exactly one block has this style.
        val continueWatchingBlock = AppConfig.assetFeed.singleOrNull {
            it.style == CONTINUE_WATCHING
        }
        if (continueWatchingBlock != null) {
            requestCount.incrementAndGet()
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val token = UserProfile.getAuthToken()
                    val markers = configRepository.getRecentMarkers(token)
                    AppConfig.setContinueWatching(markers)
                    requestFinished()
                } catch (e: Exception) {
                    // A failure here is logged and counted as finished, with no error dialog.
                    processException(e, false)
                }
            }
        }
    }

    private fun loadLiveVideoScheduleIfNeeded() {
        val alertBanner = AppConfig.alertBanner
        // An empty feed means there is no schedule to fetch, and nothing is counted.
        if (alertBanner.feed.isEmpty()) {
            return
        }

        requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = configRepository.getLiveVideoSchedule(alertBanner.feed)
                // The list is cleared only after the fetch succeeds, so a failure keeps the
                // previous schedule.
                alertBanner.scheduleList.clear()
                alertBanner.scheduleList.addAll(response)
                requestFinished()
            } catch (e: Exception) {
                processException(e, false)
            }
        }
    }

    private fun getSubscribedTopics() {
        requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val firebaseToken: String = notificationRepository.getFirebaseToken()

                // The token is swapped only when one is already stored and it differs from the
                // current one. The server is told the old and new values before the new one is
                // saved. All lookups below use the stored token.
                if (Prefs.getFirebaseToken().isNotEmpty()) {
                    if (Prefs.getFirebaseToken() != firebaseToken) {
                        notificationRepository.updateFirebaseToken(Prefs.getFirebaseToken(), firebaseToken)
                        Prefs.setFirebaseToken(firebaseToken)
                    }
                }

                val subscribedTopics: List<NotificationTopic> = notificationRepository.getSubscribedTopics(Prefs.getFirebaseToken())
                val notificationTopics = NotificationConfig.getNotificationTopics()
                // Every topic the server returns is recorded locally. A topic whose id matches an
                // available topic, ignoring case, has its pending unsubscribe time reset to 0.
                for (subscribedTopic in subscribedTopics) {
                    var isAvailableTopic = false
                    NotificationConfig.addSubscribedTopic(subscribedTopic)
                    for (notificationTopic in notificationTopics) {
                        if (subscribedTopic.id.equals(notificationTopic.id, true)) {
                            isAvailableTopic = true
                            Prefs.saveUnsubscribeTopicTime(subscribedTopic.id, 0)
                            break
                        }
                    }
                    if (isAvailableTopic) {
                        continue
                    }

                    // The first time a topic is found to be unknown, the current time is stored
                    // and the topic is skipped. Later runs unsubscribe once 86400000 ms have
                    // passed. First seen at T, a run at T+10h skips it and a run at T+25h
                    // unsubscribes.
                    var unsubscribeTime: Long = Prefs.getUnsubscribeTopicTime(subscribedTopic.id)
                    if (unsubscribeTime <= 0) {
                        unsubscribeTime = System.currentTimeMillis()
                        Prefs.saveUnsubscribeTopicTime(subscribedTopic.id, unsubscribeTime)
                        continue
                    } else if (System.currentTimeMillis() - unsubscribeTime < 86400000L) {
                        // unknown topics are only unsubscribed once a day has passed
                        continue
                    }

                    // Errors here are only printed, so one failed topic does not stop the loop or
                    // fail the request.
                    try {
                        notificationRepository.unsubscribe(Prefs.getFirebaseToken(), subscribedTopic.id)
                        try {
                            Prefs.saveUnsubscribeTopicTime(subscribedTopic.id, 0)
                            NotificationConfig.removeSubscribedTopic(subscribedTopic)
                        }
                        catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                requestFinished()
            } catch (e: Exception) {
                processException(e, false)
            }
        }
    }

    private fun syncBookmarks() {
        requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Local bookmarks that are not yet synced are pushed to the server before the
                // server lists are read.
                val unsyncedBookmarks = DbUtil.getUnsyncedBookmarks()
                for (bookmark in unsyncedBookmarks) {
                    bookmarkRepository.saveBookmark(bookmark, UserProfile.getAuthToken())
                }

                // assetList collects the assets of every list, and the inner loop walks everything
                // gathered so far. Unknown ids are saved and known ones updated.
                val assetList = mutableListOf<Bookmark>()
                val bookmarkLists = bookmarkRepository.getBookmarkLists(UserProfile.getAuthToken())
                for (list in bookmarkLists) {
                    assetList.addAll(bookmarkRepository.getBookmarkAssets(list, UserProfile.getAuthToken()))

                    for (bookmark in assetList) {
                        if (!DbUtil.isBookmarked(bookmark.id)) {
                            DbUtil.saveBookmark(bookmark, false)
                        } else {
                            DbUtil.updateBookmark(bookmark)
                        }
                    }
                }
                // Every remaining local bookmark is marked synced. Any that is missing from the
                // fetched assets is deleted.
                val localBookmarks = DbUtil.getBookmarks()
                for (bookmark in localBookmarks) {
                    if (!bookmark.synced) {
                        DbUtil.setBookmarkSynced(bookmark)
                    }
                    // contains relies on Bookmark equality; local bookmarks not found in the
                    // fetched assets of every list are deleted.
                    if (!assetList.contains(bookmark)) {
                        DbUtil.deleteBookmark(bookmark, false)
                    }
                }

                requestFinished()
            } catch (e: Exception) {
                // Any failure in this sync is logged and counted as finished, without a dialog.
                processException(e, false)
            }
        }
    }


}
