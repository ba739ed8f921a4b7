/*
 * Starts the launcher against the stub server and checks what Prefs.selectedAppManVersion makes it
 * do. At 0 it loads the newest profile (3). A chosen version (2) loads once and the setting goes
 * back to 0. An unknown version (99) shows the retry dialog. Version 4 blocks with the update
 * dialog. Each test builds the activity and then polls with settleUntil until the view model's
 * dataLoaded is true or the dialog's view exists.
 */
package com.callavia.android.appsetup

import android.widget.ImageView
import android.widget.TextView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.db.Prefs
import com.callavia.android.settleUntil
import com.callavia.stubs.Providers
import com.callavia.stubs.StubServer
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSetupActivityTest {

    /**
     * The stub server and providers must be running before any activity is built, since the
     * launcher requests config as soon as it is set up.
     */
    @Before
    fun startServer() {
        StubServer.start()
        Providers.start()
    }

    private fun loaded(activity: AppSetupActivity) =
        ViewModelProvider(activity)[AppSetupViewModel::class.java].dataLoaded.value == true

    /**
     * Both the error dialog and the update dialog are found under the tag "dialog", so null means
     * no dialog is showing.
     */
    private fun dialog(activity: AppSetupActivity) =
        activity.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage?

    @Test
    fun launcherLoadsTheNewestProfileAndTheMainConfig() {
        val activity = Robolectric.buildActivity(AppSetupActivity::class.java).setup().get()
        settleUntil { loaded(activity) }
        assertEquals(3, ProfileConfig.getActiveProfileVersion())
        assertTrue(AppConfig.assetFeed.isNotEmpty())
        assertTrue(AppConfig.sectionTopics.isNotEmpty())
        // The splash ad image has arrived, which shows the main config's images were fetched as
        // well.
        assertNotNull(activity.findViewById<ImageView>(R.id.ivSplashAd).drawable)
        assertEquals(null, dialog(activity))
    }

    @Test
    fun chosenProfileVersionIsLoadedOnceThenTheDefaultAgain() {
        Prefs.selectedAppManVersion = 2
        val activity = Robolectric.buildActivity(AppSetupActivity::class.java).setup().get()
        settleUntil { loaded(activity) }

        assertEquals(2, ProfileConfig.getActiveProfileVersion())
        // The choice is used once: after the load, the setting is back to 0, so the next start
        // gets the newest profile.
        assertEquals(0, Prefs.selectedAppManVersion)
    }

    @Test
    fun failedProfileShowsTheErrorDialogAndRetryLoadsAgain() {
        // No such profile version exists on the stub, so the profile request fails.
        Prefs.selectedAppManVersion = 99
        val activity = Robolectric.buildActivity(AppSetupActivity::class.java).setup().get()
        settleUntil { dialog(activity)?.view != null }

        val view = dialog(activity)!!.requireView()
        assertEquals(activity.getString(R.string.network_error), view.findViewById<TextView>(R.id.tvMessage).text.toString())
        assertEquals(activity.getString(R.string.retry), view.findViewById<TextView>(R.id.bYes).text.toString())
        assertEquals(false, loaded(activity))

        // The profile can be had again: retry loads it.
        Prefs.selectedAppManVersion = 0
        // Version 0 was set before the tap, so the retry asks for a profile that exists and ends
        // with version 3.
        view.findViewById<TextView>(R.id.bYes).performClick()
        settleUntil { loaded(activity) }
        assertEquals(3, ProfileConfig.getActiveProfileVersion())
    }

    @Test
    fun profileNeedingANewerAppBlocksWithTheUpdateDialog() {
        Prefs.selectedAppManVersion = 4
        val activity = Robolectric.buildActivity(AppSetupActivity::class.java).setup().get()
        settleUntil { dialog(activity)?.view != null }

        val view = dialog(activity)!!.requireView()
        assertEquals("Go unlimited", view.findViewById<TextView>(R.id.tvHeader).text.toString())
        assertEquals(activity.getString(R.string.update), view.findViewById<TextView>(R.id.bYes).text.toString())
        // The update dialog can't be cancelled, so the reader can't go past it.
        assertEquals(false, dialog(activity)!!.isCancelable)
        // The sleep and then settleUntil { true } give pending background work time to finish and
        // idle the main looper once, so the assert below checks that loading did not go on behind
        // the dialog.
        Thread.sleep(500)
        settleUntil { true }
        assertEquals(false, loaded(activity))
    }
}
