/*
 * Reads the sections index as JSON and takes the blocks array inside its asset_feed object. It
 * resumes the suspended getSectionAssets call with the parsed Block list, or with the exception if
 * any step throws.
 */
package com.callavia.android.appsetup

import android.util.Log
import com.android.volley.Response
import com.google.gson.JsonParser
import com.callavia.android.feed.model.Block
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.parseBlockList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@Suppress("PrivatePropertyName")
internal class SectionAssetsResponseListener(
    private val continuation: Continuation<List<Block>>
) : Response.Listener<String> {

    override fun onResponse(response: String) {
        Log.d("sections", response)
        try {
            val asset = JsonParser.parseString(response).asJsonObject
            // Expected shape: {"asset_feed": {"blocks": [...]}}; other top-level keys are never
            // read.
            val blocks = asset
                .getJsonObject("asset_feed")
                .getJsonArray("blocks")
                .parseBlockList()
            continuation.resume(blocks)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

}
