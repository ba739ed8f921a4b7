package com.callavia.android.appsetup

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * The profile, the main config and a section feed are stored as they come, so these resume with
 * the raw body.
 */
internal class ProfileResponseListener(
    private val continuation: Continuation<String>
) : Response.Listener<String> {
    /**
     * A continuation can resume only once, so each listener must serve exactly one request.
     */
    override fun onResponse(response: String) = continuation.resume(response)
}

internal class MainConfigResponseListener(
    private val continuation: Continuation<String>
) : Response.Listener<String> {
    override fun onResponse(response: String) = continuation.resume(response)
}

internal class SectionFeedResponseListener(
    private val continuation: Continuation<String>
) : Response.Listener<String> {
    override fun onResponse(response: String) = continuation.resume(response)
}
