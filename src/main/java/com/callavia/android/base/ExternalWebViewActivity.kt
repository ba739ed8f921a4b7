/*
 * Shows a web page in a WebView under a branded action bar with a banner ad, and covers it with a
 * native paywall overlay when the page asks for one. onCreate wires everything: on each page
 * start, script injected into the page either flags the user as a subscriber or listens for a page
 * event that calls back into the JavaScript bridge. The bridge runs off the UI thread and hands
 * off to loadPaywallScreen, which posts setRestricted. The URL comes from the "url" extra set by
 * create, and requests to the app's own domain carry the default headers. onResume reloads that
 * URL whenever the activity comes back with the overlay visible, and file chooser requests from
 * the page go to the photo picker registered in onCreate.
 */
package com.callavia.android.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar

import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.ActionbarWebviewBinding
import com.callavia.android.databinding.ActivityExternalWebViewBinding
import com.callavia.android.feed.model.Card
import com.callavia.android.user.UserProfile
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.network.FullScreenWebChromeClient
import com.callavia.android.utilities.network.getDefaultHeader
import com.callavia.android.utilities.network.isBaseAppDomain
import com.callavia.android.utilities.share
import com.callavia.android.utilities.showBannerAd

class ExternalWebViewActivity : BaseActivity() {

    /**
     * Assigned first thing in onCreate; the WebView callbacks, action bar listeners and onResume
     * all read it afterwards.
     */
    lateinit var binding: ActivityExternalWebViewBinding

    @SuppressLint("NewApi", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExternalWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()
        // A local captured by both the picker result lambda and onShowFileChooser, so it always
        // holds the callback of the most recent chooser request.
        var mFilePathCallback: ValueCallback<Array<Uri>>? = null

        // Registered during onCreate because activity result launchers must exist before the
        // activity is started. A null uri (picker cancelled) answers the page with no file, so its
        // file input is free for the next chooser.
        val pickMedia =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                mFilePathCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
            }

        showBannerAd(binding.includeAd, AppConfig.topicAdUnit)

        with(binding.webView) {
            // Cached resources and back history are dropped on every opening, so the back button's
            // canGoBack only sees pages visited in this activity.
            clearCache(true)
            clearHistory()
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Exposed to page script as the global interfaceName, which the listener injected in
            // onPageStarted calls. Its methods are invoked on a WebView background thread, not the
            // UI thread.
            addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun getPayWallEvent(data: String?) {
                    data?.let {
                        Log.w("javascriptData", it)
                        // The page sends JSON.stringify('NativePaywall'), which arrives wrapped in
                        // double quotes, so quotes are stripped before the case-insensitive
                        // compare; "\"NativePaywall\"" becomes NativePaywall and matches.
                        if (it.isNotEmpty() && it.replace(
                                "\"".toRegex(),
                                ""
                            )
                                .equals("NativePaywall", ignoreCase = true)
                        ) {
                            // Subscribers never see the overlay, even if the page fires the event.
                            if (!UserProfile.isSubscriber()) {
                                // Hides the spinner at once, since a page showing a paywall may
                                // never reach onPageFinished; on the UI thread, as this runs off it.
                                runOnUiThread { binding.progressBar.visibility = View.GONE }
                                loadPaywallScreen()
                            }
                        }
                    }
                }

            }, "interfaceName")

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                    // Runs on every page start, including navigations reloaded through
                    // shouldOverrideUrlLoading. Subscribers get a window flag; everyone else gets
                    // a listener for the ShowNowappPaywall DOM event that forwards to the bridge.
                    if (UserProfile.isSubscriber()) {
                        this@with.loadUrl("javascript:window.nowapp_in_app_purchase = true;")
                    } else {
                        this@with.loadUrl("javascript:window.nowapp_event =(function() {javascript:document.addEventListener('ShowNowappPaywall', function(){var event_payWall = JSON.stringify('NativePaywall');interfaceName.getPayWallEvent(event_payWall);});})();")
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?, request: WebResourceRequest?
                ): Boolean {
                    // A null request turns into the string "null", which fails the http check
                    // below and is left to the WebView.
                    val url = request?.url.toString()
                    // Non-http schemes (mailto:, tel:, etc) are left to the WebView itself.
                    if (!url.startsWith("http")) return false

                    // Links are reloaded here rather than followed, so every navigation inside the
                    // app's domain carries the default headers, not only the first load. Returning
                    // true tells the WebView this code has handled the load.
                    if (url.isBaseAppDomain()) {
                        this@with.loadUrl(url, getDefaultHeader())
                    } else {
                        this@with.loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // The spinner shown before the first load is hidden on finish or error, and is
                    // not shown again for later navigations.
                    binding.progressBar.visibility = View.GONE
                }

                override fun onReceivedError(
                    view: WebView, request: WebResourceRequest, error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    binding.progressBar.visibility = View.GONE
                }
            }

            webChromeClient = object : FullScreenWebChromeClient(this@ExternalWebViewActivity) {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams,
                ): Boolean {
                    // Returning true below commits to answering this callback, which the pickMedia
                    // result handler does. The page's accepted file types are not consulted; the
                    // picker always offers images and videos.
                    mFilePathCallback = filePathCallback
                    pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    return true
                }
            }
        }
        binding.progressBar.visibility = View.VISIBLE

        // Load the page
        val url = intent.getStringExtra("url")
        // With no "url" extra nothing loads, and the spinner stays visible.
        url?.let {
            if (it.isBaseAppDomain()) {
                binding.webView.loadUrl(it, getDefaultHeader())
            } else {
                binding.webView.loadUrl(it)
            }

            AnalyticsCollector.sendScreenEvent("Link: $it")
        }

    }

    /**
     * Called from the bridge thread, so the overlay is built on the UI thread.
     */
    fun loadPaywallScreen() {
        runOnUiThread {
            setRestricted()
        }

    }


    override fun onResume() {
        super.onResume()
        // Reloads the URL the activity was opened with, not the page currently shown, and hides
        // the overlay first so the page is reachable again.
        if (binding.clRestricted.clRestricted.visibility == View.VISIBLE) {
            binding.clRestricted.clRestricted.visibility = View.GONE
            val url = intent.getStringExtra("url")
            url?.let {
                if (it.isBaseAppDomain()) {
                    binding.webView.loadUrl(it, getDefaultHeader())
                } else {
                    binding.webView.loadUrl(it)
                }
            }
        }

    }

    /**
     * Builds the paywall overlay. The subscribe button appears only when subscription products are
     * configured, and the login link only for logged-out users. Each call replaces the previous
     * click listeners.
     */
    private fun setRestricted() {
        val clRestrictedBinding = binding.clRestricted
        clRestrictedBinding.clRestricted.visibility = View.VISIBLE

        clRestrictedBinding.bSubscribe.visibility =
            if (ProfileConfig.subscribeProducts.isNotEmpty()) View.VISIBLE else View.GONE

        CustomizationConfig.setSelectedColors(clRestrictedBinding.bSubscribe)
        clRestrictedBinding.bSubscribe.setOnClickListener {
            launchSubscribeFlow(this, "paywall")
        }
        clRestrictedBinding.tvLogin.visibility =
            if (UserProfile.isLoggedIn()) View.GONE else View.VISIBLE
        clRestrictedBinding.tvLogin.setOnClickListener {
            launchLoginFlow(this, "paywall")
        }
    }

    @SuppressLint("NewApi")
    private fun setupActionBar() {
        // Without a support action bar none of this styling or the custom buttons apply.
        val actionBar = supportActionBar
        actionBar?.apply {
            setBackgroundDrawable(ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            setDisplayShowTitleEnabled(false)
            setCustomView(R.layout.actionbar_webview)
            // The flag is OR-ed in so the display options already set are kept.
            displayOptions = displayOptions or ActionBar.DISPLAY_SHOW_CUSTOM
            // Bound only after setCustomView, since customView is null until then.
            val customViewBinding = ActionbarWebviewBinding.bind(customView)
            customViewBinding.ivBackImgTop.setColorFilter(CustomizationConfig.navBarTextColor)
            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
            customViewBinding.icClose.setColorFilter(CustomizationConfig.navBarTextColor)
            customViewBinding.icShare.setColorFilter(CustomizationConfig.navBarTextColor)
            customViewBinding.icClose.setColorFilter(CustomizationConfig.navBarTextColor)
            customViewBinding.icClose.setOnClickListener { finish() }
            customViewBinding.icShare.setOnClickListener {
                // Shares the page currently shown; a missing title or URL becomes an empty string.
                share(Card(
                    title = binding.webView.title.orEmpty(),
                    type = "link",
                    url = binding.webView.url.orEmpty()
                ), this@ExternalWebViewActivity)
            }
            ProfileConfig.loadHeader(customViewBinding.imgHeaderLogo)
            customViewBinding.ivBackImgTop.setOnClickListener {
                // Going back hides the overlay, since it belonged to the page being left.
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack()
                    binding.clRestricted.clRestricted.visibility = View.GONE
                } else {
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * The url may be null, in which case the activity opens without loading anything. No
         * new-task flag is added, so the context should be an Activity.
         */
        fun create(context: Context, url: String?) {
            val intent = Intent(context, ExternalWebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
