/*
 * Shows one form that switches between logging in and creating an account, colours it from
 * CustomizationConfig, and passes the input to UserViewModel. Results come back through the view
 * model's LiveData observers, and each handled event is reported back (consumeError,
 * loginCompleted, signUpCompleted, emailSentProcessed). The CALLED_FROM extra picks the starting
 * mode, whether the stored user name is prefilled, and what follows a login: the subscribe flow,
 * or a success dialog that closes the screen. The login observer and onResume share
 * loginSuccessShown, so the success dialog appears at most once per screen.
 */
package com.callavia.android.user.ui

import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.ActionbarBinding
import com.callavia.android.databinding.ActivityLoginBinding
import com.callavia.android.user.CALLED_FROM
import com.callavia.android.user.FROM_SUBSCRIPTION
import com.callavia.android.user.FROM_SUBSCRIPTION_NEW_ACCOUNT
import com.callavia.android.user.RULE_JSON
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.continueSubscribeFlow
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.hideKeyboard
import com.callavia.android.utilities.network.loadAssertionUrlInBackground
import com.callavia.android.base.BaseActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt generates Hilt_LoginActivity as a subclass of BaseActivity, so this class extends the
 * generated one to get injection.
 */
@AndroidEntryPoint(BaseActivity::class)
class LoginActivity: Hilt_LoginActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * viewModels() ties the view model to this activity, so it outlives a recreation of the screen
     * and keeps its LiveData values.
     */
    private val viewModel: UserViewModel by viewModels()
    /**
     * Flipped by tvCreateAccount; this initial value is overwritten by the toggleSignup call in
     * onCreate.
     */
    private var isSignup: Boolean = true
    /**
     * Stays empty when the extra is missing or null, which matches neither subscription constant,
     * so the caller is treated as a plain login.
     */
    private var calledFrom: String = ""
    // Set once this screen shows the login success dialog, so onResume does not show it again;
    // kept in the saved state, so a screen the system makes again (rotation) does not either.
    private var loginSuccessShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before onResume can run, so a recreated screen that already showed the dialog
        // starts with the flag set.
        loginSuccessShown = savedInstanceState?.getBoolean("login_success_shown") ?: false
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()

        if (intent.hasExtra(CALLED_FROM)) {
            calledFrom = intent.getStringExtra(CALLED_FROM) ?: ""
        }

        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        // Callers from "subscription" cannot switch to signup, and the stored user name is
        // prefilled below instead.
        binding.tvCreateAccount.visibility = if (calledFrom != FROM_SUBSCRIPTION) View.VISIBLE else View.GONE
        // Tints the top icon with the button colours so it matches bLogin.
        binding.ivTop.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
        binding.ivTop.setColorFilter(CustomizationConfig.buttonTextColor)

        CustomizationConfig.setSelectedColors(binding.bLogin)

        CustomizationConfig.setOutlineColors(binding.etEmail)
        CustomizationConfig.setOutlineColors(binding.etPassword)
        CustomizationConfig.setOutlineColors(binding.etConfirmPassword)

        binding.tvLogin.setTextColor(CustomizationConfig.sectionHeaderColor)

        binding.tvForgotPassword.setTextColor(CustomizationConfig.sectionHeaderColor)
        arrayOf(
            binding.labelEmail,
            binding.labelConfirmPassword,
            binding.labelPassword,
            binding.etEmail,
            binding.etPassword,
            binding.etConfirmPassword,
            binding.tvResetPassword,
            binding.tvOr,
            binding.tvCreateAccount
        ).forEach {
            it.setTextColor(CustomizationConfig.sectionTextColor)
        }

        // Only the "subscription" caller gets the stored user name here; other callers start with
        // whatever the layout holds.
        if (calledFrom == FROM_SUBSCRIPTION) {
            binding.etEmail.setText(UserProfile.userName)
        }

        binding.tvResetPassword.paintFlags = binding.tvResetPassword.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.tvCreateAccount.paintFlags = binding.tvResetPassword.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.tvResetPassword.setOnClickListener {
            ExternalWebViewActivity.create(this, "https://publisher.example/users/forgot")
        }

        // A null rememberMe hides the box but still leaves it checked, so authenticate and
        // createNewUser then receive true.
        binding.cbRememberMe.isVisible = NavigationConfig.rememberMe != null
        binding.cbRememberMe.isChecked = NavigationConfig.rememberMe ?: true
        binding.cbRememberMe.buttonTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
        binding.cbRememberMe.setTextColor(CustomizationConfig.sectionTextColor)

        binding.tvCreateAccount.setOnClickListener {
            toggleSignup(!isSignup)
        }
        // Starts in signup mode only for the new-account caller; this call also installs the first
        // bLogin listener and sends the first screen event.
        toggleSignup(calledFrom == FROM_SUBSCRIPTION_NEW_ACCOUNT)



        // Set once, because the button is only visible in login mode; it sends the trimmed email
        // and no password.
        binding.bEmailLogin.setOnClickListener {
            val email = binding.etEmail.text.toString().trim()
            viewModel.sendEmailLoginLink(email)
        }

        // Hides the keyboard as soon as a request starts, so the progress bar is not covered.
        viewModel.isLoading.observe(this) { isLoad ->
            binding.progressBar.visibility = if (isLoad) View.VISIBLE else View.GONE
            if (isLoad) {
                hideKeyboard(this)
            }
        }

        // A LiveData passes its latest value to each new observer, so the error is reported back
        // after the dialog to keep a recreated screen from showing it again.
        viewModel.showError.observe(this) { error ->
            if (error != null) {
                showErrorDialog(error)
                viewModel.consumeError()
            }
        }

        val loginObserver = Observer<Boolean> {
            if (it) {
                viewModel.loginCompleted()
                // Preload authorization urls
                this.loadAssertionUrlInBackground()
                // The new-account caller never sees a dialog: a non-subscriber continues into the
                // subscribe flow with the RULE_JSON extra (empty when absent), and the screen
                // closes either way.
                if(calledFrom  == FROM_SUBSCRIPTION_NEW_ACCOUNT){
                    if(!UserProfile.isSubscriber()){
                        val ruleJson = intent.getStringExtra(RULE_JSON) ?: ""
                        continueSubscribeFlow(this, ruleJson)
                    }
                    finish()
                }
                else
                {
                    // The "subscription" caller gets the purchase message; every other caller gets
                    // the plain login message.
                    val thanksMessage = if (calledFrom == FROM_SUBSCRIPTION) {
                        getString(R.string.thank_you_for_purchase_again)
                    } else getString(R.string.login_successful)
                    DialogSimpleMessage.Builder().setMessage(thanksMessage)
                        .setYesListener {
                            finish()
                        }.show(supportFragmentManager)
                    // Stops onResume from stacking a second dialog on top of this one.
                    loginSuccessShown = true

                    PromptUtil.actionTriggered(5, this)
                }

            }
        }
        viewModel.userLoggedIn.observe(this, loginObserver)

        // After a signup the form returns to login mode and hides the switch link, so the user
        // cannot return to signup.
        viewModel.userSignedUp.observe(this) {
            if (it) {
                viewModel.signUpCompleted()
                toggleSignup(false)
                binding.tvCreateAccount.visibility = View.GONE
            }
        }

        // The success text goes through the same simple message dialog as errors.
        viewModel.emailSent.observe(this) {
            if (it) {
                showErrorDialog(getString(R.string.email_link_success))
                viewModel.emailSentProcessed()
            }
        }
    }

    /**
     * Each call replaces the bLogin click listener, so only the action for the current mode is
     * wired, and sets every text and visibility that differs between the modes.
     */
    private fun toggleSignup(isSignup: Boolean) {
        this.isSignup = isSignup
        if (isSignup) {
            binding.tvCreateAccount.setText(R.string.login_with_existing_account)
            binding.bLogin.setText(R.string.signup)
            binding.tvLogin.setText(R.string.create_account)
            binding.tvForgotPassword.setText(R.string.already_have_an_account)
            binding.layoutTextInputConfirmPassword.visibility = View.VISIBLE
            // Cleared on every switch into signup, so a confirmation typed during an earlier
            // signup is not reused.
            binding.etConfirmPassword.setText("")
            binding.labelConfirmPassword.visibility = View.VISIBLE
            binding.bLogin.setOnClickListener {
                val email = binding.etEmail.text.toString().trim()
                val password = binding.etPassword.text.toString()
                val confirmPassword = binding.etConfirmPassword.text.toString()
                // Both password fields go to the view model unchecked; any match test happens
                // there.
                viewModel.createNewUser(
                    email,
                    password,
                    confirmPassword,
                    calledFrom,
                    binding.cbRememberMe.isChecked
                )
            }

            binding.bEmailLogin.visibility = View.GONE
            binding.tvResetPassword.visibility = View.GONE
            binding.tvOr.visibility = View.GONE

            // Sent on every switch, including the first call from onCreate.
            AnalyticsCollector.sendSegmentScreenEvent("Signup")
        } else {
            binding.tvCreateAccount.setText(R.string.create_an_account)
            binding.bLogin.setText(R.string.login)
            binding.tvLogin.setText(R.string.log_in)
            binding.tvForgotPassword.setText(R.string.forgot_your_password)
            binding.layoutTextInputConfirmPassword.visibility = View.GONE
            binding.labelConfirmPassword.visibility = View.GONE
            binding.bLogin.setOnClickListener {
                val email = binding.etEmail.text.toString().trim()
                val password = binding.etPassword.text.toString()
                viewModel.authenticate(email, password, calledFrom, binding.cbRememberMe.isChecked)
            }
            // In login mode the email-link button depends on ProfileConfig, while in signup mode
            // it is always hidden.
            binding.bEmailLogin.visibility =
            if (ProfileConfig.showRequestLoginLinkButton()) View.VISIBLE else View.GONE
            binding.tvResetPassword.visibility = View.VISIBLE
            binding.tvOr.visibility = View.VISIBLE
            AnalyticsCollector.sendSegmentScreenEvent("Login")

        }
    }

    /**
     * When there is no support action bar, the whole block is skipped, including the status bar
     * colour.
     */
    private fun setupActionBar() {
        supportActionBar?.apply {
            setBackgroundDrawable(ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            setDisplayShowTitleEnabled(false)
            setCustomView(R.layout.actionbar)
            // setCustomView alone does not display the view; the DISPLAY_SHOW_CUSTOM flag must be
            // added.
            displayOptions = displayOptions or ActionBar.DISPLAY_SHOW_CUSTOM
            val bindingAction = ActionbarBinding.bind(customView)
            bindingAction.ivAction.visibility = View.GONE
            bindingAction.ivBackImgTop.visibility = View.VISIBLE
            bindingAction.ivBackImgTop.setColorFilter(CustomizationConfig.navBarTextColor)
            // The back image closes the screen without any login result.
            bindingAction.ivBackImgTop.setOnClickListener {
                finish()
            }

            ProfileConfig.loadHeader(bindingAction.ivLogo)

            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
        }
    }

    /**
     * Used for success notices as well as errors.
     */
    private fun showErrorDialog(error: String) {
        DialogSimpleMessage.create(error, supportFragmentManager)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Key matches the one read in onCreate.
        outState.putBoolean("login_success_shown", loginSuccessShown)
    }

    override fun onResume() {
        super.onResume()

        // Any caller but "subscription" that resumes while already logged in gets the success
        // dialog, once: not again when the screen showed it already.
        if (UserProfile.isLoggedIn() && !loginSuccessShown) {
            // The "subscription" caller gets no dialog here, so it stays on the form even when
            // already logged in.
            if (calledFrom != FROM_SUBSCRIPTION) {
                DialogSimpleMessage.Builder().setMessage(getString(R.string.login_successful))
                    .setYesListener {
                        finish()
                    }.show(supportFragmentManager)
                loginSuccessShown = true
                PromptUtil.actionTriggered(5, this)
            }
        }

    }

}
