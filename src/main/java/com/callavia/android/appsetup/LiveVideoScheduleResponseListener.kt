/*
 * Parses a live-video schedule that arrives as XML. The body is converted to JSON text, reparsed
 * with Gson, and walked from channel through schedule to its instance array. That array becomes
 * the LiveSchedule list returned to the suspended getLiveVideoSchedule call.
 */
package com.callavia.android.appsetup

import android.util.Log
import com.android.volley.Response
import com.google.gson.JsonParser
import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.parseLiveSchedule
import fr.arnaudguyon.xmltojsonlib.XmlToJson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@Suppress("PrivatePropertyName")
internal class LiveVideoScheduleResponseListener(
    private val continuation: Continuation<List<LiveSchedule>>
) : Response.Listener<String> {

    override fun onResponse(response: String) {
        Log.d("liveSchedule", response)
        try {
            val json = XmlToJson.Builder(response).build().toJson().toString()
            val jsonElement = JsonParser.parseString(json)
            val mainObj = jsonElement.asJsonObject
            val channelObj = mainObj.getJsonObject("channel")
            val scheduleObj = channelObj.getJsonObject("schedule")
            val instanceArray = scheduleObj.getJsonArray("instance")
            val list = instanceArray.parseLiveSchedule()
            continuation.resume(list)
        } catch (e: Exception) {
            // Any exception thrown while converting, parsing or walking the body ends the
            // suspended call with that exception, so a bad body does not leave the caller waiting.
            continuation.resumeWithException(e)
        }
    }

}
