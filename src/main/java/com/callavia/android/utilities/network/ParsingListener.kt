package com.callavia.android.utilities.network

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * A Volley listener that parses the body for its continuation and resumes it with the result, or
 * with the error when the body can't be read.
 */
fun <T> parsingListener(continuation: Continuation<T>, parse: (String) -> T) =
    Response.Listener<String> { response ->
        val result = try {
            parse(response)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
            return@Listener
        }
        // Resumed outside the try, so an exception thrown by resume itself is not caught and sent
        // as a second resume, which a continuation rejects.
        continuation.resume(result)
    }
