/*
 * Turns each MainRepository call into a Volley request and suspends the calling coroutine until
 * that request is done. Each method wraps its work in suspendCoroutine and builds a listener from
 * the continuation. It then passes the continuation and the listener to a request and queues that
 * request on the injected RequestQueue.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.VolleyPostRequest
import javax.inject.Inject
import kotlin.coroutines.suspendCoroutine

/**
 * This class implements the Main Data Source requests with Volley.
 *
 * @param requestQueue Volley RequestQueue.
 */

class MainRepositoryImpl @Inject constructor (
    private val requestQueue: RequestQueue
) : MainRepository {

    private val baseUrl = "https://newsstation.example/tncms/webservice/v1"

    override suspend fun setVideoMarker (
        assetId: String,
        timestamp: Long,
        authToken: String
    ) {
        // The continuation's result type is Unit, taken from the method's return type. The marker
        // position goes in the seconds field, so a timestamp of 90 is sent as "90".
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            val params = mapOf(
                "authtoken" to authToken,
                "asset_id" to assetId,
                "seconds" to timestamp.toString()
            )
            val url = "$baseUrl/video/set_marker/"
            val request = VolleyPostRequest(url, params, continuation, responseListener)
            requestQueue.add(request)
        }
    }

    override suspend fun getPublicIp(): String {
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            // This address has no path or query, so building it leaves it as parsed.
            val url = Uri.parse("https://api.ipify.org").buildUpon().build()
            val request = VolleyGetRequest(url, continuation, responseListener)
            requestQueue.add(request)
        }
    }

    override suspend fun getAppManProfiles(profile: String): List<Pair<Int, String>> {
        return suspendCoroutine { continuation ->
            val responseListener = ResponseListener.responseListener(continuation)
            // The profile goes in the id query parameter, which Uri.Builder encodes.
            val url = Uri.parse("$baseUrl/app/profile_versions").buildUpon()
                .appendQueryParameter("id", profile)
                .build()
            val request = VolleyGetRequest(url, continuation, responseListener)
            requestQueue.add(request)
        }
    }
}
