package com.callavia.android.mainactivity.repository

import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.utilities.network.getBoolean
import com.callavia.android.utilities.network.getInt
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getString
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
        // The overloads differ only in the continuation's type argument, which erasure removes, so
        // each needs its own @JvmName. A body that isn't a JSON object fails here and resumes with
        // the error.
        JsonParser.parseString(it).asJsonObject.getBoolean("success")
    }

    /** `{"topics": [NotificationTopic]}` */
    @JvmName("topicsResponseListener")
    fun responseListener(continuation: Continuation<List<NotificationTopic>>) = parsingListener(continuation) {
        JsonParser.parseString(it).asJsonObject.getJsonArray("topics").parseNotificationTopics()
    }

    /** Any answer that isn't an error: the body isn't read. */
    @JvmName("unitResponseListener")
    fun responseListener(continuation: Continuation<Unit>) = parsingListener(continuation) { }

    /** The body is the text itself, e.g. an address "203.0.113.7". */
    @JvmName("textResponseListener")
    fun responseListener(continuation: Continuation<String>) = parsingListener(continuation) { it.trim() }

    /** `{"versions": [{"version": 3, "summary": "..."}]}` as (version, summary) pairs. */
    @JvmName("versionsResponseListener")
    fun responseListener(continuation: Continuation<List<Pair<Int, String>>>) = parsingListener(continuation) {
        // {"versions":[{"version":3,"summary":"x"}]} gives [(3, "x")]. An element that isn't an
        // object fails the whole parse.
        JsonParser.parseString(it).asJsonObject.getJsonArray("versions")
            .map { v -> v.asJsonObject.let { o -> Pair(o.getInt("version"), o.getString("summary")) } }
    }
}
