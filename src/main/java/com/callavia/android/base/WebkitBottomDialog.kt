/*
 * Shows a web page inside a bottom sheet. create() stores the URL in the fragment's arguments and
 * shows the sheet. onViewCreated then sets up the WebView and loads the page. Requests to the
 * app's own domain get getDefaultHeader() attached, both for the first load and for links followed
 * inside the page. onStart sets the sheet to 85% of the window height and keeps it expanded, so
 * the Done button is the sheet's own way to close it.
 */
package com.callavia.android.base

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.callavia.android.R
import com.callavia.android.databinding.WebkitBottomDialogBinding
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.getWindowHeight
import com.callavia.android.utilities.network.FullScreenWebChromeClient
import com.callavia.android.utilities.network.getDefaultHeader
import com.callavia.android.utilities.network.isBaseAppDomain

class WebkitBottomDialog : BottomSheetDialogFragment(R.layout.webkit_bottom_dialog) {
    /**
     * The getter reads the arguments on every access, and requireArguments() throws if none were
     * set, so an instance needs to come from create().
     */
    private val urlString: String
        get() = requireArguments().getString("url", "")

    override fun getTheme(): Int {
        return R.style.AppBottomSheetDialogTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = WebkitBottomDialogBinding.bind(view)
        with(binding.webView) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            // urlString comes from the arguments create() sets, so a recreated sheet keeps it; an
            // empty string just leaves the page blank.
            if (urlString.isNotEmpty()) {
                // Only URLs that pass isBaseAppDomain() get the default headers; any other URL
                // loads without extra headers.
                if (urlString.isBaseAppDomain()) {
                    this.loadUrl(urlString, getDefaultHeader())
                } else {
                    this.loadUrl(urlString)
                }
            }

            webChromeClient = FullScreenWebChromeClient(binding.root.activity())

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url.toString()
                    // This check also matches "https". For any other scheme, returning false lets
                    // the WebView handle the URL itself.
                    if (!url.startsWith("http"))
                        return false
                    // this@with is the WebView being configured here, not the view parameter.
                    // Loading the URL again here lets in-page navigation to the app domain carry
                    // the headers too.
                    if (url.isBaseAppDomain()) {
                        this@with.loadUrl(url, getDefaultHeader())
                    } else {
                        this@with.loadUrl(url)
                    }
                    // Returning true tells the WebView that this navigation was handled by the
                    // loadUrl call above.
                    return true
                }
            }
        }

        binding.btnDone.setOnClickListener {
            dismiss()
        }
        // The screen event is sent each time the view is created, so a recreated sheet reports the
        // link again.
        AnalyticsCollector.sendScreenEvent("Link: " + urlString)
    }

    override fun onStart() {
        super.onStart()

        dialog?.let { dialog ->
            val bottomSheet =
                dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // If the fragment is not attached to an activity, windowHeight falls back to 0, which
            // gives the sheet a height of 0.
            val windowHeight = activity?.getWindowHeight() ?: 0

            val layoutParams = bottomSheet.layoutParams
            // The multiply comes before the integer divide, so a 2001 px window gives 2001 * 85 /
            // 100 = 1700 px.
            layoutParams.height = (windowHeight * 85) / 100
            bottomSheet.layoutParams = layoutParams

            val behaviour = BottomSheetBehavior.from(bottomSheet)
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
            behaviour.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Any drag is turned straight back into the expanded state, so the sheet
                    // cannot be pulled down to collapse.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        behaviour.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            })
        }
    }

    companion object {
        /**
         * The URL is kept in the fragment's arguments, so it survives the fragment being recreated.
         */
        fun create(url: String, manager: FragmentManager) {
            val fragment = WebkitBottomDialog()
            fragment.arguments = Bundle().apply { putString("url", url) }
            // The sheet is shown under the tag "webkit".
            fragment.show(manager, "webkit")
        }
    }
}
