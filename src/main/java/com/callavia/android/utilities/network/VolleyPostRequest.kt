package com.callavia.android.utilities.network

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.callavia.android.base.X_CALLAVIA_NOW_API_VERSION
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A form-encoded POST whose body goes to onResponse; a failure resumes the continuation with the
 * VolleyError.
 */
class VolleyPostRequest<T>(
    url: String,
    private val params: Map<String, String>,
    continuation: Continuation<T>,
    onResponse: Response.Listener<String>
) : StringRequest(Method.POST, url, onResponse, { continuation.resumeWithException(it) }) {

    // Volley form-encodes this map into the request body. Keys and values are sent as given here,
    // in its default UTF-8.
    override fun getParams(): Map<String, String> = params

    // The same API version header as the GET requests, built fresh for each call.
    override fun getHeaders(): MutableMap<String, String> = mutableMapOf(X_CALLAVIA_NOW_API_VERSION to "3.0")
}
