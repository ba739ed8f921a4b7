/*
 * Starts the login and subscribe screens with Intents that carry a caller tag and an optional rule
 * JSON string as extras. Login and subscribe each send a screen analytics event first. Subscribing
 * while logged out goes through the login flow, and the original caller tag is replaced with
 * FROM_SUBSCRIPTION_NEW_ACCOUNT. continueSubscribeFlow opens the subscribe screen directly, with
 * no login check and no analytics event.
 */
package com.callavia.android.user

import android.content.Context
import android.content.Intent

import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.user.ui.SubscribeActivity
import com.callavia.android.user.ui.WebLoginActivity
import com.callavia.android.utilities.AnalyticsCollector

/**
 * Keys for the Intent extras. The FROM_ constants below are the values that go under CALLED_FROM.
 */
const val RULE_JSON = "rule_json"
const val CALLED_FROM = "called_from"
const val FROM_ONBOARDING = "onboarding"
const val FROM_SUBSCRIPTION = "subscription"
const val FROM_SUBSCRIPTION_NEW_ACCOUNT = "subscription_new_account"
const val FROM_PAYWALL = "paywall"
const val FROM_PROFILE = "profile"
const val FROM_VERIFICATION = "verification"

/**
 * Launch WebLoginActivity or LoginActivity depending on app configuration.
 */
fun launchLoginFlow(context: Context, from: String?, ruleJson: String = "") {
    AnalyticsCollector.sendScreenEvent("Login")
    // The configuration chooses between the web and native login screens, and both receive the
    // same two extras.
    if (CustomizationConfig.showWebLogin()) {
        val intent = Intent(context, WebLoginActivity::class.java)
        intent.putExtra(CALLED_FROM, from)
        intent.putExtra(RULE_JSON, ruleJson)
        context.startActivity(intent)
    } else {
        val intent = Intent(context, LoginActivity::class.java)
        intent.putExtra(CALLED_FROM, from)
        intent.putExtra(RULE_JSON, ruleJson)
        context.startActivity(intent)
    }
}

/**
 * Launch SubscribeActivity if the user is logged in, the login flow otherwise.
 */
fun launchSubscribeFlow(context: Context, from: String, ruleJson: String = "") {
    AnalyticsCollector.sendScreenEvent("Subscribe")
    // This is true only for a non-empty auth token that has not expired. Checking an expired token
    // also logs the user out.
    if (UserProfile.isLoggedIn()) {
        val intent = Intent(context, SubscribeActivity::class.java)
        intent.putExtra(CALLED_FROM, from)
        intent.putExtra(RULE_JSON, ruleJson)
        context.startActivity(intent)
    } else {
        launchLoginFlow(context, FROM_SUBSCRIPTION_NEW_ACCOUNT, ruleJson)
    }
}

/**
 * Skip login/new account steps and continue with subscribe flow.
 */
fun continueSubscribeFlow(context: Context, ruleJson: String = "") {
    // CALLED_FROM is not set here, so SubscribeActivity reads null for that extra.
    val intent = Intent(context, SubscribeActivity::class.java)
    intent.putExtra(RULE_JSON, ruleJson)
    context.startActivity(intent)
}
