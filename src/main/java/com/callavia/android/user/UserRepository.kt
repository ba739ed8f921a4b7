/*
 * Declares the suspending calls to the site's user webservice. Several return the answer body as a
 * String for the caller to parse. Logout, the account changes and the purchase check return
 * whether the service reported success.
 */
package com.callavia.android.user

import com.google.gson.JsonObject

/**
 * The site's user webservice: accounts, sessions, subscription services and purchase validation.
 */
interface UserRepository {
    suspend fun authenticateUser(email: String, password: String): String
    suspend fun createNewUser(email: String, password: String): String
    suspend fun sendEmailLoginLink(email: String): String
    /**
     * The session token and its expiry in seconds.
     */
    suspend fun authenticateUserByCode(code: String): Pair<String, Long>
    suspend fun getUser(token: String): String
    suspend fun verifyUser(token: String): String
    suspend fun logout(token: String): Boolean
    suspend fun changeScreenName(screenName: String, token: String): Boolean
    suspend fun changePassword(password: String, token: String): Boolean
    suspend fun getSubscriptionServices(): Map<String, JsonObject>
    /**
     * The arguments are the product id, the store's purchase token, the reader's email and the
     * session token, in that order.
     */
    suspend fun validatePurchase(id: String, token: String, email: String, authToken: String): Boolean
}
