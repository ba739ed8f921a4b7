/*
 * Talks to the notification web service to register and refresh a push token and to list, add and
 * remove its topics, and also fetches the device's Firebase Messaging token. Each web call
 * suspends through suspendCoroutine. It builds a GET address from baseUrl with an action query
 * parameter that names the operation plus a fixed profile parameter. It then queues a
 * VolleyGetRequest that is given the continuation and its listener. Only getFirebaseToken uses no
 * Volley request; it waits on the Firebase token task instead.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.google.firebase.messaging.FirebaseMessaging
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * This class implements the push notification token and topic requests.
 *
 * @param requestQueue Volley RequestQueue.
 */

class NotificationRepositoryImpl @Inject constructor (
    private val requestQueue: RequestQueue
) : NotificationRepository {

    /**
     * Every action shares this one endpoint and differs only in its query parameters.
     */
    private val baseUrl = "https://newsstation.example/tncms/webservice/v1/app/notification"

    override suspend fun registerFirebaseToken(token: String): Boolean {
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            // appendQueryParameter encodes each value, so a token containing ':' or other reserved
            // characters is sent intact.
            val url = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "register")
                .appendQueryParameter("token", token)
                .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
                .build()
            val request = VolleyGetRequest(url, continuation, responseListener)
            requestQueue.add(request)
        }
    }

    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean {
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            // Sends both the old and the new token in a single request under the token_refresh
            // action.
            val url = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "token_refresh")
                .appendQueryParameter("old_token", oldToken)
                .appendQueryParameter("new_token", newToken)
                .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
                .build()
            val request = VolleyGetRequest(url, continuation, responseListener)
            requestQueue.add(request)
        }
    }

    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> {
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            val url = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "topics")
                .appendQueryParameter("token", token)
                .appendQueryParameter("timestamp", System.currentTimeMillis().toString())
                .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
                .build()
            val request = VolleyGetRequest(url, continuation, responseListener)
            requestQueue.add(request)
        }
    }

    override suspend fun subscribe(token: String, topicId: String): Boolean {
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            // Sends both the topic id and the token. unsubscribe below builds the same address
            // with only the action changed.
            val url = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "subscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
                .build()
            val request = VolleyGetRequest(url, continuation, responseListener)
            requestQueue.add(request)
        }
    }

    override suspend fun unsubscribe(token: String, topicId: String): Boolean {
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            val url = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "unsubscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
                .build()
            val request = VolleyGetRequest(url, continuation, responseListener)
            requestQueue.add(request)
        }
    }

    override suspend fun getFirebaseToken(): String {
        // On success the coroutine resumes with the token. On failure it resumes with the task's
        // exception, or with a generic Exception carrying the message Unknown Firebase Error when
        // the task has none.
        return suspendCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) continuation.resume(task.result)
                else continuation.resumeWithException(task.exception ?: Exception("Unknown Firebase Error"))
            }
        }
    }
}
