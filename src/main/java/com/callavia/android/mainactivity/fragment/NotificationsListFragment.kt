/*
 * Shows the notification topic list, with header text and colours taken from config, inside an
 * activity where an onboarding flow may be running. Each resume sends a screen event and asks the
 * fragment-scoped view model to load topics, passing whether onboarding is not active. When
 * loading ends, updateUI picks one of three states: a subscribe prompt, an error dialog leading
 * back to topic selection, or the topic list. The onboarding view model is shared with the
 * activity, so its onboarding flag and fragment switching drive these choices.
 */
package com.callavia.android.mainactivity.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentNotificationsListBinding
import com.callavia.android.mainactivity.NotificationViewModel
import com.callavia.android.mainactivity.adapter.NotificationAdapter
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.activity
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class NotificationsListFragment: Hilt_NotificationsListFragment(R.layout.fragment_notifications_list) {
    /**
     * Scoped to this fragment, so topics and loading state live only as long as this screen.
     */
    private val viewModel: NotificationViewModel by viewModels()
    /**
     * Taken from the activity's ViewModelProvider in onViewCreated, so it is the instance other
     * fragments of the same activity use. onResume reads it, which works because onViewCreated
     * runs before onResume.
     */
    private  lateinit var onboardingViewModel: OnboardingViewModel
    private lateinit var binding: FragmentNotificationsListBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentNotificationsListBinding.bind(view)
        onboardingViewModel = ViewModelProvider(requireActivity())[OnboardingViewModel::class.java]
        // An empty configured title keeps the text set in the layout.
        if (NavigationConfig.notificationHeaderTitle.isNotEmpty()) {
            binding.tvHeader.text = NavigationConfig.notificationHeaderTitle
        }
        if (NavigationConfig.notificationHeaderDescription.isNotEmpty()) {
            binding.tvHeaderDescription.text = NavigationConfig.notificationHeaderDescription
        }

        binding.rvNotifications.layoutManager = LinearLayoutManager(requireContext())

        binding.tvHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvHeaderDescription.setTextColor(CustomizationConfig.sectionTextColor)


        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed even
        // if the fragment remains.
        observeData()

        // The result of the permission request is not used here
        binding.root.activity().checkNotificationPermission { }
    }

    override fun onResume() {

        super.onResume()

        // The same screen is logged under a settings name outside onboarding and a plain name
        // during it.
        if (!onboardingViewModel.isOnboarding()){
            AnalyticsCollector.sendScreenEvent(name = "Settings (Notifications)")
        }else{
            AnalyticsCollector.sendScreenEvent(name = "Notifications")
        }

        // The argument is true outside onboarding and false during it.
        viewModel.loadTopics(!onboardingViewModel.isOnboarding())
    }

    private fun observeData() {
        viewModel.isLoading.observe(viewLifecycleOwner) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
            // Every time loading turns false, the UI is rebuilt from the current
            // NotificationConfig.
            if (!it) {
                updateUI()
            }
        }

        viewModel.showError.observe(viewLifecycleOwner) {
            if (it != null) {
                DialogSimpleMessage.create(it, childFragmentManager)
                // consumeError is called right after the dialog is created, since LiveData
                // redelivers its latest value to each new observer.
                viewModel.consumeError()
            }
        }
    }


    private fun updateUI() {

        // The adapter is cleared first, so the list stays empty in the two branches that do not
        // set a new one.
        binding.rvNotifications.adapter = null

        // Order matters: the subscribe check runs before the empty check, so a config with only
        // higher-segment topics shows the prompt rather than the error.
        if (NotificationConfig.hasOnlyHigherSegmentTopics()) {
            binding.clSubscribe.visibility = View.VISIBLE
            CustomizationConfig.setSelectedColors(binding.bSubscribe)
            binding.ivSubscribe.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
            binding.ivSubscribe.setColorFilter(CustomizationConfig.buttonTextColor)

            binding.bSubscribe.setOnClickListener {
                // Outside onboarding the paywall flow starts; during onboarding a logged-in user
                // goes to the subscribe step and anyone else to login.
                if (!onboardingViewModel.isOnboarding()) {
                    launchSubscribeFlow(requireContext(),"paywall", "")
                } else {
                    onboardingViewModel.showFragment(
                        if (UserProfile.isLoggedIn()) OnboardingFragment.SUBSCRIBE_FRAGMENT
                        else OnboardingFragment.LOGIN_FRAGMENT
                    )
                }

            }

        }
        else if (NotificationConfig.getNotificationTopics().isEmpty()) {
            binding.clSubscribe.visibility = View.GONE
            // With no topics, confirming the dialog sends onboarding back to topic selection.
            DialogSimpleMessage.Builder()
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.no_notification_found))
                .setYesListener {
                    onboardingViewModel.showFragment(OnboardingFragment.TOPIC_FRAGMENT)
                }.show(childFragmentManager)

        }
        else {
            // The save button is enabled only in this branch, when a list is actually shown.
            onboardingViewModel.showSaveButton.postValue(true)
            binding.clSubscribe.visibility = View.GONE
            // A new adapter is built on each load and reads its data through the view model.
            binding.rvNotifications.adapter = NotificationAdapter(viewModel)
        }
    }
}
