/*
 * Shows the onboarding step that asks the user to turn on notifications. The header, description,
 * cover image and button text come from NavigationConfig, and the layout's own text stays when a
 * config string is empty. Tapping the button runs a permission check. If permission is granted,
 * the fragment either asks the shared OnboardingViewModel to subscribe or goes straight to the
 * notification list. A loading-success observer on that same view model moves on to the list once
 * subscribing succeeds.
 */
package com.callavia.android.onboarding.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.databinding.FragmentGetNotificationsBinding
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.activity

class GetNotificationsFragment : Fragment(R.layout.fragment_get_notifications) {

    private lateinit var binding: FragmentGetNotificationsBinding
    private lateinit var viewModel: OnboardingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentGetNotificationsBinding.bind(view)
        // The view model is scoped to the activity, so this fragment shares subscription and
        // navigation state with the other onboarding fragments.
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        if (NavigationConfig.notificationHeaderTitle.isNotEmpty())
            binding.tvHeader.text = NavigationConfig.notificationHeaderTitle

        if (NavigationConfig.notificationHeaderDescription.isNotEmpty())
            binding.tvDescription.text = NavigationConfig.notificationHeaderDescription

        if (NavigationConfig.notificationImageUrl.isNotEmpty())
            Picasso.get()
                .load(NavigationConfig.notificationImageUrl)
                .into(binding.ivCover)

        if (NavigationConfig.notificationButtonText.isNotEmpty())
            binding.bSign.text = NavigationConfig.notificationButtonText

        binding.ivIcon.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)

        // Unlike the header fields, an empty call-to-action title or subtitle hides its view
        // instead of keeping the layout text.
        if (NavigationConfig.notificationCtrTitle.isNotEmpty())
            binding.tvCtrTitle.text = NavigationConfig.notificationCtrTitle
        else
            binding.tvCtrTitle.visibility = View.GONE

        if (NavigationConfig.notificationCtrSubtitle.isNotEmpty())
            binding.tvCtrSubTitle.text = NavigationConfig.notificationCtrSubtitle
        else
            binding.tvCtrSubTitle.visibility = View.GONE

        CustomizationConfig.setSelectedColors(binding.bSign)
        binding.bSign.setOnClickListener {
            // If permission is denied, the callback does nothing and the user stays on this
            // screen.
            binding.root.activity().checkNotificationPermission { granted ->
                if (granted) {
                    subscribeToNotifications()
                }
            }
        }


        // The observer acts only on true: it navigates to the list and then consumes the success
        // flag held by the view model.
        viewModel.getLoadingSuccess().observe(viewLifecycleOwner, { success ->
            if (success) {
                viewModel.showFragment(OnboardingFragment.NOTIFICATION_LIST_FRAGMENT)
                viewModel.consumeSuccess()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The screen event is sent on every resume, not only the first time the screen is shown.
        AnalyticsCollector.sendScreenEvent("Onboarding (Notifications)")
    }

    private fun subscribeToNotifications() {
        // When a token is already registered, subscribing is skipped and the list is shown at
        // once, without waiting for the loading-success observer.
        if (!Prefs.isFirebaseTokenRegistered()) {
            viewModel.subscribeToNotifications()
        } else {
            viewModel.showFragment(OnboardingFragment.NOTIFICATION_LIST_FRAGMENT)
        }
    }
}
