/*
 * Turns each repository call into one Volley GET. The method suspends with suspendCoroutine,
 * builds a Uri, and queues a VolleyGetRequest that holds both the continuation and a response
 * listener for that endpoint. The listener parses the body and resumes the caller with the result
 * or with the exception. The calls share only the injected queue and the base URL, and none of
 * them needs another to run first.
 */
package com.callavia.android.appsetup

import android.net.Uri
import com.android.volley.RequestQueue
import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.suspendCoroutine

@Suppress("PrivatePropertyName")
class ConfigRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : ConfigRepository {

    /**
     * Used by getProfile and getRecentMarkers only; getMainConfig and getSectionAssets build on
     * the bare host without this path.
     */
    private val baseUrl = "https://media-portal.example/tncms/webservice/v1"
    
    override suspend fun getProfile(versionSelected: Int) = suspendCoroutine<String> { continuation ->

        val responseListener = ProfileResponseListener(continuation)
        val url = "$baseUrl/app/profile"
        val builder = Uri.parse(url).buildUpon()
        builder.appendQueryParameter("id", "YOUR_PROFILE_ID")
        // Version 0 requests the current profile
        if (versionSelected != 0) builder.appendQueryParameter("version", versionSelected.toString())
        val uri = builder.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        // The coroutine stays suspended until something holding the continuation resumes it, and a
        // continuation may be resumed only once.
        requestQueue.add(request)

    }

    override suspend fun getMainConfig(suffix: String) = suspendCoroutine<String> { continuation ->

        val responseListener = MainConfigResponseListener(continuation)
        // A suffix containing "http" is treated as a full base URL
        var url = if(suffix.contains("http")) suffix else "https://media-portal.example/$suffix"
        // Example: suffix "news" becomes the host plus /news/index.json, while a suffix that is
        // already a full URL just gains /index.json.
        url = "$url/index.json"
        val uri = Uri.parse(url).buildUpon().build()

        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)

    }

    override suspend fun getSectionAssets(suffix: String) = suspendCoroutine<List<Block>> { continuation ->

        val responseListener = SectionAssetsResponseListener(continuation)
        // Uses the same "http" test as getMainConfig, but the appended path is
        // /sections/index.json.
        val url = if(suffix.contains("http")) "$suffix/sections/index.json" else "https://media-portal.example/$suffix/sections/index.json"
        val uri = Uri.parse(url).buildUpon().build()

        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)

    }

    override suspend fun getRecentMarkers(authToken: String) = suspendCoroutine<List<Marker>> { continuation ->

        val responseListener = RecentMarkersResponseListener(continuation)

        val recentMarkersBase = "$baseUrl/video/get_recent_markers"
        // appendQueryParameter percent-encodes the token, so reserved characters in it cannot
        // split the query.
        val uri = Uri.parse(recentMarkersBase).buildUpon().appendQueryParameter("authtoken", authToken).build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getLiveVideoSchedule(url: String) = suspendCoroutine<List<LiveSchedule>> { continuation ->

        val responseListener = LiveVideoScheduleResponseListener(continuation)

        // The URL is used exactly as passed; building it only turns it into a Uri for
        // VolleyGetRequest.
        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getSectionFeed(url: String) = suspendCoroutine<String> { continuation ->

        val responseListener = SectionFeedResponseListener(continuation)

        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }
}
