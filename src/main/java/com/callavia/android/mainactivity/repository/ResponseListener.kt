package com.callavia.android.mainactivity.repository

import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.utilities.network.getBoolean
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.parseNotificationTopics
import com.callavia.android.utilities.network.parsingListener
import com.google.gson.JsonParser
import kotlin.coroutines.Continuation

/**
 * The listeners the repositories share: each parses the body for its result type and resumes the
 * continuation with the result, or with the error when the body can't be read.
 */
object ResponseListener {

    /** `{"success": true}` */
    @JvmName("booleanResponseListener")
    fun responseListener(continuation: Continuation<Boolean>) = parsingListener(continuation) {
        JsonParser.parseString(it).asJsonObject.getBoolean("success")
    }

    /** `{"topics": [NotificationTopic]}` */
    @JvmName("topicsResponseListener")
    fun responseListener(continuation: Continuation<List<NotificationTopic>>) = parsingListener(continuation) {
        JsonParser.parseString(it).asJsonObject.getJsonArray("topics").parseNotificationTopics()
    }
}
