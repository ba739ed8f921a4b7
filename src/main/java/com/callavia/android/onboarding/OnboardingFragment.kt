/*
 * These are the page keys that OnboardingViewModel posts. Only five of them are configurable
 * steps; showing any of the others leaves the step position unchanged.
 */
package com.callavia.android.onboarding

/**
 * The onboarding pages, shown by OnboardingActivity.
 */
enum class OnboardingFragment {
    AUTHENTICATION_FRAGMENT,
    LOGIN_FRAGMENT,
    EMAIL_LOGIN_FRAGMENT,
    SIGN_UP_FRAGMENT,
    SUBSCRIBE_FRAGMENT,
    NOTIFICATION_FRAGMENT,
    NOTIFICATION_LIST_FRAGMENT,
    TOPIC_FRAGMENT,
    TOPIC_LIST_FRAGMENT,
    WEATHER_FRAGMENT,
    READING_FRAGMENT
}
