package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.callavia.android.base.X_CALLAVIA_NOW_API_VERSION
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A GET whose body goes to onResponse; a failure resumes the continuation with the VolleyError.
 */
class VolleyGetRequest<T>(
    url: Uri,
    continuation: Continuation<T>,
    onResponse: Response.Listener<String>
) : StringRequest(Method.GET, url.toString(), onResponse, { continuation.resumeWithException(it) }) {

    // Every GET carries the webservice API version. A new map is built on each call, so no request
    // shares or alters another's headers.
    override fun getHeaders(): MutableMap<String, String> = mutableMapOf(X_CALLAVIA_NOW_API_VERSION to "3.0")
}
