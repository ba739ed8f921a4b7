/*
 * Wraps Volley requests as suspend functions that return parsed search results or author profiles.
 * Each method builds its URL or form parameters, then creates a response listener that logs the
 * raw body and parses it with Gson. The listener resumes the coroutine with the model, or resumes
 * it with the exception if parsing fails. The listener and the continuation are handed to a GET or
 * POST request object, and that object is added to the injected queue. The calling coroutine stays
 * suspended until the listener or the request object resumes it.
 */
package com.callavia.android.search

import android.net.Uri
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.gson.JsonParser
import com.callavia.android.db.Prefs
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.Search
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.VolleyPostRequest
import com.callavia.android.utilities.network.parseAuthor
import com.callavia.android.utilities.network.parseSearchItems
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class SearchRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : SearchRepository {

    private val baseUrl = "https://newsroom.example/tncms/webservice/v1"

    /**
     * The title is matched as a section name, except that "recommended" (any case) expands to the
     * user's saved for-you sections.
     */
    override suspend fun getForYouItem(title: String, offset: Int, limit: Int) =
        suspendCoroutine<Search> { cont ->
            val responseListener = Response.Listener<String> {
                Log.d("forYou", it)
                try {
                    val jsonObject = JsonParser.parseString(it).asJsonObject
                    val result = parseSearchItems(jsonObject)
                    // The topic is set to the caller's title, so a recommended feed is labelled
                    // "recommended" and not by its section list.
                    result.topic = title
                    cont.resume(result)
                } catch (e: Exception) {
                    // Malformed JSON or a missing field surfaces to the caller as an exception
                    // rather than an empty result.
                    cont.resumeWithException(e)
                }
            }

            // "recommended" queries all saved for-you sections as a comma-separated list
            var sections = title
            if (sections.equals("recommended",true)) {
                val builder = StringBuilder()
                Prefs
                    .forYouSections
                    .forEach { builder.append(it).append(",") }
                sections = builder.toString()
                // The trailing comma is trimmed, so the saved sections ["news", "sports"] give
                // "news,"+"sports," and become "news,sports".
                if (sections.endsWith(",")) {
                    sections = sections.substring(0, sections.length - 1)
                }
            }

            // Uri.Builder percent-encodes names and values, so "c[]" and the commas are sent
            // encoded. The l and o parameters page the results, and t limits the content types.
            val uri = Uri.parse("$baseUrl/editorial/search/")
                .buildUpon()
                .appendQueryParameter("c[]", sections)
                .appendQueryParameter("l", limit.toString())
                .appendQueryParameter("o", offset.toString())
                .appendQueryParameter("t", "article,video,collection")

            // Uses the original title, not sections, which holds the section list by this point.
            if (title.equals("recommended",true)) {
                uri.appendQueryParameter("recommend", "true")
            }

            val request = VolleyGetRequest(
                url = uri.build(),
                continuation = cont,
                onResponse = responseListener
            )

            requestQueue.add(request)
        }

    override suspend fun getAuthorItems(id: String) =
        suspendCoroutine<Search> { cont ->

            val responseListener = Response.Listener<String> {
                Log.d("authorItems", it)

                try {
                    val jsonObject = JsonParser.parseString(it).asJsonObject
                    val result = parseSearchItems(jsonObject)
                    cont.resume(result)
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }
            }

            // Author pages are fixed at 8 items, filtered by author id through the "a" parameter.
            val uri = Uri.parse("$baseUrl/editorial/search/")
                .buildUpon()
                .appendQueryParameter("l", "8")
                .appendQueryParameter("a", id)
                .build()

            val request = VolleyGetRequest(uri, cont, responseListener)
            requestQueue.add(request)
        }

    override suspend fun searchItems(params: Map<String, String>) =
        suspendCoroutine<Search> { cont ->
            val responseListener = Response.Listener<String> {
                Log.d("search", it)

                try {
                    val jsonObject = JsonParser.parseString(it).asJsonObject
                    val result = parseSearchItems(jsonObject)
                    cont.resume(result)
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }
            }

            // General searches default to 25 items and always carry the nsa=eedition parameter.
            val uriBuilder = Uri.parse("$baseUrl/editorial/search/")
                .buildUpon()
                .appendQueryParameter("l", "25")
                .appendQueryParameter("nsa","eedition")

            // appendQueryParameter adds entries rather than replacing them. If a caller passes
            // "l", the URL then carries two l parameters.
            params.forEach { (key, value) -> uriBuilder.appendQueryParameter(key, value) }

            val request = VolleyGetRequest(uriBuilder.build(), cont, responseListener)
            requestQueue.add(request)
        }

    override suspend fun getAuthor(id: String) =
        suspendCoroutine<Author> { cont ->
            val responseListener = Response.Listener<String> {
                Log.d("author", it)

                try {
                    // The profile endpoint answers with a JSON array. A non-array body makes
                    // asJsonArray throw, which is caught below.
                    val jsonArray = JsonParser.parseString(it).asJsonArray
                    val result = parseAuthor(jsonArray)
                    cont.resume(result)
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }
            }

            val params = mapOf(
                "user" to id
            )
            // Unlike the search calls, this is a POST that sends the id as the "user" form
            // parameter to the public profile endpoint.
            val request = VolleyPostRequest(
                baseUrl + "/user/get_public_profile",
                params,
                cont,
                responseListener
            )
            requestQueue.add(request)
        }
}
