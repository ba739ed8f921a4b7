package com.callavia.bloxsdk

/**
 * Access to content for the current user: the user's subscriptions and the paywall rules.
 */
object AccessControl {

    private var iapSubscription = false
    private var userSubscription = false

    /** A subscription bought in the app. */
    fun setIAPSubscription(hasIap: Boolean) {
        iapSubscription = hasIap
    }

    /** Whether the site's user services know a subscription for the signed-in user. */
    fun hasSubscription(): Boolean = userSubscription

    fun clearUserAccess() {
        userSubscription = false
        iapSubscription = false
    }
}
