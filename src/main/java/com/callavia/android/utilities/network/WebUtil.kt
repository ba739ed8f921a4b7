package com.callavia.android.utilities.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.callavia.android.base.X_CALLAVIA_NOW_API_VERSION
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Card

/** The site's own host: its pages (and only they) get the app's default headers. */
private const val BASE_APP_HOST = "news.example"

/** The headers the app sends to its own site, as the webservice requests do. */
fun getDefaultHeader(): Map<String, String> = mapOf(X_CALLAVIA_NOW_API_VERSION to "3.0")

/** True for a well-formed web url (e.g. a topic icon's); an empty string is not one. */
fun String.isValidURL(): Boolean = android.util.Patterns.WEB_URL.matcher(this).matches()

/** True for a url on the site's host or one of its subdomains. */
fun String.isBaseAppDomain(): Boolean {
    // A url without a host (relative or unparsable) is never the site's. The lowercase makes the
    // match case-insensitive.
    val host = Uri.parse(this).host?.lowercase() ?: return false
    return host == BASE_APP_HOST || host.endsWith(".$BASE_APP_HOST")
}

/**
 * Loads the stored authorization (assertion) url in an off-screen web view, so the site's
 * session cookie is set before the reader opens a site page. Nothing happens without one.
 */
@SuppressLint("SetJavaScriptEnabled")
fun Context.loadAssertionUrlInBackground() {
    val url = Prefs.getAuthAssertionUrl()
    // An empty stored value means no assertion url, so no web view is made.
    if (url.isEmpty()) return
    // The application context keeps this view from holding on to an activity.
    WebView(applicationContext).apply {
        settings.javaScriptEnabled = true
        webViewClient = WebViewClient()
        // Only the site's own pages get the app's headers. Any other host is loaded without them.
        if (url.isBaseAppDomain()) loadUrl(url, getDefaultHeader()) else loadUrl(url)
    }
}

/**
 * Appends the custom parameters to url, with their macros filled in: [width] and [height] (in
 * dp), [asset_id], [title] and [timestamp]. With no custom parameters the url is returned as it is.
 */
fun appendMacrosToUrl(url: String, card: Card?, customParams: String, height: Int, width: Int): String {
    // With no url or no parameters there is nothing to join.
    if (url.isEmpty() || customParams.isEmpty()) return url
    // A leading '?' or '&' is dropped so the join below never gives "??" or "?&". The asset id and
    // title are url-encoded; the numbers need no encoding.
    val params = customParams.trimStart('?', '&')
        .replace("[width]", width.toString())
        .replace("[height]", height.toString())
        .replace("[asset_id]", Uri.encode(card?.uuid ?: ""))
        .replace("[title]", Uri.encode(card?.title ?: ""))
        .replace("[timestamp]", System.currentTimeMillis().toString())
    // For example, "a/v?id=1" with "&w=[width]" and a width of 320 gives "a/v?id=1&w=320".
    return url + (if (url.contains("?")) "&" else "?") + params
}
