/*
 * Runs the onboarding flow inside one activity, and OnboardingViewModel decides which step to
 * show. The view model publishes each step key through nextFragment. The activity turns the key
 * into a new fragment, adds it to the container and then refreshes the back and skip buttons and
 * the dot indicators. Keys listed in NavigationConfig.onboardingFragments are positional steps
 * tracked by currentPosition, while any other key is also pushed on the fragment back stack, so
 * Back pops those detours before stepping back through positions. When completeOnboarding fires,
 * the activity records that onboarding was shown and replaces its task with MainActivity.
 */
package com.callavia.android.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.base.BaseActivity
import com.callavia.android.databinding.ActivityOnboardingBinding
import com.callavia.android.databinding.ItemCircleBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.fragment.NotificationsListFragment
import com.callavia.android.onboarding.fragment.AuthenticationFragment
import com.callavia.android.onboarding.fragment.EmailLoginFragment
import com.callavia.android.onboarding.fragment.GetNotificationsFragment
import com.callavia.android.onboarding.fragment.LoginFragment
import com.callavia.android.onboarding.fragment.ReadingExperienceFragment
import com.callavia.android.onboarding.fragment.SelectTopicsFragment
import com.callavia.android.onboarding.fragment.SignupFragment
import com.callavia.android.onboarding.fragment.SubscribeFragment
import com.callavia.android.onboarding.fragment.WeatherFragment
import com.callavia.android.search.ui.TopicsListFragment
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseActivity::class)
class OnboardingActivity : Hilt_OnboardingActivity() {
    /**
     * Scoped to this activity; IndicatorAdapter reads currentPosition from this same instance.
     */
    private val viewModel: OnboardingViewModel by viewModels()
    private lateinit var binding: ActivityOnboardingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the layout is inflated so the inflated views resolve their attributes from
        // this theme.
        setTheme(R.style.Theme_SplashTheme)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
        window?.statusBarColor = getColor(R.color.dark_blue)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CustomizationConfig.setUnselectedColors(binding.bBack)
        CustomizationConfig.setUnselectedColors(binding.bSkip)
        binding.bBack.setOnClickListener { onBackPressed() }
        // Marks the click as a save before advancing; updateNavBar posts false again once the next
        // step is shown.
        binding.bSkip.setOnClickListener {
            viewModel.saveButtonClicked.postValue(true)
            viewModel.showNextFragment()
        }
        binding.rvIndicators.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvIndicators.adapter = IndicatorAdapter(viewModel)
        // Flag and analytics event are set before the first step is requested, so observers of the
        // first step see onboarding already on.
        viewModel.onboarding = true
        AnalyticsCollector.sendFirebaseEvent("tutorial_begin", Bundle())
        viewModel.showFragment(OnboardingFragment.AUTHENTICATION_FRAGMENT)
        // Each emission adds a fresh fragment on top of the container. Only keys outside the
        // positional list go on the back stack, because positional steps are undone through
        // showPreviousFragment instead.
        viewModel.nextFragment.observe(this) { key: OnboardingFragment ->
            addFragment(
                getFragment(key),
                NavigationConfig.onboardingFragments.contains(key).not()
            )
            lifecycleScope.launch { updateNavBar() }
        }
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry;
        // backStackCleared acknowledges the request so it is not handled twice.
        viewModel.clearBackStack.observe(this) {
            if (it) {
                supportFragmentManager.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                viewModel.backStackCleared()
            }
        }
        viewModel.completeOnboarding.observe(this) {
            if (it) {
                completeOnboarding()
            }
        }
        viewModel.isLoading().observe(this) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }
        // consumeError clears the message so the same toast is not shown again when the observer
        // is re-delivered the current value.
        viewModel.errorMessage.observe(this) { message: String? ->
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                viewModel.consumeError()
            }
        }
        // While true, the skip button is restyled as a save button; each step change resets it
        // through updateNavBar.
        viewModel.showSaveButton.observe(this) {
            if (it) {
                CustomizationConfig.setSelectedColors(binding.bSkip)
                binding.bSkip.text = getString(R.string.save)
            } else {
                CustomizationConfig.setUnselectedColors(binding.bSkip)
                binding.bSkip.text = getString(R.string.skip)
            }
        }
    }

    /**
     * Requires currentPosition to be a valid index into onboardingFragments. Back is shown when
     * there is a back-stack entry or an earlier positional step. Skip is hidden on the
     * authentication, login and sign-up steps when an account is required; INVISIBLE keeps its
     * layout space. Example: a logged-in user at position 0 whose current step equals the last
     * emitted key gets no back button, matching onBackPressed, which finishes in that case.
     */
    fun updateNavBar() {
        val key =
            NavigationConfig.onboardingFragments[viewModel.currentPosition]
        val backStack = supportFragmentManager.backStackEntryCount > 0
        val hasEarlierStep = viewModel.currentPosition > 0
        val showBack = backStack || hasEarlierStep
        binding.bSkip.visibility =
            if ((key == OnboardingFragment.AUTHENTICATION_FRAGMENT || key == OnboardingFragment.LOGIN_FRAGMENT || key == OnboardingFragment.SIGN_UP_FRAGMENT) &&
                NavigationConfig.requireAccount()
            ) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        binding.bBack.visibility = if (showBack) View.VISIBLE else View.GONE
        if (UserProfile.isLoggedIn() && viewModel.currentPosition in 0..1 && key == viewModel.nextFragment.value) {
            binding.bBack.visibility = View.GONE
        }
        // Every step change starts with the plain skip button and no pending save click.
        viewModel.showSaveButton.postValue(false)
        viewModel.saveButtonClicked.postValue(false)
        // The highlighted dot moves with currentPosition, so all dots are rebound.
        binding.rvIndicators.adapter?.notifyDataSetChanged()
    }

    /**
     * The when has no else branch, so every OnboardingFragment value needs a branch here or this
     * stops compiling.
     */
    private fun getFragment(key: OnboardingFragment): Fragment {
        return when (key) {
            OnboardingFragment.LOGIN_FRAGMENT -> LoginFragment()
            OnboardingFragment.SIGN_UP_FRAGMENT -> SignupFragment()
            OnboardingFragment.SUBSCRIBE_FRAGMENT -> SubscribeFragment()
            OnboardingFragment.NOTIFICATION_FRAGMENT -> GetNotificationsFragment()
            OnboardingFragment.NOTIFICATION_LIST_FRAGMENT -> NotificationsListFragment()
            OnboardingFragment.TOPIC_FRAGMENT -> SelectTopicsFragment()
            OnboardingFragment.TOPIC_LIST_FRAGMENT -> TopicsListFragment()
            OnboardingFragment.WEATHER_FRAGMENT -> WeatherFragment()
            OnboardingFragment.READING_FRAGMENT -> ReadingExperienceFragment()
            OnboardingFragment.AUTHENTICATION_FRAGMENT -> AuthenticationFragment()
            OnboardingFragment.EMAIL_LOGIN_FRAGMENT -> EmailLoginFragment()
        }
    }

    /**
     * Uses add rather than replace, so earlier fragments stay attached underneath the new one.
     */
    private fun addFragment(fragment: Fragment, addToBackStack: Boolean) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.frContainer, fragment)
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null)
        }
        fragmentTransaction.commit()
    }

    private fun completeOnboarding() {
        Prefs.setOnboardingShown()
        AnalyticsCollector.sendFirebaseEvent("tutorial_complete", Bundle())
        val home = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops this activity's task, so Back from MainActivity cannot
        // return to onboarding.
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(home)
        finish()
    }

    /**
     * The checks run in a fixed order: the logged-in early-exit, then back-stack pops, then
     * positional steps, then finishing. Example: position 2 with an empty back stack calls
     * showPreviousFragment; position 0 with an empty back stack finishes.
     */
    override fun onBackPressed() {
        val key =
            NavigationConfig.onboardingFragments[viewModel.currentPosition]
        if (UserProfile.isLoggedIn() && viewModel.currentPosition in 0..1 && key == viewModel.nextFragment.value) {
            finish()
            return
        }
        val backStack = supportFragmentManager.backStackEntryCount > 0
        if (backStack) {
            // The pop does not emit a new nextFragment, so the nav bar is refreshed directly here.
            super.onBackPressed()
            updateNavBar()
        } else if (viewModel.currentPosition > 0) {
            viewModel.showPreviousFragment()
        } else {
            finish()
        }
    }

    /**
     * Draws one dot per positional onboarding step.
     */
    class IndicatorAdapter(val viewModel: OnboardingViewModel) :
        RecyclerView.Adapter<IndicatorHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndicatorHolder {
            val binding = ItemCircleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return IndicatorHolder(binding)
        }

        override fun onBindViewHolder(holder: IndicatorHolder, position: Int) {
            val binding = holder.binding
            // The dot at currentPosition uses buttonColor and all other dots use buttonTextColor.
            val color =
                if (position == viewModel.currentPosition) CustomizationConfig.buttonColor else CustomizationConfig.buttonTextColor
            binding.ivCircle.setColorFilter(color)
        }

        override fun getItemCount(): Int {
            return NavigationConfig.onboardingFragments.size
        }
    }

    class IndicatorHolder(val binding: ItemCircleBinding) :
        RecyclerView.ViewHolder(binding.root)
}
