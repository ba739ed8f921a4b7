package com.callavia.android.mainactivity.repository

import com.android.volley.Response
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.utilities.network.getBoolean
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.parseNotificationTopics
import com.google.gson.JsonParser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The listeners the repositories share: each parses the body for its result type and resumes the
 * continuation with the result, or with the error when the body can't be read.
 */
object ResponseListener {

    /** `{"success": true}` */
    @JvmName("booleanResponseListener")
    fun responseListener(continuation: Continuation<Boolean>) = listener(continuation) {
        JsonParser.parseString(it).asJsonObject.getBoolean("success")
    }

    /** `{"topics": [NotificationTopic]}` */
    @JvmName("topicsResponseListener")
    fun responseListener(continuation: Continuation<List<NotificationTopic>>) = listener(continuation) {
        JsonParser.parseString(it).asJsonObject.getJsonArray("topics").parseNotificationTopics()
    }

    private fun <T> listener(continuation: Continuation<T>, parse: (String) -> T) =
        Response.Listener<String> { response ->
            val result = try {
                parse(response)
            } catch (e: Exception) {
                continuation.resumeWithException(e)
                return@Listener
            }
            continuation.resume(result)
        }
}
