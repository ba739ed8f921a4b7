/*
 * Turns Volley's callback requests into suspend functions over one injected RequestQueue. Each
 * method builds a GET URL, hands the continuation and a string listener to VolleyGetRequest, and
 * enqueues it. The caller stays suspended until the listener parses the body and resumes it with a
 * result or exception. Publications and editions come from JSON arrays, and the PDF call reads a
 * JSON object.
 */
package com.callavia.android.eedition

import android.net.Uri
import android.util.Log
import com.android.volley.Response
import com.google.gson.JsonParser
import com.callavia.android.eedition.model.Edition
import com.callavia.android.eedition.model.Publication
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parseEditions
import com.callavia.android.utilities.network.parsePublications
import com.android.volley.RequestQueue
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class EEditionRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
    ): EEditionRepository {

    /**
     * Shared by the list calls only; getPdfFile uses a path outside this v1 webservice root.
     */
    private val baseUrl = "https://newsportal.example/tncms/webservice/v1"

    override suspend fun getPublications() = suspendCoroutine<List<Publication>> { continuation ->
        val listener = Response.Listener<String> { res ->
            Log.d("publications", res)
            // Any parse error is passed to the continuation, so the suspended caller gets the
            // exception instead of waiting forever.
            try {
                val result = JsonParser.parseString(res).asJsonArray.parsePublications()
                continuation.resume(result)
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
        val url = Uri.parse("$baseUrl/eedition/list_publications/")
            .buildUpon()
            .appendQueryParameter("app", "true")
            .build()
        // The continuation goes in with the listener, and the listener resumes it at most once per
        // response.
        val request = VolleyGetRequest(url, continuation, listener)
        requestQueue.add(request)
    }

    override suspend fun getEditions(pubId: String) = suspendCoroutine<List<Edition>> { continuation ->
        val listener = Response.Listener<String> { res ->
            Log.d("editions", res)
            try {
                val result = JsonParser.parseString(res).asJsonArray.parseEditions()
                continuation.resume(result)
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
        // Spaces and ampersands are stripped before use as a query value, so "A & B" is sent as
        // "AB".
        val formatted = pubId.replace(" ", "").replace("&", "")
        val url = Uri.parse("$baseUrl/eedition/list_editions/")
            .buildUpon()
            .appendQueryParameter("pub_id", formatted)
            .build()
        val request = VolleyGetRequest(url, continuation, listener)
        requestQueue.add(request)
    }

    override suspend fun getPdfFile(id: String) = suspendCoroutine<Pair<String, String>> { continuation ->
        val listener = Response.Listener<String> { res ->
            Log.d("pdfFile", res)
            try {
                // The body must be a JSON object. Its status and file values are returned in that
                // order as first and second of the Pair.
                val json = JsonParser.parseString(res).asJsonObject
                val status = json.getString("status")
                val file = json.getString("file")
                continuation.resume(Pair(status, file))
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
        // The edition id is sent as the uuid query parameter.
        val url = Uri.parse("https://newsportal.example/tncms/eedition/mergepdf/")
            .buildUpon()
            .appendQueryParameter("uuid", id)
            .build()
        val request = VolleyGetRequest(url, continuation, listener)
        requestQueue.add(request)

    }

}
