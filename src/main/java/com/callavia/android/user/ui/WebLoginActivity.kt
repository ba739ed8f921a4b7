/*
 * Shows a web login page in a WebView and turns the auth cookie it sets into an app login.
 * onCreate clears old cookies and installs a client that checks cookies on each navigation. It
 * then loads the login URL with an API version header and observes the UserViewModel's loading,
 * error and logged-in states. Once the view model reports a login, a dialog confirms it, and its
 * button closes the activity. The calledFrom value from the launching intent picks the dialog text
 * and whether the subscribe flow starts before closing.
 */
package com.callavia.android.user.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.X_CALLAVIA_NOW_API_VERSION
import com.callavia.android.databinding.ActionbarBinding
import com.callavia.android.databinding.ActivityWebLoginBinding
import com.callavia.android.user.CALLED_FROM
import com.callavia.android.user.FROM_PAYWALL
import com.callavia.android.user.FROM_SUBSCRIPTION
import com.callavia.android.user.FROM_SUBSCRIPTION_NEW_ACCOUNT
import com.callavia.android.user.RULE_JSON
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint
import java.util.HashMap

@AndroidEntryPoint(AppCompatActivity::class)
class WebLoginActivity: Hilt_WebLoginActivity() {
    private val viewModel by viewModels<UserViewModel>()
    private lateinit var binding: ActivityWebLoginBinding
    /**
     * Stays empty when the intent has no CALLED_FROM extra, so neither subscription branch below
     * runs.
     */
    private var calledFrom = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()

        if (intent.hasExtra(CALLED_FROM)) {
            calledFrom = intent.getStringExtra(CALLED_FROM) ?: ""
        }

        val webSettings = binding.webView.settings
        webSettings.javaScriptEnabled = true

        try {
            val cookieManager = CookieManager.getInstance()
            // Wiping cookies first stops a cookie left from an earlier session from being taken as
            // this login. A failure is printed and ignored.
            cookieManager.removeAllCookies(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                try {
                    // Once the login page sets the auth cookie, hand its value to the view model
                    val cookieManager = CookieManager.getInstance()
                    // If getCookie gives null for this URL, the split throws, the catch prints it,
                    // and loading falls through to the default handling.
                    val cookies = cookieManager.getCookie(request.url.toString())
                    val strings = cookies.split("; ")
                    strings.forEach {
                        if (it.startsWith("tncms-auth=")) {
                            // substring(11) drops the 11-character "tncms-auth=" prefix, so
                            // "tncms-auth=abc" passes "abc". Returning true stops the WebView from
                            // loading this navigation.
                            viewModel.authenticateByCookie(it.substring(11), calledFrom)
                            return true
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // No auth cookie yet, so the WebView's default handling decides.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        val headers: MutableMap<String, String> = HashMap()
        headers[X_CALLAVIA_NOW_API_VERSION] = "3.0"

        // The return parameter is built from the package name, giving the login page an
        // app-specific address to send the user back to. That navigation also passes through
        // shouldOverrideUrlLoading above.
        binding.webView.loadUrl("https://news.example/tncms/auth/federated/?source=native&return=${packageName}://login", headers)

        viewModel.isLoading.observe(this) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            if (isLoading) {
                // Hides the keyboard while a request runs so it does not cover the progress bar.
                hideKeyboard(this)
            }
        }

        viewModel.showError.observe(this) { message ->
            if (message != null) {
                showErrorDialog(message)
                // Acknowledges the error to the view model once its dialog is shown.
                viewModel.consumeError()
            }
        }

        viewModel.userLoggedIn.observe(this) { userLoggedIn ->
            if (userLoggedIn) {
                // Reports the login as handled to the view model before the confirmation dialog is
                // built.
                viewModel.loginCompleted()
                var message = getString(R.string.login_successful)
                if (calledFrom == FROM_SUBSCRIPTION) {
                    message = getString(R.string.thank_you_for_purchase_again)
                }
                val dialog = DialogSimpleMessage.Builder()
                    .setMessage(message)
                    .setYesListener {
                        if (calledFrom == FROM_SUBSCRIPTION_NEW_ACCOUNT) {
                            // A new account made from the subscription path goes on to the paywall
                            // flow. The rule JSON is passed along, or an empty string when the
                            // extra is missing.
                            launchSubscribeFlow(this, FROM_PAYWALL,intent.getStringExtra(RULE_JSON).orEmpty())
                        }
                        // Closes the activity on confirm in every case, including after the
                        // subscribe flow starts.
                        finish()
                    }
                dialog.show(supportFragmentManager)

                PromptUtil.actionTriggered(5, this)
            }
        }
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setCustomView(R.layout.actionbar)
            // OR-ing keeps the current display flags and adds the custom-view flag.
            actionBar.setDisplayOptions(actionBar.getDisplayOptions() or ActionBar.DISPLAY_SHOW_CUSTOM)
            val actionBarBinding = ActionbarBinding.bind(actionBar.customView)
            actionBarBinding.ivAction.visibility = View.GONE
            actionBarBinding.ivBackImgTop.visibility = View.VISIBLE
            actionBarBinding.ivBackImgTop.setColorFilter(CustomizationConfig.navBarTextColor)
            actionBarBinding.ivBackImgTop.setOnClickListener { finish() }
            ProfileConfig.loadHeader(actionBarBinding.ivLogo)
            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
        }
    }

    private fun showErrorDialog(message: String) {
        // Shows the message in a simple dialog hosted by this activity's fragment manager.
        DialogSimpleMessage.create(message, getSupportFragmentManager())
    }
}
