/*
 * Implements UserRepository by turning each suspend call into one Volley request against a single
 * base URL and suspending until that request completes. Every method follows the same pattern
 * inside suspendCoroutine. It builds a response listener for the continuation and puts its
 * arguments into either a POST parameter map or the query string of a GET Uri. It then wraps them
 * in VolleyPostRequest or VolleyGetRequest with the listener and the continuation, and enqueues
 * that on the injected RequestQueue. The value each method returns is whatever the continuation is
 * resumed with.
 */
package com.callavia.android.user

import androidx.core.net.toUri
import com.android.volley.RequestQueue
import com.google.gson.JsonObject
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.VolleyPostRequest
import javax.inject.Inject
import kotlin.coroutines.suspendCoroutine

class UserRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : UserRepository {
    /**
     * Every endpoint below is this base plus a path, so changing it moves all calls at once; it
     * has no trailing slash, which is why each path begins with one.
     */
    private val baseUrl = "https://publisher.example/tncms/webservice/v1"

    override suspend fun authenticateUser(email: String, password: String): String {
        // A suspendCoroutine continuation may be resumed only once, and both the listener and the
        // request receive it, so only one of them may resume it per outcome or a second resume
        // throws IllegalStateException.
        return suspendCoroutine { continuation ->
            val listener = authenticateUserResponseListener(continuation)

            // Credentials go as POST parameters named user and password rather than in the URL.
            val params = mapOf(
                "user" to email,
                "password" to password
            )

            val request = VolleyPostRequest(
                url = "$baseUrl/user/authenticate",
                params = params,
                onResponse = listener,
                continuation = continuation
            )
            requestQueue.add(request)
        }
    }

    override suspend fun createNewUser(email: String, password: String): String {
        return suspendCoroutine { continuation ->
            val listener = createNewUserResponseListener(continuation)

            // Here the address is sent under the key email instead of user, and return_auth is the
            // string "true" because every value in this map is a String.
            val params = mapOf(
                "email" to email,
                "password" to password,
                "return_auth" to "true"
            )

            val request = VolleyPostRequest(
                url = "$baseUrl/user/create",
                params = params,
                onResponse = listener,
                continuation = continuation
            )
            requestQueue.add(request)
        }
    }

    override suspend fun sendEmailLoginLink(email: String): String {
        return suspendCoroutine { continuation ->
            val listener = sendEmailLoginLinkResponseListener(continuation)

            val uri = "$baseUrl/user/send_instant_login_email"
                .toUri()
                .buildUpon()
                .appendQueryParameter("user", email)
                .build()

            val request = VolleyGetRequest(
                url = uri,
                onResponse = listener,
                continuation = continuation
            )

            requestQueue.add(request)
        }
    }

    /**
     * Posts to the same authenticate endpoint as authenticateUser, but with only a key parameter;
     * its listener produces a Pair whose second element is a Long rather than a single String.
     */
    override suspend fun authenticateUserByCode(code: String): Pair<String, Long> {
        return suspendCoroutine { continuation ->
            val listener = authenticateUserByCodeResponseListener(continuation)

            val params = mapOf("key" to code)

            val request = VolleyPostRequest(
                url = "$baseUrl/user/authenticate",
                params = params,
                onResponse = listener,
                continuation = continuation
            )
            requestQueue.add(request)
        }
    }

    /**
     * getUser and verifyUser send the same authtoken parameter and differ only in the path
     * (user/get versus user/check) and in the listener that reads the reply.
     */
    override suspend fun getUser(token: String): String {
        return suspendCoroutine { continuation ->
            val listener = getUserResponseListener(continuation)
            val params = mapOf(
                "authtoken" to token,
            )
            val request = VolleyPostRequest(
                url = "$baseUrl/user/get",
                params = params,
                onResponse = listener,
                continuation = continuation
            )

            requestQueue.add(request)
        }
    }

    override suspend fun verifyUser(token: String): String {
        return suspendCoroutine { continuation ->
            val listener = verifyUserResponseListener(continuation)
            val params = mapOf(
                "authtoken" to token,
            )
            val request = VolleyPostRequest(
                url = "$baseUrl/user/check",
                params = params,
                onResponse = listener,
                continuation = continuation
            )

            requestQueue.add(request)
        }
    }

    override suspend fun logout(token: String): Boolean {
        return suspendCoroutine { continuation ->
            val listener = logoutResponseListener(continuation)

            // Logout is a GET, so the token travels encoded in the query string instead of a POST
            // body.
            val uri = "$baseUrl/user/logout".toUri().buildUpon()
                .appendQueryParameter("authtoken", token)
                .build()

            val request = VolleyGetRequest(
                url = uri,
                onResponse = listener,
                continuation = continuation
            )

            requestQueue.add(request)
        }
    }

    override suspend fun changeScreenName(screenName: String, token: String): Boolean {
        return suspendCoroutine { continuation ->
            val listener = changeScreenNameResponseListener(continuation)

            val params = mapOf(
                "authtoken" to token,
                "screen_name" to screenName
            )

            val request = VolleyPostRequest(
                url = "$baseUrl/user/change_screen_name",
                params = params,
                onResponse = listener,
                continuation = continuation
            )
            requestQueue.add(request)
        }
    }

    override suspend fun changePassword(password: String, token: String): Boolean {
        return suspendCoroutine { continuation ->
            val listener = changePasswordResponseListener(continuation)

            val params = mapOf("authtoken" to token, "password" to password)
            val request = VolleyPostRequest(
                url = "$baseUrl/user/change_password",
                params = params,
                onResponse = listener,
                continuation = continuation
            )
            requestQueue.add(request)
        }
    }

    override suspend fun getSubscriptionServices(): Map<String, JsonObject> {
        return suspendCoroutine { continuation ->
            val listener = getSubscriptionServicesResponseListener(continuation)

            // Nothing is appended; buildUpon().build() only converts the string into the Uri that
            // VolleyGetRequest takes, and this path keeps a trailing slash unlike the others.
            val uri = "$baseUrl/subscription/get_services/"
                .toUri()
                .buildUpon()
                .build()

            val request = VolleyGetRequest(
                url = uri,
                onResponse = listener,
                continuation = continuation
            )
            requestQueue.add(request)
        }
    }

    override suspend fun validatePurchase(
        id: String,
        token: String,
        email: String,
        authToken: String
    ): Boolean {
        return suspendCoroutine { continuation ->
            val listener = validatePurchaseResponseListener(continuation)

            // The token argument is sent as payload and id as product_id, with platform fixed to
            // google and action to verify; email and session token ride in the same request.
            val params = mapOf(
                "action" to "verify",
                "profile_id" to "YOUR_PROFILE_ID",
                "platform" to "google",
                "payload" to token,
                "product_id" to id,
                "user_email" to email,
                "authtoken" to authToken
            )
            val request = VolleyPostRequest(
                url = "$baseUrl/app/purchase",
                params = params,
                onResponse = listener,
                continuation = continuation
            )
            requestQueue.add(request)
        }
    }
}
