package com.callavia.android.mainactivity

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.R
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.utilities.AnalyticsCollector
import com.segment.analytics.kotlin.core.compat.Builders
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The push topics screen: the user's subscriptions as the server knows them, and subscribing or
 * unsubscribing one topic. Every request ends by posting isLoading false, which redraws the list
 * from NotificationConfig, so a switch that failed goes back to the real state.
 */
@HiltViewModel
class NotificationViewModel @Inject constructor(
    private val notificationRepository: NotificationRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _showError = MutableLiveData<String?>()
    val showError: LiveData<String?> = _showError

    fun consumeError() { _showError.value = null }

    /**
     * With refresh, the subscriptions are read again from the server (a device without a
     * registered token has none); without it, the list is redrawn from what is known.
     */
    fun loadTopics(refresh: Boolean) = request(R.string.network_error) {
        // Without refresh the block does nothing, but request still posts isLoading false, which
        // redraws the list.
        if (refresh && Prefs.isFirebaseTokenRegistered()) {
            val subscribed = notificationRepository.getSubscribedTopics(Prefs.getFirebaseToken())
            // Cleared only after the fetch has returned, so a failed fetch keeps the known topics.
            NotificationConfig.clearSubscribedTopics()
            subscribed.forEach { NotificationConfig.addSubscribedTopic(it) }
        }
    }

    /** The device token is registered first when it never was. */
    fun subscribeToNotifications(topic: NotificationTopic) = request(R.string.not_registered_firebase_message) {
        // The token is stored in Prefs only after the server accepts it, so a refused registration
        // is tried again next time.
        if (!Prefs.isFirebaseTokenRegistered()) {
            val firebaseToken = notificationRepository.getFirebaseToken()
            if (!notificationRepository.registerFirebaseToken(firebaseToken)) {
                _showError.value = context.getString(R.string.not_registered_firebase_message)
                // Leaves without subscribing. isLoading false still follows from request's
                // finally.
                return@request
            }
            Prefs.setFirebaseToken(firebaseToken)
        }
        if (notificationRepository.subscribe(Prefs.getFirebaseToken(), topic.id)) {
            NotificationConfig.addSubscribedTopic(topic)
            sendEvent("Push Notification Subscribe", topic)
        } else {
            _showError.value = context.getString(R.string.network_error)
        }
    }

    fun unSubscribeFromNotifications(topic: NotificationTopic) = request(R.string.network_error) {
        // The topic is removed locally only when the server confirms the unsubscribe.
        if (notificationRepository.unsubscribe(Prefs.getFirebaseToken(), topic.id)) {
            NotificationConfig.removeSubscribedTopic(topic)
            sendEvent("Push Notification Unsubscribe", topic)
        } else {
            _showError.value = context.getString(R.string.network_error)
        }
    }

    private fun sendEvent(name: String, topic: NotificationTopic) {
        val properties = Builders.buildJsonObject {
            it.put("name", "Settings").put("medium", "none").put("source", "direct").put("content", topic.label)
        }
        AnalyticsCollector.sendSegmentEvent(name, properties)
    }

    private fun request(errorMessage: Int, block: suspend () -> Unit) {
        // Set before launching, so the loading state shows at once.
        _isLoading.value = true
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                e.printStackTrace()
                // The given message covers thrown errors only. A false answer sets its own message
                // inside block.
                _showError.value = context.getString(errorMessage)
            } finally {
                // In finally, so every path ends loading, including an early return from block and
                // an exception.
                _isLoading.value = false
            }
        }
    }
}
