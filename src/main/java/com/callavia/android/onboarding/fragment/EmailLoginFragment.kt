/*
 * Collects an email address and asks the fragment-scoped UserViewModel to send a login link for
 * it, then reacts to that view model's LiveData. Loading is mirrored to the shared
 * OnboardingViewModel, errors open a dialog, and a sent link changes the description and reveals
 * the open-mail button. Each one-shot event is acknowledged back to UserViewModel after it is
 * handled, so it is not handled again when the observer fires anew.
 */
package com.callavia.android.onboarding.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentEmailLoginBinding
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint

/**
 * Sends a one-time login link to the email given; the link opens the app signed in. Once sent,
 * the mail app can be opened from here.
 */
@AndroidEntryPoint(Fragment::class)
class EmailLoginFragment : Hilt_EmailLoginFragment(R.layout.fragment_email_login) {

    private lateinit var binding: FragmentEmailLoginBinding
    private lateinit var viewModel: OnboardingViewModel
    /**
     * Fragment-scoped, so its state lasts only as long as this fragment; the activity-scoped
     * OnboardingViewModel is the one the other steps share.
     */
    private val userViewModel: UserViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentEmailLoginBinding.bind(view)
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        CustomizationConfig.setOutlineColors(binding.etEmail)
        CustomizationConfig.setSelectedColors(binding.bSendEmail)
        CustomizationConfig.setUnselectedColors(binding.bOpenMail)
        binding.bSendEmail.setOnClickListener {
            // Only surrounding whitespace is trimmed. No check is made here, so an empty field is
            // sent as an empty string.
            userViewModel.sendEmailLoginLink(binding.etEmail.text.toString().trim())
        }
        binding.bOpenMail.setOnClickListener {
            // The selector intent targets the email app category, and the chooser lets the reader
            // pick when more than one mail app can handle it.
            val mail = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            startActivity(Intent.createChooser(mail, getString(R.string.open_mail_app)))
        }

        userViewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            viewModel.isLoading().postValue(loading)
            if (loading) hideKeyboard(requireActivity())
        }
        userViewModel.showError.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                DialogSimpleMessage.create(error, childFragmentManager)
                // Clearing the error after it is shown stops the same message from reopening the
                // dialog when the observer fires again, for example after the view is recreated.
                userViewModel.consumeError()
            }
        }
        userViewModel.emailSent.observe(viewLifecycleOwner) { sent ->
            if (sent) {
                binding.tvDescription.text = getString(R.string.check_your_email)
                binding.bOpenMail.visibility = View.VISIBLE
                // Acknowledged at once, so each send is handled a single time by this observer.
                userViewModel.emailSentProcessed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsCollector.sendScreenEvent("Onboarding (Email Login)")
    }
}
