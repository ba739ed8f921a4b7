/*
 * Styles the sign-up form and passes its fields and the remember-me choice to the fragment-scoped
 * UserViewModel, then follows that view model's LiveData through the flow. A finished sign-up is
 * only acknowledged. The login that follows starts the assertion URL load in the background and
 * shows a success dialog whose yes listener moves the shared OnboardingViewModel to the
 * notification step; the login is then acknowledged. Loading and errors are handled as on the
 * email login step.
 */
package com.callavia.android.onboarding.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentSignUpBinding
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.user.FROM_ONBOARDING
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.hideKeyboard
import com.callavia.android.utilities.network.loadAssertionUrlInBackground
import dagger.hilt.android.AndroidEntryPoint

/**
 * Onboarding sign-up: the new account comes signed in, then onboarding goes on to the
 * notification step, as after a login.
 */
@AndroidEntryPoint(Fragment::class)
class SignupFragment : Hilt_SignupFragment(R.layout.fragment_sign_up) {

    private lateinit var binding: FragmentSignUpBinding
    private lateinit var viewModel: OnboardingViewModel
    private val userViewModel: UserViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSignUpBinding.bind(view)
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        binding.ivTop.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
        binding.ivTop.setColorFilter(CustomizationConfig.buttonTextColor)
        CustomizationConfig.setSelectedColors(binding.bCreateAccount)
        CustomizationConfig.setUnselectedColors(binding.bLogin)
        CustomizationConfig.setOutlineColors(binding.etEmail)
        CustomizationConfig.setOutlineColors(binding.etPassword)
        CustomizationConfig.setOutlineColors(binding.etConfirmPassword)
        // As on the login screen: no remember-me setting hides the box and remembers the user.
        binding.cbRememberMe.visibility = if (NavigationConfig.rememberMe == null) View.GONE else View.VISIBLE
        // With a configured value the box starts at that value; for example, rememberMe false
        // shows the box unchecked.
        binding.cbRememberMe.isChecked = NavigationConfig.rememberMe ?: true
        binding.cbRememberMe.buttonTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)

        binding.bCreateAccount.setOnClickListener {
            // Only the email is trimmed, so spaces in the password and its confirmation count.
            // Neither comparing the two nor checking the email is done in this fragment.
            userViewModel.createNewUser(
                binding.etEmail.text.toString().trim(),
                binding.etPassword.text.toString(),
                binding.etConfirmPassword.text.toString(),
                FROM_ONBOARDING,
                binding.cbRememberMe.isChecked
            )
        }
        // Leaves for the login step without sending anything from this form.
        binding.bLogin.setOnClickListener { viewModel.showFragment(OnboardingFragment.LOGIN_FRAGMENT) }

        userViewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            viewModel.isLoading().postValue(loading)
            if (loading) hideKeyboard(requireActivity())
        }
        userViewModel.showError.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                DialogSimpleMessage.create(error, childFragmentManager)
                userViewModel.consumeError()
            }
        }
        // Only acknowledged; what this step shows next is driven by userLoggedIn below.
        userViewModel.userSignedUp.observe(viewLifecycleOwner) { if (it) userViewModel.signUpCompleted() }
        userViewModel.userLoggedIn.observe(viewLifecycleOwner) { isLoggedIn ->
            if (isLoggedIn) {
                // Started before the dialog, so it runs whether or not the reader confirms.
                requireContext().loadAssertionUrlInBackground()
                // The step changes only from the dialog's yes listener, not directly from this
                // observer.
                DialogSimpleMessage.Builder()
                    .setTitle(getString(R.string.success))
                    .setMessage(getString(R.string.login_successful))
                    .setYesListener { viewModel.showFragment(OnboardingFragment.NOTIFICATION_FRAGMENT) }
                    .show(childFragmentManager)
                // Acknowledged right after the dialog is shown rather than when it is confirmed,
                // so a redelivered true does not stack a second dialog.
                userViewModel.loginCompleted()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsCollector.sendScreenEvent("Onboarding (Sign Up)")
    }
}
