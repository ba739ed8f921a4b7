/*
 * Drives the login screen under Robolectric and checks that login, a rejected password, sign-up
 * and token expiry each leave UserProfile in the expected state. Before each test the stub server
 * and providers are started and user access is cleared. A test opens the screen with open(), fills
 * fields with type() and clicks the login button. Results are read in three places: the dialog
 * text through shownMessage(), the fields of UserProfile, and check(), which asks the stub's
 * session endpoint whether a token is still live, so logout is confirmed on the server side as
 * well.
 */
package com.callavia.android.user

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import com.callavia.android.R
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.db.Prefs
import com.callavia.android.settleUntil
import com.callavia.android.user.ui.LoginActivity
import com.callavia.bloxsdk.AccessControl
import com.callavia.stubs.Providers
import com.callavia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun startServer() {
        StubServer.start()
        Providers.start()
        // Clears user access so that access granted in one test does not carry into the next.
        AccessControl.clearUserAccess()
    }

    /**
     * Opens the screen with the CALLED_FROM extra set to FROM_PROFILE. setup() takes the activity
     * through create, start and resume, so its views exist before a test types into them.
     */
    private fun open(): LoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra(CALLED_FROM, FROM_PROFILE)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /**
     * Sets the field's text directly, without sending any key events.
     */
    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun LoginActivity.shownMessage(): String {
        // The dialog can appear after the click has returned, so this waits until the fragment
        // tagged "dialog" exists and has a view. The nullable cast lets the wait keep running
        // while the fragment is still absent.
        settleUntil { (supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage?)?.view != null }
        val dialog = supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage
        return dialog.requireView().findViewById<TextView>(R.id.tvMessage).text.toString()
    }

    @Test
    fun loginWithTheSitesUserSucceedsAndLogoutEndsTheSession() {
        // Logs in as the user the stub knows, then checks the success dialog, the profile fields
        // filled from the reply, and that the stub accepts the token.
        val activity = open()
        activity.type(R.id.etEmail, "reader@news.example")
        activity.type(R.id.etPassword, "reader-pass")
        activity.findViewById<TextView>(R.id.bLogin).performClick()

        assertEquals(activity.getString(R.string.login_successful), activity.shownMessage())
        assertTrue(UserProfile.isLoggedIn())
        assertEquals("reader@news.example", UserProfile.userName)
        assertEquals("u-1001", UserProfile.getUserId())
        // The token is kept here so it can be checked again after logout, when UserProfile may no
        // longer hold it.
        val token = UserProfile.getAuthToken()
        assertEquals(200, check(token))

        // Logout goes through the screen's UserViewModel. The wait below polls the stub until the
        // token gets 401, so the local checks run only after the session has also ended on the
        // server.
        ViewModelProvider(activity)[UserViewModel::class.java].logout()
        settleUntil { check(token) == 401 }
        assertFalse(UserProfile.isLoggedIn())
        // After logout the user name is the empty string, not null.
        assertEquals("", UserProfile.userName)
        assertFalse(UserProfile.isSubscriber())
    }

    @Test
    fun aWrongPasswordShowsTheServicesError() {
        val activity = open()
        activity.type(R.id.etEmail, "reader@news.example")
        activity.type(R.id.etPassword, "not-the-password")
        activity.findViewById<TextView>(R.id.bLogin).performClick()

        // The text comes from the service's reply rather than from a string resource, so it is
        // compared literally.
        assertEquals("The email or password is not correct.", activity.shownMessage())
        assertFalse(UserProfile.isLoggedIn())
    }

    @Test
    fun signUpMakesTheAccountAndLogsIn() {
        val activity = open()
        // Switches the screen to sign-up, which is the mode that uses the confirm-password field
        // below.
        activity.findViewById<TextView>(R.id.tvCreateAccount).performClick()
        // The nanoTime suffix gives each run a fresh address, so the sign-up is never for an
        // account made on an earlier run.
        val email = "new-${System.nanoTime()}@news.example"
        activity.type(R.id.etEmail, email)
        activity.type(R.id.etPassword, "secret-1")
        // The two passwords differ on purpose, so the first click must show the fields_dont_match
        // dialog.
        activity.type(R.id.etConfirmPassword, "secret-2")
        activity.findViewById<TextView>(R.id.bLogin).performClick()
        assertEquals(activity.getString(R.string.fields_dont_match), activity.shownMessage())
        (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage).dismissNow()

        // The mismatch dialog has already been removed with dismissNow. The form is sent again
        // with matching passwords.
        activity.type(R.id.etConfirmPassword, "secret-1")
        activity.findViewById<TextView>(R.id.bLogin).performClick()
        // The sign-up reply arrives asynchronously, so the test waits on the login state before
        // checking it.
        settleUntil { UserProfile.isLoggedIn() }
        assertEquals(email, UserProfile.userName)
        // The test expects the button to show the login label again after sign-up.
        assertEquals(activity.getString(R.string.login), activity.findViewById<TextView>(R.id.bLogin).text.toString())
    }

    @Test
    fun anExpiredTokenEndsTheSession() {
        // setAuthToken takes its expiry in epoch seconds. Now plus 60 is still valid, and now
        // minus 1 has already passed.
        UserProfile.setAuthToken("token-live", System.currentTimeMillis() / 1000 + 60)
        assertTrue(UserProfile.isLoggedIn())
        UserProfile.setAuthToken("token-old", System.currentTimeMillis() / 1000 - 1)
        // A token whose expiry has passed reports as logged out, and the stored token in Prefs is
        // left as the empty string.
        assertFalse(UserProfile.isLoggedIn())
        assertEquals("", Prefs.getAuthToken())
    }

    /** The stub's session check for a token: 200 while the session lasts, 401 after. */
    private fun check(token: String): Int {
        // Posts the token, form-encoded, to the session-check path and returns only the HTTP
        // status: 200 or 401, as the comment above describes.
        val c = URL("https://publisher.example/tncms/webservice/v1/user/check").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Writing the body inside use closes the output stream once the token is written.
        c.outputStream.use { it.write("authtoken=$token".toByteArray()) }
        // Reading responseCode waits for the reply. The connection is then closed and the code is
        // returned.
        return c.responseCode.also { c.disconnect() }
    }
}
