/*
 * Puts one restricted-content overlay into one of three states: a full paywall, a closable meter
 * message, or an upgrade screen hosted as a fragment in fContainer. Each function sets the
 * visibility of every view it uses, because the same binding is reused and views hidden by an
 * earlier state would otherwise stay hidden. Subscribe and login taps go to launchSubscribeFlow or
 * launchLoginFlow with the source "paywall". When ProfileConfig.subscribeProducts is empty, the
 * subscribe button becomes a login button, or is hidden if the user is already logged in. The
 * paywall and upgrade states log a "paywall_appear" event that differs only in its "method" value.
 */
package com.callavia.android.utilities

import android.os.Bundle
import android.text.Html
import android.view.View
import com.google.gson.JsonParser
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.LayoutRestrictedBinding
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.user.UserProfile
import com.callavia.android.user.ui.UpgradeSubscriptionFragment
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.callavia.bloxsdk.AccessControl

/**
 * Java callers also get an overload without showClose, which then defaults to false: a shaded
 * overlay with no close icon.
 */
@JvmOverloads
fun showPaywall(
        binding: LayoutRestrictedBinding,
        accessResult: AccessControl.Result,
        assetID: String,
        showClose: Boolean = false
) = with(binding) {
    root.visibility = View.VISIBLE
    fContainer.visibility = View.GONE
    // A meter or upgrade message shown before on this overlay hid these.
    listOf(tvRestrictedTitle, tvRestrictedDescription, bSubscribe).forEach { it.visibility = View.VISIBLE }
    // showClose swaps the shade for the close icon: false keeps the shade and hides the close
    // icon, so the paywall cannot be dismissed.
    vShade.visibility = if (showClose) View.GONE else View.VISIBLE
    ivClose.visibility = if (showClose) View.VISIBLE else View.GONE
    // Closing only hides the root and resets nothing, which is why every show function restores
    // the views it needs.
    ivClose.setOnClickListener { root.visibility = View.GONE }
    CustomizationConfig.setSelectedColors(bSubscribe)
    bSubscribe.setOnClickListener {
        launchSubscribeFlow(root.context, "paywall", accessResult.ruleJson)
    }
    // The empty-products block below can override this visibility and the button's listener, so it
    // must run after these defaults.
    tvLogin.visibility = if (UserProfile.isLoggedIn()) View.GONE else View.VISIBLE
    tvLogin.setOnClickListener { launchLoginFlow(root.context, "paywall", "") }

    // If there are no products to subscribe to, hide the login text and, if logged in, also hide the subscribe button;
    // otherwise the subscribe button becomes a login button
    if (ProfileConfig.subscribeProducts.isEmpty()) {
        tvLogin.visibility = View.GONE
        if (UserProfile.isLoggedIn()) {
            bSubscribe.visibility = View.GONE
        } else {
            bSubscribe.text = root.context.getString(R.string.login)
            bSubscribe.setOnClickListener {
                launchLoginFlow(root.context, "paywall", "")
            }
        }
    }

    // offer_config title and message replace the layout texts, and any exception from parsing or
    // lookup is caught and printed. If the message fails after the title was set, the new title
    // stays beside the old description.
    try {
        val jObj = JsonParser.parseString(accessResult.ruleJson).asJsonObject
        jObj.getJsonObject("offer_config").run {
            tvRestrictedTitle.text = Html.fromHtml(getString("title"), Html.FROM_HTML_MODE_COMPACT)
            tvRestrictedDescription.text = Html.fromHtml(getString("message"), Html.FROM_HTML_MODE_COMPACT)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val bundle = Bundle()
            .apply {
                // Login state is sent as an int, 1 or 0, not as a boolean.
                putInt("logged_in", if (UserProfile.isLoggedIn()) 1 else 0)
                putString("asset_uuid", assetID)
                putString("method", "paywall")
            }
    AnalyticsCollector.sendFirebaseEvent("paywall_appear", bundle)
}

/**
 * Differs from the paywall: the title is hidden, the close icon is always shown, and no analytics
 * event is sent.
 */
fun showMeterMessage(binding: LayoutRestrictedBinding, accessResult: AccessControl.Result) = with(binding) {
    root.visibility = View.VISIBLE
    fContainer.visibility = View.GONE
    vShade.visibility = View.GONE
    tvRestrictedTitle.visibility = View.GONE
    listOf(tvRestrictedDescription, bSubscribe).forEach { it.visibility = View.VISIBLE }
    CustomizationConfig.setSelectedColors(bSubscribe)
    bSubscribe.setOnClickListener {
        launchSubscribeFlow(root.context, "paywall", accessResult.ruleJson)
    }
    tvLogin.visibility = if (!UserProfile.isLoggedIn()) {
        View.VISIBLE
    } else {
        View.GONE
    }
    tvLogin.setOnClickListener { launchLoginFlow(root.context, "paywall", "") }

    // If there are no products to subscribe to, hide the login text, show the no-subscription description,
    // and, if logged in, also hide the subscribe button; otherwise the subscribe button becomes a login button
    if (ProfileConfig.subscribeProducts.isEmpty()) {
        tvLogin.visibility = View.GONE
        // This is set before the message check, so a non-empty accessResult.message still replaces
        // it.
        tvRestrictedDescription.setText(R.string.no_subscribe_paywall_title)
        if (UserProfile.isLoggedIn()) {
            bSubscribe.visibility = View.GONE
        } else {
            bSubscribe.setText(R.string.log_in_now)
            bSubscribe.setOnClickListener {
                launchLoginFlow(root.context, "paywall", "")
            }
        }
    }
    // A null or empty message keeps whichever description was chosen above.
    accessResult.message?.let { message ->
        if (message.isNotEmpty()) {
            tvRestrictedDescription.text = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT)
        }
    }

    ivClose.visibility = View.VISIBLE
    ivClose.setOnClickListener { root.visibility = View.GONE }
}

fun showUpgradeMessage(binding: LayoutRestrictedBinding, accessResult: AccessControl.Result, assetID: String) = with(binding) {
    root.visibility = View.VISIBLE
    // Every paywall view is hidden, so only the fragment in fContainer is visible.
    listOf(vShade, tvRestrictedTitle, tvRestrictedDescription, tvLogin, bSubscribe, ivClose)
            .forEach { it.visibility = View.GONE }
    fContainer.visibility = View.VISIBLE
    // replace swaps out any fragment already in fContainer, so repeated calls leave only one
    // upgrade fragment.
    root.activity().supportFragmentManager.beginTransaction()
            .replace(R.id.fContainer, UpgradeSubscriptionFragment.newInstance(accessResult.ruleJson, assetID))
            .commit()

    val bundle = Bundle()
            .apply {
                putInt("logged_in", if (UserProfile.isLoggedIn()) 1 else 0)
                putString("asset_uuid", assetID)
                // "nag" tells this event apart from the paywall's "paywall" method in the same
                // event name.
                putString("method", "nag")
            }
    AnalyticsCollector.sendFirebaseEvent("paywall_appear", bundle)
}
