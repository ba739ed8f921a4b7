package com.callavia.android.onboarding

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.R
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.NotificationRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The state OnboardingActivity shares with its screens: which screen to show, the position in the
 * configured steps (NavigationConfig.onboardingFragments), loading, errors and the Skip/Save button.
 */
@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val notificationRepository: NotificationRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /** True while OnboardingActivity hosts the screens; NotificationsListFragment reads it in the main screen too. */
    var onboarding: Boolean = false
    fun isOnboarding(): Boolean = onboarding

    /** Index of the step shown, in NavigationConfig.onboardingFragments. */
    var currentPosition: Int = 0

    private val _nextFragment = MutableLiveData<OnboardingFragment>()
    val nextFragment: LiveData<OnboardingFragment> = _nextFragment

    private val _clearBackStack = MutableLiveData(false)
    val clearBackStack: LiveData<Boolean> = _clearBackStack

    private val _completeOnboarding = MutableLiveData(false)
    val completeOnboarding: LiveData<Boolean> = _completeOnboarding

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    private val _loadingSuccess = MutableLiveData(false)

    private val _isLoading = MutableLiveData(false)
    fun isLoading(): MutableLiveData<Boolean> = _isLoading

    val showSaveButton = MutableLiveData(false)
    val saveButtonClicked = MutableLiveData(false)

    /**
     * A configured step starts afresh: sub-screens opened from the step before are popped. A step the
     * config leaves out hands on to the next configured one, or ends onboarding when none is left.
     */
    fun showFragment(key: OnboardingFragment) {
        val steps = NavigationConfig.onboardingFragments
        // For example, with steps [AUTHENTICATION, WEATHER] and key TOPIC, the first configured
        // step after TOPIC in STEP_ORDER is WEATHER, and WEATHER is shown instead.
        if (key in STEP_ORDER && key !in steps) {
            // This takes the first matching entry in steps, so steps must follow STEP_ORDER's
            // order.
            val next = steps.firstOrNull { STEP_ORDER.indexOf(it) > STEP_ORDER.indexOf(key) }
            if (next == null) _completeOnboarding.value = true else showFragment(next)
            return
        }
        // Screens that aren't configured steps leave currentPosition and the back stack as they
        // are.
        if (key in steps) {
            currentPosition = steps.indexOf(key)
            // Set back to false by backStackCleared once the activity has popped.
            _clearBackStack.value = true
        }
        _nextFragment.value = key
    }

    /** Skip/Save: the step after the current one, or the end of onboarding after the last. */
    fun showNextFragment() {
        val steps = NavigationConfig.onboardingFragments
        // For example, with 3 steps, position 1 shows step 2, and position 2 ends onboarding.
        if (currentPosition + 1 < steps.size) showFragment(steps[currentPosition + 1])
        else _completeOnboarding.value = true
    }

    fun showPreviousFragment() {
        // Nothing happens on the first step.
        if (currentPosition > 0) showFragment(NavigationConfig.onboardingFragments[currentPosition - 1])
    }

    fun backStackCleared() {
        _clearBackStack.value = false
    }

    fun consumeError() {
        _errorMessage.value = null
    }

    fun getLoadingSuccess(): LiveData<Boolean> = _loadingSuccess

    fun consumeSuccess() {
        _loadingSuccess.value = false
    }

    /** Registers this device's push token with the webservice; the stored token marks it registered. */
    fun subscribeToNotifications() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val token = notificationRepository.getFirebaseToken()
                if (notificationRepository.registerFirebaseToken(token)) {
                    // Stored only after the server accepts it, since the stored token marks the
                    // device registered.
                    Prefs.setFirebaseToken(token)
                    _loadingSuccess.value = true
                } else {
                    _errorMessage.value = context.getString(R.string.not_registered_firebase_message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = context.getString(R.string.not_registered_firebase_message)
            }
            // Reached after success, refusal and exception alike.
            _isLoading.value = false
        }
    }

    companion object {
        /** The steps in the order NavigationConfig.onboardingFragments lists them. */
        private val STEP_ORDER = listOf(
            OnboardingFragment.AUTHENTICATION_FRAGMENT,
            OnboardingFragment.NOTIFICATION_FRAGMENT,
            OnboardingFragment.TOPIC_FRAGMENT,
            OnboardingFragment.WEATHER_FRAGMENT,
            OnboardingFragment.READING_FRAGMENT
        )
    }
}
