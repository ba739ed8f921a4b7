package com.callavia.android.appsetup

import android.util.Log
import com.android.volley.Response
import com.google.gson.JsonParser
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.parseContinueWatchingMarkers
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@Suppress("PrivatePropertyName")
internal class RecentMarkersResponseListener(
    private val continuation: Continuation<List<Marker>>
) : Response.Listener<String> {

    /**
     * Expects a JSON object with a "results" array; a body that can't be read fails the suspended
     * call with the parse error.
     */
    override fun onResponse(response: String) {
        Log.d("recentMarkers", response)
        try {
            val markers = JsonParser.parseString(response)
                .asJsonObject
                .getJsonArray("results")
                .parseContinueWatchingMarkers()
            continuation.resume(markers)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }

    }

}
