/*
 * Binds the account step's views, takes the activity-scoped OnboardingViewModel that the
 * onboarding steps share, applies the configured colours, and hands each button's tap to that view
 * model, which switches the step shown; each resume logs a screen event.
 */
package com.callavia.android.onboarding.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.databinding.FragmentAuthenticationBinding
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector

/**
 * The account step: create an account or log in to an existing one. Its title and description
 * come from the navigation config when set.
 */
class AuthenticationFragment : Fragment(R.layout.fragment_authentication) {

    private lateinit var binding: FragmentAuthenticationBinding
    private lateinit var viewModel: OnboardingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentAuthenticationBinding.bind(view)
        // Scoped to the activity rather than this fragment, so every onboarding step that asks for
        // it this way gets the same instance and the same current step.
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        // An empty config value keeps the layout's own text. The getter is called twice: once for
        // the test and once for the value.
        if (NavigationConfig.getLoginTitle().isNotEmpty()) binding.tvHeader.text = NavigationConfig.getLoginTitle()
        if (NavigationConfig.getLoginDescription().isNotEmpty()) binding.tvDescription.text = NavigationConfig.getLoginDescription()
        binding.ivTop.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
        binding.ivTop.setColorFilter(CustomizationConfig.buttonTextColor)

        // Create account is styled as the main action and Log in as the secondary one.
        CustomizationConfig.setSelectedColors(binding.bCreateAccount)
        CustomizationConfig.setUnselectedColors(binding.bLogin)
        binding.bCreateAccount.setOnClickListener { viewModel.showFragment(OnboardingFragment.SIGN_UP_FRAGMENT) }
        binding.bLogin.setOnClickListener { viewModel.showFragment(OnboardingFragment.LOGIN_FRAGMENT) }
    }

    override fun onResume() {
        // Sent on every resume, so coming back to this step from another app logs the screen
        // again.
        super.onResume()
        AnalyticsCollector.sendScreenEvent("Onboarding (Account)")
    }
}
