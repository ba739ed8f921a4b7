/*
 * Shows a web page in a WebView and takes its address from the fragment arguments that newInstance
 * writes. onViewCreated enables JavaScript and DOM storage and then loads that address. The
 * starting address and every http link the page follows are loaded with getDefaultHeader headers
 * when isBaseAppDomain holds, and without extra headers otherwise.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.databinding.FragmentWebkitBinding
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.network.FullScreenWebChromeClient
import com.callavia.android.utilities.network.getDefaultHeader
import com.callavia.android.utilities.network.isBaseAppDomain

class WebkitFragment : Fragment(R.layout.fragment_webkit) {

    companion object {
        private const val URL = "url"

        fun newInstance(url: String): WebkitFragment {
            val frag = WebkitFragment()
            val args = Bundle()
            args.putString(URL, url)
            frag.arguments = args
            return frag
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentWebkitBinding.bind(view)
        val webview = binding.webview
        // A missing argument becomes an empty string. That skips the initial load below, but the
        // analytics screen event is still sent.
        val url = arguments?.getString(URL) ?: ""

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.webChromeClient = FullScreenWebChromeClient(binding.root.activity())
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request gives the text "null", which fails the http check and leaves the
                // WebView to handle the link its default way.
                val url = request?.url.toString()
                if (!url.startsWith("http")) {
                    return false
                }
                if (url.isBaseAppDomain()) {
                    webview.loadUrl(url, getDefaultHeader())
                } else {
                    webview.loadUrl(url)
                }
                // Returning true stops the WebView from loading the link itself, because the link
                // was already loaded above with the chosen headers.
                return true
            }
        }
        if (url.isNotEmpty()) {
            if (url.isBaseAppDomain()) {
                webview.loadUrl(url, getDefaultHeader())
            } else {
                webview.loadUrl(url)
            }
        }
        AnalyticsCollector.sendScreenEvent("Webkit | $url")
    }
}
