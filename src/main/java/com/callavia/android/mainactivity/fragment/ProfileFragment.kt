/*
 * Builds the profile and settings screen. onCreateView inflates the layout, paints it with
 * CustomizationConfig colors, and wires each row to one of four actions: a key passed to the
 * activity-scoped MainViewModel, a web page in ExternalWebViewActivity, an email chooser, or a
 * login or subscribe flow. Login state from UserViewModel.userLoggedIn picks setLoggedIn or
 * setLoggedOut, and both end in updateSubscription, which chooses between the subscribe, manage
 * and upgrade rows. checkHideView only ever hides rows, so it must run after those methods make
 * rows visible. Every helper reads binding, which exists only once onCreateView has run.
 */
package com.callavia.android.mainactivity.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.FragmentProfileBinding
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.addImage
import com.callavia.android.utilities.dpToPx
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(Fragment::class)
class ProfileFragment: Hilt_ProfileFragment() {

    /**
     * Assigned in onCreateView; any helper or listener that runs before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentProfileBinding
    /**
     * Fetched from the activity's ViewModelProvider, so this is the same instance that any other
     * owner asking that activity receives.
     */
    private lateinit var viewModel: MainViewModel
    /**
     * Scoped to this fragment by viewModels(), unlike viewModel above.
     */
    private val userViewModel: UserViewModel by viewModels()

    /**
     * The pending debug-menu countdown; null until the About header is first pressed.
     */
    private var longClickTimer: Job? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        binding = FragmentProfileBinding.inflate(inflater, container, false)

        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

        binding.svMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)

        binding.llNotification.setOnClickListener {
            viewModel.openFragment("notificationslist")
        }

        binding.llTextSettings.setOnClickListener {
            viewModel.openFragment("textsettings")
        }

        binding.llFavorites.setOnClickListener {
            viewModel.openFragment("favorites")
        }

        binding.llContact.setOnClickListener {
            // With no feedback address configured, tapping the contact row does nothing.
            if (AppConfig.feedBackEmail.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:") // only email apps should handle this
                    // EXTRA_EMAIL expects an array of addresses, hence the one-element array.
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(AppConfig.feedBackEmail))
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.question_about_the_android_app))
                }
                startActivity(Intent.createChooser(intent, ""))
            }
        }

        binding.llTerms.setOnClickListener {
            ExternalWebViewActivity.create(requireContext(), AppConfig.termsUrl)
        }

        binding.llAbout.setOnClickListener {
            ExternalWebViewActivity.create(requireContext(), AppConfig.aboutUrl)
        }

        binding.llPolicy.setOnClickListener {
            ExternalWebViewActivity.create(requireContext(), AppConfig.privacyUrl)
        }

        binding.llReadingExperience.setOnClickListener {
            viewModel.openFragment("readingexperience")
        }

        binding.llNewsletter.setOnClickListener {
            // A logged-in user's name is appended after "#email=" in the fragment part of the URL;
            // logged-out users get the bare page.
            val url = if (UserProfile.isLoggedIn()) {
                "https://station.example/newsletters/#email=${UserProfile.userName}"
            } else {
                "https://station.example/newsletters/"
            }
            ExternalWebViewActivity.create(requireContext(), url)
            AnalyticsCollector.sendScreenEvent("Link: Newsletters")
        }

        binding.llWeather.setOnClickListener {
            viewModel.openFragment("manageweather")
        }

        // The debug menu hides behind a long hold on the "About" header.
        binding.tvAbout.setOnTouchListener { v, event -> onLongPressTouch(v, event) }

        // An empty config string keeps the text the layout already has.
        if (AppConfig.privacyText.isNotEmpty()) {
            binding.tvPolicy.text = AppConfig.privacyText
        }
        if (AppConfig.termsText.isNotEmpty()) {
            binding.tvTermsOfUse.text = AppConfig.termsText
        }
        if (AppConfig.aboutText.isNotEmpty()) {
            binding.tvAboutUs.text = AppConfig.aboutText
        }

        // Colors

        arrayOf(
                binding.tvLogin,
                binding.tvLogout,
                binding.tvSubscribe,
                binding.tvUserName,
                binding.tvNotificationSettings,
                binding.tvNewsletter,
                binding.tvArticleContent,
                binding.tvReadingExperience,
                binding.tvFavorites,
                binding.tvWeather,
                binding.tvPolicy,
                binding.tvTermsOfUse,
                binding.tvAboutUs,
                binding.tvContact,
                binding.tvUpgrade,
        ).forEach { it.setTextColor(CustomizationConfig.sectionTextColor) }

        // Section headers color both themselves and their parent; the parent is typed as
        // ViewParent, so it is painted only when it is a View.
        arrayOf(
                binding.tvAccount,
                binding.tvNotifications,
                binding.tvAppSetting,
                binding.tvAbout
        ).forEach { textView ->
            textView.parent.let {
                if (it is View) {
                    it.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
                }
            }
            textView.setTextColor(CustomizationConfig.sectionHeaderColor)
        }

        arrayOf(
                binding.llLogin,
                binding.llLogout,
                binding.llSubscribe,
                binding.llNotification,
                binding.llNewsletter,
                binding.llTextSettings,
                binding.llReadingExperience,
                binding.llFavorites,
                binding.llWeather,
                binding.llPolicy,
                binding.llTerms,
                binding.llAbout,
                binding.llContact,
                binding.llUpgrade,
        ).forEach {
            it.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
        }

        arrayOf(
                binding.indLogin,
                binding.indLogout,
                binding.indSubscribe,
                binding.indNotification,
                binding.indNewsletter,
                binding.indArticleContent,
                binding.indReadingExperience,
                binding.indFavorites,
                binding.indWeather,
                binding.indPolicy,
                binding.indTerms,
                binding.indAboutUs,
                binding.indContact,
                binding.indUpgrade
        ).forEach { it.setColorFilter(CustomizationConfig.sectionIndicatorColor) }

        // LiveData delivers its current value to each new observer, so the rows are set up as soon
        // as the view exists and again on every change; observing with viewLifecycleOwner stops
        // delivery once the view is destroyed.
        userViewModel.userLoggedIn.observe(viewLifecycleOwner) { loggedIn ->
            if (loggedIn) {
                setLoggedIn()
            } else {
                setLoggedOut()
            }
            // A change after onResume keeps the rows the config hides hidden.
            checkHideView()
        }

        // LiveData hands its latest value to a new observer, so a true value left in place would
        // launch login again when the view is recreated; consumeLoginPrompt follows each launch.
        userViewModel.promptToLogin.observe(viewLifecycleOwner) { prompt ->
            if (prompt) {
                launchLoginFlow(requireContext(), "profile")
                userViewModel.consumeLoginPrompt()
            }
        }

        AnalyticsCollector.sendScreenEvent("Profile")

        return binding.root
    }

    // Starts a timer while a view is held down and cancels it on release or cancel; held for three
    // seconds, it opens the debug menu.
    private fun onLongPressTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Runs in lifecycleScope, so the countdown also ends when the fragment is
                // destroyed. For example, a press released after 2.5 s cancels it, while a hold of
                // 3 s shows the dialog on the main thread.
                longClickTimer = lifecycleScope.launch(Dispatchers.Default) {
                    delay(3000)
                    withContext(Dispatchers.Main) { DialogDebugMenu().show(childFragmentManager, "debug") }
                }
                // Consuming ACTION_DOWN is what makes the view receive the later UP or CANCEL of
                // the same gesture; without it the timer could not be cancelled.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                longClickTimer?.cancel()
                return true
            }
        }
        // Other actions, such as ACTION_MOVE, are not consumed and leave the timer running.
        return false
    }

    override fun onStart() {
        super.onStart()

        // Runs every time the fragment starts, including on return from other screens, but only
        // for a user UserProfile reports as logged in.
        if (UserProfile.isLoggedIn()) {
            userViewModel.verifyUser()
        }
    }

    private fun setLoggedIn() {
        binding.tvUserName.visibility = View.VISIBLE
        // Fills the logged_in_as format string with the current user name.
        binding.tvUserName.text = String.format(getString(R.string.logged_in_as), UserProfile.userName)
        binding.tvLogin.setText(R.string.modify_account_information)
        binding.ivLoginIcon.setImageResource(R.drawable.ic_person)
        // The login row's listener is replaced on every state change, so the same row opens
        // account management here and the login flow in setLoggedOut.
        binding.llLogin.setOnClickListener {
            viewModel.openFragment("manageaccount")
        }

        binding.lineLogout.visibility = View.VISIBLE
        binding.llLogout.visibility = View.VISIBLE
        binding.llLogout.setOnClickListener {
            // Logout needs confirmation; only the yes button calls userViewModel.logout.
            DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.confirm_logout))
                    .setYesMessage(getString(R.string.logout))
                    .setNoMessage(getString(R.string.cancel))
                    .setYesListener {
                        userViewModel.logout()
                    }
                    .show(childFragmentManager)
        }

        // Both login states end here, so the subscription rows follow the latest login state.
        updateSubscription()
    }

    private fun setLoggedOut() {
        binding.tvUserName.visibility = View.GONE
        binding.tvLogin.setText(R.string.log_in)
        binding.ivLoginIcon.setImageResource(R.drawable.ic_log_in)
        binding.llLogin.setOnClickListener {
            launchLoginFlow(requireContext(), "profile")
        }

        binding.lineLogout.visibility = View.GONE
        binding.llLogout.visibility = View.GONE

        updateSubscription()
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the config-driven hiding each time the screen returns to the foreground.
        checkHideView()
    }

    private fun checkHideView() {

        // When native login is off, the account header, login, subscribe and user-name rows are
        // all hidden, overriding any VISIBLE set by setLoggedIn or updateSubscription.
        val nativeLogin = ProfileConfig.showNativeLogin()
        if (!nativeLogin) {
            binding.tvAccount.setVisibility(View.GONE)

            binding.llSubscribe.setVisibility(View.GONE)
            binding.lineSubscribe.setVisibility(View.GONE)

            binding.llLogin.setVisibility(View.GONE)
            binding.lineLogin.setVisibility(View.GONE)

            binding.tvUserName.setVisibility(View.GONE)
        }

        // The reading-experience row needs both an "eedition" tab and the reader-experience flag.
        val showReaderExperience = NavigationConfig.tabExists("eedition") && NavigationConfig.showReaderExperience()
        if (!showReaderExperience) {
            binding.llReadingExperience.visibility = View.GONE
            binding.lineReadingExperience.visibility = View.GONE
        }

        val showNewsletter = CustomizationConfig.showNativeNewsletter()
        if (!showNewsletter) {
            binding.llNewsletter.visibility = View.GONE
            binding.lineNewsletter.visibility = View.GONE
        }
    }

    private fun updateSubscription() {
        // Three outcomes: a subscriber gets a manage row and possibly an upgrade row, a
        // non-subscriber gets a subscribe row when products are configured, and otherwise neither
        // row shows.
        val subscription = UserProfile.hasIAPSubscription()
        if (subscription) {
            binding.llSubscribe.visibility = View.VISIBLE
            binding.lineSubscribe.visibility = View.VISIBLE
            binding.tvSubscribe.setText(R.string.manage_subscription)
            binding.ivSubscribeIcon.setImageResource(R.drawable.ic_subscription)
            binding.llSubscribe.setOnClickListener {
                // startActivity throws when no app can handle the intent; any exception here
                // becomes a short toast instead of a crash.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions?sku=${UserProfile.subscription}&package=${requireContext().packageName}")
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), R.string.cant_open_playstore, Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            }

            userViewModel.getAvailableSubscriptions("", ArrayList(), "", "")
            // Each delivery of the product list closes the billing connection before the list is
            // used.
            userViewModel.availableSubscriptions.observe(viewLifecycleOwner) { availableSubscriptions ->
                userViewModel.billingClient.endConnection()
                // Subscription state is checked again at delivery time because it may have changed
                // since the request; an empty list leaves the upgrade row as it was.
                if (UserProfile.hasIAPSubscription() && availableSubscriptions.isNotEmpty()) {
                    // The upgrade row appears only when a product with priority 1000 exists and
                    // differs from the current one. For example, current "a" with top "b" shows
                    // it, while current "a" with top "a" hides it.
                    val topSubscription = availableSubscriptions.firstOrNull { it.priority == 1000 }
                    if (topSubscription != null && topSubscription.productId != UserProfile.subscription) {
                        binding.llUpgrade.visibility = View.VISIBLE
                        binding.lineUpgrade.visibility = View.VISIBLE
                        // The image sizes are given in dp and converted to pixels for this device
                        // before the image is added to tvUpgrade.
                        addImage(binding.tvUpgrade, "News+", R.drawable.news_plus_black, 85f.dpToPx(requireContext()), 20f.dpToPx(requireContext()))
                        binding.tvUpgrade.setOnClickListener {
                            // The paywall event records login as 1 or 0, an empty asset_uuid and
                            // the profile_upsell method.
                            val params = Bundle().apply {
                                putInt("logged_in", if (UserProfile.isLoggedIn()) 1 else 0)
                                putString("asset_uuid", "")
                                putString("method", "profile_upsell")
                            }
                            AnalyticsCollector.sendFirebaseEvent("paywall_appear", params)
                            launchSubscribeFlow(requireContext(), "profile")
                        }
                    } else {
                        binding.llUpgrade.visibility = View.GONE
                        binding.lineUpgrade.visibility = View.GONE
                    }
                }
            }
        } else {
            // Without a subscription there is nothing to upgrade.
            binding.llUpgrade.visibility = View.GONE
            binding.lineUpgrade.visibility = View.GONE
            // No configured subscribe products means there is nothing to offer, so the subscribe
            // row is hidden.
            if (ProfileConfig.subscribeProducts.isEmpty()) {
                binding.llSubscribe.visibility = View.GONE
                binding.lineSubscribe.visibility = View.GONE
            } else {
                binding.llSubscribe.visibility = View.VISIBLE
                binding.lineSubscribe.visibility = View.VISIBLE
                binding.tvSubscribe.setText(R.string.subscribe)
                binding.ivSubscribeIcon.setImageResource(R.drawable.ic_subscribe)
                binding.llSubscribe.setOnClickListener {
                    launchSubscribeFlow(requireContext(), "profile")
                }
            }
        }
    }

}
