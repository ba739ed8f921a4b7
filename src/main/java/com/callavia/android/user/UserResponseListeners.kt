package com.callavia.android.user

import com.callavia.android.utilities.network.getBoolean
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getLong
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parsingListener
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.coroutines.Continuation

/*
 * The user webservice's listeners. Each checks the body, resumes the continuation with its result,
 * or with the error when the body can't be read. A failed request (4xx/5xx) never reaches them:
 * the request resumes the continuation with the VolleyError, whose body is {"code","message"}.
 */

/** `{"authtoken", "expires"}` (expiry in epoch seconds): the body, for the view model to read. */
fun authenticateUserResponseListener(continuation: Continuation<String>) = parsingListener(continuation) {
    // The whole body is returned; the token is only checked to be non-empty.
    it.also { body -> token(json(body)) }
}

/** `{"user": {...}}`, with `"authtoken", "expires"` when return_auth was asked for. */
fun createNewUserResponseListener(continuation: Continuation<String>) = parsingListener(continuation) {
    // A body without a "user" object fails the call.
    it.also { body -> json(body).getAsJsonObject("user") ?: error("no user in the answer") }
}

/** `{"success": true, "message"}`: the message to show. */
fun sendEmailLoginLinkResponseListener(continuation: Continuation<String>) = parsingListener(continuation) {
    val o = json(it)
    // When "success" is false, the server's message becomes the error.
    if (!o.getBoolean("success")) error(o.getString("message"))
    o.getString("message")
}

/** `{"authtoken", "expires"}`: the token and its expiry in seconds. */
fun authenticateUserByCodeResponseListener(continuation: Continuation<Pair<String, Long>>) =
    parsingListener(continuation) { json(it).let { o -> token(o) to o.getLong("expires") } }

/** `{"id", "email", "screen_name", "membership", "services": [...]}`: the body. */
fun getUserResponseListener(continuation: Continuation<String>) = parsingListener(continuation) {
    // An empty id fails the call.
    it.also { body -> if (json(body).getString("id").isEmpty()) error("no user in the answer") }
}

/** `{"valid": true, "user_id", "expires"}`: the body; an invalid session is an error. */
fun verifyUserResponseListener(continuation: Continuation<String>) = parsingListener(continuation) {
    it.also { body -> if (!json(body).getBoolean("valid")) error("invalid session") }
}

fun logoutResponseListener(continuation: Continuation<Boolean>) = success(continuation)

fun changeScreenNameResponseListener(continuation: Continuation<Boolean>) = success(continuation)

fun changePasswordResponseListener(continuation: Continuation<Boolean>) = success(continuation)

/** `{"services": [{"id", "name", "priority", "product_ids": [...]}]}`: the services by id. */
fun getSubscriptionServicesResponseListener(continuation: Continuation<Map<String, JsonObject>>) =
    parsingListener(continuation) { body ->
        json(body).getJsonArray("services").map { it.asJsonObject }.associateBy { it.getString("id") }
    }

fun validatePurchaseResponseListener(continuation: Continuation<Boolean>) = success(continuation)

/** `{"success": true|false}` */
private fun success(continuation: Continuation<Boolean>) = parsingListener(continuation) { json(it).getBoolean("success") }

private fun json(body: String): JsonObject = JsonParser.parseString(body).asJsonObject

/**
 * An empty token is an error, not a session.
 */
private fun token(o: JsonObject): String = o.getString("authtoken").ifEmpty { error("no authtoken in the answer") }
