/*
 * Runs the AppSetupActivity launcher and the onboarding flow it hands on to under Robolectric,
 * checking the pages shown, the sign-in and sign-up paths, and the intent that reaches
 * MainActivity. Before each test, StubServer and Providers are started and user access is cleared.
 * launch() builds the launcher and returns the first intent it starts, which onboarding() checks
 * targets OnboardingActivity before building it. Pages are read as the fragment in
 * R.id.frContainer, and message dialogs as the DialogSimpleMessage tagged "dialog" in a page's
 * child manager. Page order comes from NavigationConfig, which navigation() changes by rewriting
 * the stored profile JSON.
 */
package com.callavia.android.onboarding

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.onboarding.OnboardingFragment.NOTIFICATION_FRAGMENT
import com.callavia.android.onboarding.OnboardingFragment.READING_FRAGMENT
import com.callavia.android.onboarding.OnboardingFragment.TOPIC_FRAGMENT
import com.callavia.android.onboarding.fragment.AuthenticationFragment
import com.callavia.android.onboarding.fragment.GetNotificationsFragment
import com.callavia.android.onboarding.fragment.LoginFragment
import com.callavia.android.onboarding.fragment.ReadingExperienceFragment
import com.callavia.android.onboarding.fragment.SelectTopicsFragment
import com.callavia.android.onboarding.fragment.SignupFragment
import com.callavia.android.onboarding.fragment.WeatherFragment
import com.callavia.android.settleUntil
import com.callavia.android.user.UserProfile
import com.callavia.bloxsdk.AccessControl
import com.callavia.stubs.Providers
import com.callavia.stubs.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    @Before
    fun startServer() {
        StubServer.start()
        Providers.start()
        // Clearing access means each flow starts signed out, whatever an earlier test logged in.
        AccessControl.clearUserAccess()
    }

    /** Runs the launcher until it hands on to the next screen, and returns the intent it started. */
    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), AppSetupActivity::class.java)): Intent {
        val setup = Robolectric.buildActivity(AppSetupActivity::class.java, intent).setup().get()
        // peek leaves the intent queued; nextStartedActivity on the next line removes it and
        // returns it.
        settleUntil { shadowOf(setup).peekNextStartedActivity() != null }
        return shadowOf(setup).nextStartedActivity
    }

    private fun onboarding(intent: Intent): OnboardingActivity {
        // Fails at once if the launcher started some other screen.
        assertEquals(OnboardingActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
    }

    private fun OnboardingActivity.page(): Fragment? = supportFragmentManager.findFragmentById(R.id.frContainer)

    private inline fun <reified T : Fragment> OnboardingActivity.awaitPage(): T {
        settleUntil { page() is T && page()!!.view != null }
        return page() as T
    }

    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    /**
     * TextView is enough for buttons too, since Button extends it; an id that names some other
     * kind of view throws on the cast.
     */
    private fun Fragment.click(id: Int) = requireView().findViewById<TextView>(id).performClick()
    /**
     * bSkip belongs to the activity, not the page, and on the last page it reads save.
     */
    private fun OnboardingActivity.skip() = findViewById<TextView>(R.id.bSkip).performClick()

    private fun Fragment.dialog(): DialogSimpleMessage {
        // The cast to DialogSimpleMessage? turns a missing tag into null, but another fragment
        // type under the tag throws ClassCastException.
        settleUntil { (childFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage?)?.view != null }
        return childFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage
    }

    private fun DialogSimpleMessage.message() = requireView().findViewById<TextView>(R.id.tvMessage).text.toString()

    private fun OnboardingActivity.startedMain(): Intent {
        // The started intent is removed from the queue, so a second call on the same activity
        // waits for another start.
        settleUntil { shadowOf(this).peekNextStartedActivity() != null }
        val started = shadowOf(this).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        return started
    }

    @Test
    fun firstRunGoesThroughOnboardingToTheMainScreen() {
        val activity = onboarding(launch())
        assertEquals("Sign in", activity.awaitPage<AuthenticationFragment>().requireView().findViewById<TextView>(R.id.tvHeader).text.toString())
        // Five indicators, one for each of the sign-in, notifications, topics, weather and reading
        // pages this test walks through.
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.rvIndicators).adapter!!.itemCount)

        // The account step: log in with the site's reader, then on to the notification step.
        activity.page()!!.click(R.id.bLogin)
        val login = activity.awaitPage<LoginFragment>()
        login.type(R.id.etEmail, "reader@news.example")
        login.type(R.id.etPassword, "reader-pass")
        login.click(R.id.bLogin)
        val success = login.dialog()
        assertEquals(activity.getString(R.string.login_successful), success.message())
        // The session already exists by the time the success dialog shows, before that dialog is
        // closed.
        assertTrue(UserProfile.isLoggedIn())
        success.requireView().findViewById<TextView>(R.id.bYes).performClick()

        assertEquals("Stay informed", activity.awaitPage<GetNotificationsFragment>().requireView().findViewById<TextView>(R.id.tvHeader).text.toString())
        // Skip moves from each page to the next in the configured order.
        activity.skip()
        activity.awaitPage<SelectTopicsFragment>()
        activity.skip()
        activity.awaitPage<WeatherFragment>()
        activity.skip()

        // The reading step: the e-edition is chosen and saved.
        val reading = activity.awaitPage<ReadingExperienceFragment>()
        reading.click(R.id.tvEEdition)
        // Saved at the tap, before save is pressed.
        assertTrue(Prefs.isEEdition())
        settleUntil { activity.findViewById<TextView>(R.id.bSkip).text == activity.getString(R.string.save) }
        activity.skip()

        activity.startedMain()
        // Onboarding is marked as shown once the flow hands on to MainActivity.
        assertTrue(Prefs.isOnboardingShown())
    }

    @Test
    fun afterOnboardingTheLauncherOpensTheMainScreenWithTheLinkAndThePush() {
        // With onboarding already marked as shown, the launcher goes straight to MainActivity.
        Prefs.setOnboardingShown()
        val intent = Intent(RuntimeEnvironment.getApplication(), AppSetupActivity::class.java)
            .setData(Uri.parse("https://news.example/search/weather"))
            .putExtra("asset_id", "0b1e6c1a-1f00-4a7e-9a01-000000000001")
            .putExtra("asset_type", "article")
            .putExtra("title", "Breaking")
        val main = launch(intent)

        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The launcher's data URI arrives as the link_data extra; asset_id, asset_type and title
        // are copied over, and no url extra is added.
        assertEquals("https://news.example/search/weather", main.getStringExtra("link_data"))
        assertEquals("0b1e6c1a-1f00-4a7e-9a01-000000000001", main.getStringExtra("asset_id"))
        assertEquals("article", main.getStringExtra("asset_type"))
        assertEquals("Breaking", main.getStringExtra("title"))
        assertFalse(main.hasExtra("url"))
    }

    /** The stored profile with its navigation changed by [change], as if the webservice had sent it. */
    private fun navigation(change: (JsonObject) -> Unit) {
        // The profile is read from Prefs, its navigation object changed in place, and the whole
        // JSON written back.
        val profile = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
        change(profile.getAsJsonObject("navigation"))
        Prefs.setProfileConfig(profile.toString())
        // Cleared so that NavigationConfig reads the changed profile on its next use instead of
        // what it held before.
        NavigationConfig.clearData()
    }

    @Test
    fun thePagesShownFollowTheNavigationConfig() {
        // The launcher runs before the edit, so navigation() reads the profile setup left in
        // Prefs.
        val next = launch()
        navigation {
            // An appearance of 0 on login and weather drops those two steps, leaving the three
            // listed below.
            it.getAsJsonObject("login_subscribe").addProperty("login_appearance", 0)
            it.getAsJsonObject("enable_weather").addProperty("weather_appearance", 0)
        }
        assertEquals(listOf(NOTIFICATION_FRAGMENT, TOPIC_FRAGMENT, READING_FRAGMENT), NavigationConfig.onboardingFragments)

        // The account step the activity opens with is left out: onboarding starts at notifications.
        val activity = onboarding(next)
        activity.awaitPage<GetNotificationsFragment>()
        // Three indicators, matching the three configured steps.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rvIndicators).adapter!!.itemCount)
        activity.skip()
        activity.awaitPage<SelectTopicsFragment>()
        // A step that is not configured hands on to the next configured one.
        ViewModelProvider(activity)[OnboardingViewModel::class.java].showFragment(OnboardingFragment.WEATHER_FRAGMENT)
        activity.awaitPage<ReadingExperienceFragment>()
        activity.skip()
        activity.startedMain()
    }

    @Test
    fun signupAndLoginErrorsKeepTheUserOnTheirPage() {
        val activity = onboarding(launch())
        activity.awaitPage<AuthenticationFragment>().click(R.id.bCreateAccount)

        val signup = activity.awaitPage<SignupFragment>()
        signup.type(R.id.etEmail, "new-reader@news.example")
        signup.type(R.id.etPassword, "secret-1")
        signup.type(R.id.etConfirmPassword, "secret-2")
        signup.click(R.id.bCreateAccount)
        // The two passwords differ, so the page refuses with fields_dont_match.
        assertEquals(activity.getString(R.string.fields_dont_match), signup.dialog().message())
        signup.dialog().dismiss()
        // The dismissal must finish before the next dialog() call, or that call would find this
        // old message still there.
        settleUntil { signup.childFragmentManager.findFragmentByTag("dialog") == null }

        // The service refuses an address that already has an account.
        signup.type(R.id.etEmail, "reader@news.example")
        signup.type(R.id.etConfirmPassword, "secret-1")
        signup.click(R.id.bCreateAccount)
        assertEquals("An account with this email already exists.", signup.dialog().message())
        assertFalse(UserProfile.isLoggedIn())

        // bLogin on the sign-up page leads to LoginFragment.
        signup.click(R.id.bLogin)
        val login = activity.awaitPage<LoginFragment>()
        login.type(R.id.etEmail, "reader@news.example")
        login.type(R.id.etPassword, "not-the-password")
        login.click(R.id.bLogin)
        assertEquals("The email or password is not correct.", login.dialog().message())
        assertFalse(UserProfile.isLoggedIn())
        // A failed login keeps the login page on screen.
        assertTrue(activity.page() is LoginFragment)
    }

    @Test
    fun aNewAccountComesSignedInAndGoesOnToNotifications() {
        val activity = onboarding(launch())
        activity.awaitPage<AuthenticationFragment>().click(R.id.bCreateAccount)
        val signup = activity.awaitPage<SignupFragment>()
        // A random eight-character suffix makes the address new on each run, so sign-up is not
        // refused as already existing.
        val email = "reader-${UUID.randomUUID().toString().take(8)}@news.example"
        signup.type(R.id.etEmail, email)
        signup.type(R.id.etPassword, "secret-1")
        signup.type(R.id.etConfirmPassword, "secret-1")
        signup.click(R.id.bCreateAccount)

        // Pressing yes on the success dialog moves the flow on; the new account is already signed
        // in under its email.
        signup.dialog().requireView().findViewById<TextView>(R.id.bYes).performClick()
        assertTrue(UserProfile.isLoggedIn())
        assertEquals(email, UserProfile.userName)
        activity.awaitPage<GetNotificationsFragment>()
    }
}
