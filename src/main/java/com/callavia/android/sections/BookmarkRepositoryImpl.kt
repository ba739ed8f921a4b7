/*
 * Sends the saved-list requests of the user webservice through Volley and turns each callback into
 * a suspending call. Each method builds a URL on one base path, adds a request to the shared
 * queue, and suspends in suspendCoroutine. The request's listener resumes it with the parsed
 * answer, or the request resumes it with its error. Adding and removing share one POST form that
 * differs only in the action path segment. The two reads are GETs that carry the auth token as a
 * query parameter.
 */
package com.callavia.android.sections

import android.net.Uri
import com.android.volley.RequestQueue
import com.callavia.android.db.model.Bookmark
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.VolleyPostRequest
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parsingListener
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import javax.inject.Inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

/**
 * This class implements the saved-list requests of the user webservice with Volley. Each list is
 * named by Bookmark.getList(), e.g. "articles".
 *
 * @param requestQueue Volley RequestQueue.
 */
class BookmarkRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : BookmarkRepository {

    /**
     * All endpoints here hang off this root: the add and remove actions, lists and assets are each
     * appended as one path segment.
     */
    private val baseUrl = "https://publisher.example/tncms/webservice/v1/user/asset_list"

    override suspend fun saveBookmark(bookmark: Bookmark, authToken: String) =
        changeList("add", bookmark, authToken)

    override suspend fun deleteBookmark(bookmark: Bookmark, authToken: String) =
        changeList("remove", bookmark, authToken)

    /**
     * Posts the token, the list name and the asset id to the action's path. The answer body is
     * only parsed as a JSON object and none of its fields are read, so the call resumes with Unit.
     */
    private suspend fun changeList(action: String, bookmark: Bookmark, authToken: String) =
        suspendCoroutine<Unit> { continuation ->
            val params = mapOf("authtoken" to authToken, "list" to bookmark.getList(), "asset_id" to bookmark.id)
            // The continuation goes to the request as well as to the listener, so a failed request
            // also ends the suspension.
            requestQueue.add(VolleyPostRequest("$baseUrl/$action", params, continuation,
                listener(continuation) { }))
        }

    /** `{"lists": ["articles", …]}` */
    override suspend fun getBookmarkLists(authToken: String) = suspendCoroutine<List<String>> { continuation ->
        val uri = Uri.parse("$baseUrl/lists").buildUpon().appendQueryParameter("authtoken", authToken).build()
        requestQueue.add(VolleyGetRequest(uri, continuation, listener(continuation) { json ->
            json.getJsonArray("lists").map { it.asString }
        }))
    }

    /** `{"assets": [{"id", "title", "start_time", "preview_url", "type", "resource_url"}]}` */
    override suspend fun getBookmarkAssets(listId: String, authToken: String) = suspendCoroutine<List<Bookmark>> { continuation ->
        val uri = Uri.parse("$baseUrl/assets").buildUpon()
            .appendQueryParameter("list", listId)
            .appendQueryParameter("authtoken", authToken)
            .build()
        requestQueue.add(VolleyGetRequest(uri, continuation, listener(continuation) { json ->
            json.getJsonArray("assets").map {
                val asset = it.asJsonObject
                // These assets come from the server's copy of the list, so each Bookmark is marked
                // synced.
                Bookmark(
                    id = asset.getString("id"),
                    title = asset.getString("title"),
                    date = asset.getString("start_time"),
                    previewUrl = asset.getString("preview_url"),
                    contentType = asset.getString("type"),
                    mediaUrl = asset.getString("resource_url"),
                    synced = true
                )
            }
        }))
    }

    /**
     * Parses the body into a JsonObject and hands it to the caller's own parse step, so each
     * request only states which fields it reads.
     */
    private fun <T> listener(continuation: Continuation<T>, parse: (JsonObject) -> T) =
        parsingListener(continuation) { parse(JsonParser.parseString(it).asJsonObject) }
}
