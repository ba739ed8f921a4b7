/*
 * Shows the onboarding subscription screen, with its header, disclaimer and optional collapsible
 * details filled from NavigationConfig, then requests offers and lists them. The fragment-scoped
 * UserViewModel drives billing: the subscribe button asks it for a billing flow, and the
 * billingFlow observer launches that flow against the activity. Loading state is forwarded to the
 * activity-scoped OnboardingViewModel. A successful purchase shows a dialog whose dismissal moves
 * onboarding to the notification step. A failed authentication prompts a login and sets
 * waitingForLogin, so the next onResume shows that same success dialog.
 */
package com.callavia.android.onboarding.fragment

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentSubscribeBinding
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.adapters.ProductAdapter
import com.callavia.android.user.adapters.ProductSquareAdapter
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.isDeviceTablet
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class SubscribeFragment : Hilt_SubscribeFragment() {
    /**
     * Scoped to this fragment, so offer and billing state live only as long as it does, unlike the
     * activity-scoped viewModel.
     */
    private val userViewModel: UserViewModel by viewModels()
    private lateinit var binding: FragmentSubscribeBinding
    private lateinit var viewModel: OnboardingViewModel
    /**
     * Set when the login prompt is shown after authentication fails; onResume reads it and clears
     * it.
     */
    private var waitingForLogin = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Taken from the activity so that isLoading and showFragment reach the host onboarding
        // screen rather than a private copy.
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)
        binding = FragmentSubscribeBinding.inflate(inflater, container, false)
        CustomizationConfig.setSelectedColors(binding.bSubscribe)
        val headerDescription = String.format(getString(R.string.subscribe_description), getString(R.string.app_name))
        binding.tvHeaderDescription.text = headerDescription

        // The disclaimer may contain HTML links, and LinkMovementMethod makes them clickable.
        binding.tvDisclaimer.text = Html.fromHtml(NavigationConfig.subscriptionDisclaimer, Html.FROM_HTML_MODE_COMPACT)
        binding.tvDisclaimer.movementMethod = LinkMovementMethod()
        binding.tvDetailsTitle.setOnClickListener {
            toggleDetails()
        }
        binding.tvDetailsSubtitle.setOnClickListener {
            toggleDetails()
        }

        // Details need square style and both strings non-empty. The subtitle's starting visibility
        // comes from the layout, and toggleDetails flips it.
        if (NavigationConfig.isSubscriptionSquareStyle && NavigationConfig.subscriptionDetailsTitle.isNotEmpty() && NavigationConfig.subscriptionDetailsSubtitle.isNotEmpty()) {
            binding.tvDetailsTitle.visibility = View.VISIBLE
            binding.ivChevronDetails.visibility = View.VISIBLE
            binding.tvDetailsTitle.text = Html.fromHtml(NavigationConfig.subscriptionDetailsTitle, Html.FROM_HTML_MODE_COMPACT)
            // Each "- " becomes an HTML entity before parsing, so dash-prefixed lines render with
            // that symbol.
            binding.tvDetailsSubtitle.text = Html.fromHtml(
                NavigationConfig.subscriptionDetailsSubtitle.replace("- ", "&#9679; "),
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            // Hides the title and the chevron as well, so the click listeners above have nothing
            // visible to tap.
            binding.tvDetailsTitle.visibility = View.GONE
            binding.tvDetailsSubtitle.visibility = View.GONE
            binding.ivChevronDetails.visibility = View.GONE
        }


        // This only asks the view model to prepare a flow. The actual launch happens when
        // billingFlow emits.
        binding.bSubscribe.setOnClickListener {
            userViewModel.launchBillingFlow()
        }

        if (NavigationConfig.subscriptionImageUrl.isNotEmpty()) {
            Picasso.get().load(NavigationConfig.subscriptionImageUrl).into(binding.ivTop)
        }
        if (NavigationConfig.subscriptionTitle.isNotEmpty()) {
            binding.tvHeader.text = NavigationConfig.subscriptionTitle
        }
        if (NavigationConfig.subscriptionSubtitle.isNotEmpty()) {
            binding.tvHeaderDescription.text = NavigationConfig.subscriptionSubtitle
        }
        userViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            viewModel.isLoading().postValue(isLoading)
        }

        // consumeError runs after the dialog is shown, so a non-null message is handled once per
        // emission.
        userViewModel.showError.observe(viewLifecycleOwner) {
            if (it != null) {
                showErrorDialog(it)
                userViewModel.consumeError()
            }
        }

        userViewModel.availableSubscriptions.observe(viewLifecycleOwner) {
            populateButtons(it)
        }

        // Launching needs the activity. billingFlowStarted then acknowledges the params.
        userViewModel.billingFlow.observe(viewLifecycleOwner) {
            it?.let {
                userViewModel.billingClient.launchBillingFlow(requireActivity(), it)
                userViewModel.billingFlowStarted()
            }
        }

        // loginCompleted acknowledges the event after the dialog is shown, so a true value is
        // acted on once.
        userViewModel.userLoggedIn.observe(viewLifecycleOwner) {
            if (it) {
                DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.purchase_successful))
                    .setDismissListener { viewModel.showFragment(OnboardingFragment.NOTIFICATION_FRAGMENT) }
                    .show(requireActivity().supportFragmentManager)
                PromptUtil.actionTriggered(6, requireContext())
                userViewModel.loginCompleted()
            }
        }

        // The dialog cannot be cancelled, and its yes action opens login with the "subscription"
        // source. waitingForLogin makes the return to this fragment show the success dialog.
        userViewModel.authenticateFailed.observe(viewLifecycleOwner) { flag ->
            if (flag) {
                DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.complete_purchase))
                    .setYesListener { launchLoginFlow(requireContext(), "subscription") }
                    .setCancellable(false)
                    .show(requireActivity().supportFragmentManager)
                userViewModel.authenticateFailedProcessed()
                waitingForLogin = true
            }
        }

        // Requests offers for the "onboarding" context with an empty list and empty strings;
        // results arrive through availableSubscriptions.
        userViewModel.getAvailableSubscriptions("onboarding", ArrayList(), "", "")
        return binding.root
    }

    private fun toggleDetails() {
        binding.tvDetailsSubtitle.visibility =
            if (binding.tvDetailsSubtitle.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * With no offers, the list gets an empty adapter and the subscribe button is hidden. Square
     * style uses a grid of 3 columns on tablets and 2 otherwise, and any other style uses a
     * vertical list.
     */
    private fun populateButtons(offers: List<Offer>) {
        if (offers.isEmpty()) {
            binding.rvOffers.adapter = ProductAdapter(arrayListOf(), userViewModel)
            binding.bSubscribe.visibility = View.GONE
        } else if(NavigationConfig.isSubscriptionSquareStyle) {
            binding.rvOffers.layoutManager = GridLayoutManager(requireContext(), if (requireContext().isDeviceTablet()) 3 else 2)
            binding.rvOffers.adapter = ProductSquareAdapter(offers, userViewModel)
        } else {
            binding.rvOffers.layoutManager = LinearLayoutManager(requireContext())
            binding.rvOffers.adapter = ProductAdapter(offers, userViewModel)
        }
    }

    override fun onResume() {
        super.onResume()
        // This repeats the success handling of the userLoggedIn observer after the user comes back
        // from the login prompt, but without calling loginCompleted.
        if (waitingForLogin) {
            waitingForLogin = false
            DialogSimpleMessage.Builder()
                .setMessage(getString(R.string.purchase_successful))
                .setDismissListener { viewModel.showFragment(OnboardingFragment.NOTIFICATION_FRAGMENT) }
                .show(requireActivity().supportFragmentManager)
            PromptUtil.actionTriggered(6, requireContext())
        }
        // Sends the screen event on every resume, including returns from login or billing.
        AnalyticsCollector.sendScreenEvent("Subscribe")
    }

    /**
     * Uses the child fragment manager, while the other dialogs use the activity's manager.
     */
    private fun showErrorDialog(message: String) {
        DialogSimpleMessage.create(message, childFragmentManager)
    }
}
