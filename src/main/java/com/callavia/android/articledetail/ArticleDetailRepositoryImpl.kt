/*
 * Fetches an article and related content over HTTP by turning Volley callbacks into suspend
 * functions. Each method builds a query URL from the shared base, wraps its continuation in a
 * VolleyGetRequest with a listener, and adds the request to the injected queue. The listener
 * parses the JSON body and resumes the caller with the result, or with the exception parsing
 * threw.
 */
package com.callavia.android.articledetail

import android.net.Uri
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.gson.JsonParser
import com.callavia.android.articledetail.model.Article
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.parseArticle
import com.callavia.android.utilities.network.parseSearchItems
import javax.inject.Inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class ArticleDetailRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : ArticleDetailRepository {

    private val baseUrl = "https://publisher.example/tncms/webservice/v1"

    /**
     * Asks for a single item by id, with app_content and published_only both true.
     */
    override suspend fun getArticle(id: String): Article = suspendCoroutine { cont ->
        val url = Uri.parse("$baseUrl/editorial/get").buildUpon()
            .appendQueryParameter("id", id)
            .appendQueryParameter("app_content", "true")
            .appendQueryParameter("published_only", "true")
            .build()

        Log.d("url", url.toString())

        // The continuation goes to both the request and the listener; it must be resumed once,
        // since a second resume throws IllegalStateException.
        val getRequest = VolleyGetRequest(url, cont, ArticleListener(cont))

        requestQueue.add(getRequest)
    }

    override suspend fun getRelatedContent(
        keys: String,
        collectionID: String?,
        length: Int
    ): com.callavia.android.search.model.Search = suspendCoroutine { cont ->
        val builder = Uri.parse("$baseUrl/editorial/search").buildUpon()

        // A collection id scopes the search to that collection, and l is sent only for a positive
        // length, so collectionID "x" with length 0 sends only col=x; without one, recommend=true
        // and four content types are requested.
        if (collectionID != null) {
            builder.appendQueryParameter("col", collectionID)
            if (length > 0) {
                builder.appendQueryParameter("l", length.toString())
            }
        } else {
            builder.appendQueryParameter("recommend", "true")
            builder.appendQueryParameter("t", "article,video,audio,collection")
        }

        // An empty keys string adds no c[] parameter.
        if (keys.isNotEmpty()) {
            builder.appendQueryParameter("c[]", keys).build()
        }

        val url = builder.build()

        val getRequest = VolleyGetRequest(url, cont, RelatedContentListener(cont))

        requestQueue.add(getRequest)
    }

    private class ArticleListener(private val cont : Continuation<Article>) : Response.Listener<String> {
        override fun onResponse(response: String?) {
            try {
                // A body that is not a JSON object, or that parseArticle rejects, lands in the
                // catch and resumes the caller with that exception.
                val jsResponse = JsonParser.parseString(response).asJsonObject
                cont.resume(jsResponse.parseArticle())
            } catch (e : Exception) {
                cont.resumeWithException(e)
            }
        }
    }

    private class RelatedContentListener(private val cont : Continuation<com.callavia.android.search.model.Search>) : Response.Listener<String> {
        override fun onResponse(response: String?) {
            Log.d("related", response ?: "")
            try {
                val jsResponse = JsonParser.parseString(response).asJsonObject
                val articles = parseSearchItems(jsResponse)
                cont.resume(articles)
            } catch (e : Exception) {
                cont.resumeWithException(e)
            }
        }
    }
}
