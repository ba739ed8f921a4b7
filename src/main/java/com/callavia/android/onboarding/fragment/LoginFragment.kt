/*
 * Builds the onboarding login screen: an email and password form with a remember-me box, a
 * reset-password link and an optional request-login-link button. Authentication runs in a
 * fragment-scoped UserViewModel. Its loading, error and logged-in LiveData are relayed into the
 * activity-scoped OnboardingViewModel, a keyboard hide and dialogs. On login it starts loading the
 * assertion URL in the background and shows a success dialog. Confirming that dialog moves
 * onboarding to the notification step.
 */
package com.callavia.android.onboarding.fragment

import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider

import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.FragmentLoginBinding
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.hideKeyboard
import com.callavia.android.utilities.network.loadAssertionUrlInBackground

import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class LoginFragment : Hilt_LoginFragment() {

    private lateinit var binding: FragmentLoginBinding
    private lateinit var viewModel: OnboardingViewModel

    /**
     * Scoped to this fragment, unlike the onboarding view model, so the authentication state lasts
     * only as long as this fragment.
     */
    private val userViewModel: UserViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // Both are assigned before the listeners and observers below are set up, because those use
        // them.
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)
        binding = FragmentLoginBinding.inflate(inflater, container, false)

        binding.ivTop.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
        binding.ivTop.setColorFilter(CustomizationConfig.buttonTextColor)

        CustomizationConfig.setSelectedColors(binding.bLogin)
        CustomizationConfig.setOutlineColors(binding.etEmail)
        CustomizationConfig.setOutlineColors(binding.etPassword)

        binding.tvResetPassword.paintFlags = binding.tvResetPassword.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.tvResetPassword.setOnClickListener {
            ExternalWebViewActivity.create(requireActivity(), "https://news-site.example//users/forgot")
        }
        binding.bLogin.setOnClickListener {
            userViewModel.authenticate(
                email = binding.etEmail.text.toString().trim(),
                password = binding.etPassword.text.toString(),
                loginSource = "onboarding",
                rememberUser = binding.cbRememberMe.isChecked)
        }

        binding.bEmailLogin.setOnClickListener {
            viewModel.showFragment(OnboardingFragment.EMAIL_LOGIN_FRAGMENT)
        }

        binding.bEmailLogin.visibility = if (ProfileConfig.showRequestLoginLinkButton()) View.VISIBLE else View.GONE

        // rememberMe has three states. When it is null, the box is hidden but still checked by
        // default, so login sends rememberUser = true. When it is false, the box is shown
        // unchecked. When it is true, the box is shown checked.
        binding.cbRememberMe.visibility = if (NavigationConfig.rememberMe == null) View.GONE else View.VISIBLE
        binding.cbRememberMe.isChecked = NavigationConfig.rememberMe ?: true
        binding.cbRememberMe.buttonTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)

        userViewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            viewModel.isLoading().postValue(loading)
            if (loading) {
                hideKeyboard(requireActivity())
            }
        }

        userViewModel.showError.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                showErrorDialog(error)
                // The observer ignores null, and the error is consumed right after its dialog is
                // created.
                userViewModel.consumeError()
            }
        }

        userViewModel.userLoggedIn.observe(viewLifecycleOwner) { isLoggedIn ->
            if (isLoggedIn) {
                requireContext().loadAssertionUrlInBackground()
                DialogSimpleMessage.Builder()
                    .setTitle(getString(R.string.success))
                    .setMessage(getString(R.string.login_successful))
                    .setYesListener {
                        // Navigation waits for the user to confirm the dialog rather than
                        // happening the moment login succeeds.
                        viewModel.showFragment(OnboardingFragment.NOTIFICATION_FRAGMENT)
                    }
                    .show(childFragmentManager)
                PromptUtil.actionTriggered(5, requireContext())
                // Completion is reported right after the dialog is shown, before the user confirms
                // it.
                userViewModel.loginCompleted()
            }
        }

        return binding.root
    }

    private fun showErrorDialog(message: String) {
        DialogSimpleMessage.create(message, childFragmentManager)
    }
}
