/*
 * Drives MainActivity under Robolectric through its tabs, deep links, push extras, profile
 * settings, notification topics, debug menu, mini audio player, text and weather settings and
 * repository calls, checking what each screen shows and which activities it starts. Before each
 * test, start() clears user access and subscribed topics, grants the notification permission and
 * calls startApp(). Each test then gets its own activity from main() or linked(). Screens are read
 * as the fragment in R.id.frMain, and helpers hand settleUntil conditions such as "this fragment
 * type, with a view" or "this dialog tag, with a view" before a test touches them. Several tests
 * call MainViewModel directly to open a screen by name instead of tapping their way there.
 */
package com.callavia.android.mainactivity

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.appsetup.AppSetupViewModel
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.db.Prefs
import com.callavia.android.eedition.ui.EEditionFragment
import com.callavia.android.feed.adapter.MainFeedAdapter
import com.callavia.android.feed.fragments.HomeFragment
import com.callavia.android.feed.fragments.SectionFeedFragment
import com.callavia.android.mainactivity.fragment.DialogAudioPlayer
import com.callavia.android.mainactivity.fragment.DialogDebugMenu
import com.callavia.android.mainactivity.fragment.DialogDebugMenuAppManVersion
import com.callavia.android.mainactivity.fragment.ManageAccountFragment
import com.callavia.android.mainactivity.fragment.ManageWeatherFragment
import com.callavia.android.mainactivity.fragment.NotificationsListFragment
import com.callavia.android.mainactivity.fragment.ProfileFragment
import com.callavia.android.mainactivity.fragment.TextSettingFragment
import com.callavia.android.mediaplayer.AudioPlayer
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.onboarding.fragment.ReadingExperienceFragment
import com.callavia.android.search.ui.ForYouFragment
import com.callavia.android.search.ui.SearchFragment
import com.callavia.android.sections.fragments.SectionsFragment
import com.callavia.android.logIn
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.callavia.android.user.UserProfile
import com.callavia.bloxsdk.AccessControl
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import dagger.hilt.android.EntryPointAccessors
import com.google.gson.JsonParser
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Sent as the asset_id extra in pushExtrasOpenTheAsset and expected back, unchanged, as the
     * article id extra of the started ArticleDetailActivity.
     */
    private val park = "0b1e6c1a-1f00-4a7e-9a01-000000000001"
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric holds for
     * the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Access and subscribed topics are cleared first, so a login or subscription left by an
        // earlier test does not carry into this one.
        AccessControl.clearUserAccess()
        NotificationConfig.clearSubscribedTopics()
        // Granted for every test; the test for readers without notifications denies it again
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startApp()
    }

    @After
    fun release() {
        // AudioPlayer is reached statically, not through the activity, so playback started by the
        // audio tests is released here rather than with the activity.
        AudioPlayer.releasePlayer()
    }

    /**
     * setup() takes the activity through creation and resume, so its views and first screen exist
     * on return; the default intent carries no extras.
     */
    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The main screen opened with a link, as the launcher hands it on. */
    private fun linked(link: String): MainActivity = main(Intent(app, MainActivity::class.java).putExtra("link_data", link))

    /**
     * Null while no fragment is attached to the container.
     */
    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.frMain)

    /**
     * Reified so the type check happens at run time. The view check keeps a fragment that is added
     * but not yet created from being returned, and the cast throws if another screen is shown by
     * then.
     */
    private inline fun <reified T : Fragment> MainActivity.await(): T {
        settleUntil { screen() is T && screen()!!.view != null }
        return screen() as T
    }

    /**
     * first throws NoSuchElementException when no tab has that tag; the !! relies on every index
     * below tabCount having a tab.
     */
    private fun MainActivity.selectTab(tag: String) {
        val tabs = findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == tag }.select()
    }

    /**
     * A missing id gives a null view from findViewById, and performClick on it then throws.
     */
    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * In every use here this is a fragment's child manager. The as? keeps a fragment of another
     * type under the same tag from matching while the condition is checked.
     */
    private inline fun <reified T : DialogFragment> FragmentManager.awaitDialog(tag: String): T {
        settleUntil { (findFragmentByTag(tag) as? T)?.view != null }
        return findFragmentByTag(tag) as T
    }

    /**
     * Waits for the dialog tagged "dialog" among the fragment's children and presses its R.id.bYes
     * button.
     */
    private fun Fragment.confirm() = childFragmentManager.awaitDialog<DialogFragment>("dialog").click(R.id.bYes)

    /**
     * Reads only the rows the RecyclerView has laid out as children, not every adapter item, which
     * is why the debug-menu test lays the list out itself.
     */
    private fun RecyclerView.rowTexts(id: Int): List<String> =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * Maps each visible row's title to its switch. Two rows with the same title would keep only
     * the last, and topicsScreen uses the map's size to tell that both topics are bound.
     */
    private fun switches(fragment: NotificationsListFragment): Map<String, SwitchMaterial> {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rvNotifications)
        return (0 until list.childCount).associate {
            list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() to
                list.getChildAt(it).findViewById<SwitchMaterial>(R.id.swSubscribe)
        }
    }

    /** The notification topics screen of a device registered for push with [token], its two topics listed. */
    private fun topicsScreen(token: String): NotificationsListFragment {
        // Stored before the activity is built, so the topics screen opened below already finds it.
        Prefs.setFirebaseToken(token)
        val main = main()
        // Opens the screen by the name MainViewModel accepts, rather than through the profile tab.
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("notificationslist")
        // Returns only once both rows are bound, so callers can look up switches by title straight
        // away.
        return main.await<NotificationsListFragment>().also { list -> settleUntil { switches(list).size == 2 } }
    }

    /** Taps a topic's switch as a finger does: pressed, then clicked. */
    private fun SwitchMaterial.tap() {
        // The press covers the click alone, so the switch reports itself pressed exactly while its
        // click listeners run.
        isPressed = true
        performClick()
        isPressed = false
    }

    @Test
    fun tabsOpenTheirScreens() {
        val main = main()
        // Home is the screen the activity shows on its own after setup.
        main.await<HomeFragment>()
        // Each tab is selected by tag, and its screen is awaited before the next is selected, so
        // each switch finishes before the next begins.
        main.selectTab("sections")
        main.await<SectionsFragment>()
        main.selectTab("eedition")
        main.await<EEditionFragment>()
        main.selectTab("foryou")
        main.await<ForYouFragment>()
        main.selectTab("profile")
        main.await<ProfileFragment>()
        // Search has no tab in this profile: the home screen's action bar opens it.
        main.selectTab("home")
        main.await<HomeFragment>()
        // ivBackImgTop, in the action bar's custom view, is the control that leads from home to
        // search.
        main.supportActionBar!!.customView.findViewById<View>(R.id.ivBackImgTop).performClick()
        main.await<SearchFragment>()
    }

    @Test
    fun deepLinkOpensItsTarget() {
        // The selectpush path opens the notification topics list.
        val main = linked("https://news.example/selectpush")
        main.await<NotificationsListFragment>()

        // A section's link opens its feed where its topic has one on the site's path, else its web page.
        val local = linked("https://news.example/news/local")
            .await<SectionFeedFragment>()
        // Its own layout's blocks, the headlines block titled with the section's name among them.
        settleUntil { (local.binding.feed.rvBlocks.adapter as MainFeedAdapter).values.any { it.title == "Local News" } }
        // This link leaves the activity and opens ExternalWebViewActivity. The expected url ends
        // in a slash that the link passed in lacks.
        val sports = linked("https://news.example/sports")
        assertEquals(listOf("https://news.example/sports/"), sports.webPagesOpened())
        // A section link that no topic starts with stays on the home feed.
        val nowhere = linked("https://news.example/sports/nowhere")
        nowhere.await<HomeFragment>()
        // An empty list means no started intent targeted the web view activity.
        assertEquals(emptyList<String>(), nowhere.webPagesOpened())
    }

    /**
     * generateSequence stops at the first null, so every started intent is consumed in order; a
     * second call on the same activity finds none. Intents for other activities are dropped.
     */
    private fun MainActivity.webPagesOpened() = generateSequence { shadowOf(this).nextStartedActivity }
        .filter { it.component?.className == ExternalWebViewActivity::class.java.name }.map { it.getStringExtra("url") }.toList()

    @Test
    fun pushExtrasOpenTheAsset() {
        // The asset extras alone make the activity start ArticleDetailActivity.
        val main = main(Intent(app, MainActivity::class.java).putExtra("asset_id", park).putExtra("asset_type", "article"))
        // Read right after setup with no wait, so the start must already have happened while the
        // activity came up; otherwise nextStartedActivity is null and the next line throws.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, started.component!!.className)
        assertEquals(park, started.getStringExtra(ArticleDetailActivity.ARTICLE_ID))
    }

    @Test
    fun profileOpensItsSettingsAndLogsOut() {
        // Logged in before the activity exists, so the profile screen starts from a signed-in
        // session.
        logIn("reader@news.example", "reader-pass", "u-1001", "Avid Reader")
        val main = main()
        main.selectTab("profile")
        var profile = main.await<ProfileFragment>()
        // Each settings row paired with the screen class it must open.
        val opens = listOf(R.id.llTextSettings to TextSettingFragment::class.java, R.id.llNotification to NotificationsListFragment::class.java,
            R.id.llWeather to ManageWeatherFragment::class.java, R.id.llLogin to ManageAccountFragment::class.java)
        // The account row turns into "modify account" once the session is verified.
        settleUntil { profile.requireView().findViewById<TextView>(R.id.tvLogin).text == main.getString(R.string.modify_account_information) }
        // For each row: click it, wait for that screen with a view, go back, and fetch the profile
        // fragment again so the next click reaches the one now on screen.
        for ((row, screen) in opens) {
            profile.click(row)
            // isInstance is false for null, so an empty container keeps the condition false.
            settleUntil { screen.isInstance(main.screen()) && main.screen()!!.view != null }
            main.onBackPressed()
            profile = main.await<ProfileFragment>()
        }

        // Logout asks for confirmation first; after yes, the session must end and the account row
        // must read log_in again.
        profile.click(R.id.llLogout)
        profile.confirm()
        settleUntil { !UserProfile.isLoggedIn() }
        settleUntil { profile.requireView().findViewById<TextView>(R.id.tvLogin).text == main.getString(R.string.log_in) }
    }

    @Test
    fun notificationTopicsSubscribeAndUnsubscribe() {
        // A device registered for push earlier, already on "Breaking News".
        val list = topicsScreen("fcm-device-reader")
        // The view model whose isLoading and loadTopics the reload helper below uses.
        val topics = ViewModelProvider(list)[NotificationViewModel::class.java]
        assertTrue(switches(list).getValue("Breaking News").isChecked)
        assertFalse(switches(list).getValue("Local News").isChecked)
        // The list read again from the server after each change shows what the server has.
        fun tapThenReload(title: String) {
            // The tap sends the change; isLoading returning to false marks that request as done.
            switches(list).getValue(title).tap()
            settleUntil { topics.isLoading.value == false }
            // The topics kept on the device are cleared before loadTopics(true), so the rows can
            // show only what the reload brings back, not the app's own record of the tap.
            NotificationConfig.clearSubscribedTopics()
            topics.loadTopics(true)
            settleUntil { topics.isLoading.value == false && switches(list).size == 2 }
        }

        // The first tap subscribes Local News and the second removes it, while Breaking News stays
        // checked throughout.
        tapThenReload("Local News")
        assertTrue(switches(list).getValue("Local News").isChecked)
        tapThenReload("Local News")
        assertTrue(switches(list).getValue("Breaking News").isChecked)
        assertFalse(switches(list).getValue("Local News").isChecked)
    }

    @Test
    fun debugMenuSwitchesTheProfileVersionAndRestartsTheSetup() {
        val main = main()
        main.selectTab("profile")
        val profile = main.await<ProfileFragment>()
        // Held for three seconds, the "About" header opens the debug menu.
        val header = profile.requireView().findViewById<View>(R.id.tvAbout)
        // Only ACTION_DOWN is sent, with equal down and event times and no ACTION_UP, so the press
        // is still held while the dialog is awaited.
        val now = SystemClock.uptimeMillis()
        header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val menu = profile.childFragmentManager.awaitDialog<DialogDebugMenu>("debug")
        // Nobody is logged in during this test, so the id row shows the anonymous string.
        assertEquals(main.getString(R.string.anonymous), menu.requireView().findViewById<TextView>(R.id.tvUuid).text.toString())

        menu.click(R.id.tvSelectProfile)
        val versions = profile.childFragmentManager.awaitDialog<DialogDebugMenuAppManVersion>("appmanVersions")
        val rows = versions.requireView().findViewById<RecyclerView>(R.id.rvVersion)
        // Laying the list out before it has an adapter would leave no children to read.
        settleUntil { rows.adapter != null }
        // The dialog's window isn't laid out here: the list is, as a screen would.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 2000)
        // Every version of the profile, drafts too; the one in use is marked.
        assertEquals(listOf("version 1", "version 2", "version 3(active)", "version 4"), rows.rowTexts(R.id.tvVersionName).take(4))
        // Row index 1 is "version 2", and the 2 is what Prefs.selectedAppManVersion must hold
        // after confirming.
        rows.getChildAt(1).performClick()
        versions.confirm()

        assertEquals(2, Prefs.selectedAppManVersion)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(AppSetupActivity::class.java.name, restart.component!!.className)
        // An exact match on the flags: any other flag on the restart intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        // The restart intent is run as a new AppSetupActivity, so the chosen version is loaded the
        // way setup loads it.
        val setup = Robolectric.buildActivity(AppSetupActivity::class.java, restart).setup().get()
        // Given 60 rather than the default, for a full setup load.
        settleUntil(60) { ViewModelProvider(setup)[AppSetupViewModel::class.java].dataLoaded.value == true }
        assertEquals(2, ProfileConfig.getActiveProfileVersion())
    }

    @Test
    fun miniAudioPlayerOpensTheFullPlayer() {
        // The cards of the first audio_slider block in the loaded config; first throws if there is
        // no such block.
        val cards = AppConfig.assetFeed.first { it.style == "audio_slider" }.assets
        val main = main()
        // Handed the whole list and the card to start with; the bar's visibility and title are set
        // by the time the call returns.
        ViewModelProvider(main)[MainViewModel::class.java].setAudioPlayer(cards, cards[0])
        val bar = main.findViewById<View>(R.id.rlAudio)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(cards[0].title, main.findViewById<TextView>(R.id.tvAudioTitle).text.toString())
        // The bar opens the full player once the audio is ready.
        settleUntil(90) {
            // Each round moves the main looper's clock by 100 ms, so the player's delayed work can
            // run; 90 is passed as settleUntil's limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The bar having a click listener is the sign of readiness this test uses.
            bar.hasOnClickListeners()
        }
        bar.performClick()
        // Looked at before the app's looper runs on: the two-second clip's end closes the full player (no card follows).
        main.supportFragmentManager.executePendingTransactions()
        val player = main.supportFragmentManager.findFragmentByTag("dialog") as DialogAudioPlayer
        assertEquals(cards[0].title, player.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        // The full player lists every card that was handed to setAudioPlayer.
        assertEquals(cards.size, player.requireView().findViewById<RecyclerView>(R.id.rvCards).adapter!!.itemCount)
    }

    @Test
    fun anAudioCardPlaysForAReaderWhoHasNotAllowedNotificationsAndAsksForThem() {
        // Denied again after start() granted it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val cards = AppConfig.assetFeed.first { it.style == "audio_slider" }.assets
        val main = main()
        ViewModelProvider(main)[MainViewModel::class.java].setAudioPlayer(cards, cards[0])
        // Ready: the notification is asked for and the bar goes on to open the full player.
        settleUntil(90) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            main.findViewById<View>(R.id.rlAudio).hasOnClickListeners()
        }
        // The activity's latest permission request must name exactly this one permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun unknownLinksAreIgnoredAndBackLeavesAPushedScreenThenTheApp() {
        // An unknown path leaves the home screen in place.
        val main = linked("https://news.example/nothing-known")
        main.await<HomeFragment>()
        // Links also arrive on the event bus while the screen shows.
        main.onMessageEvent(Pair("link_data", "https://news.example/search/"))
        main.await<SearchFragment>()
        // Back from search returns to home, and back from home finishes the activity.
        main.onBackPressed()
        main.await<HomeFragment>()
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aTopicTheServerRefusesGoesBackOffWithAMessage() {
        // Known to the app, not to the server.
        val list = topicsScreen("fcm-device-unknown")
        // After the server refuses, the network_error message shows and the switch goes back to
        // off.
        switches(list).getValue("Local News").tap()
        val message = list.childFragmentManager.awaitDialog<DialogFragment>("dialog")
        assertEquals(list.getString(R.string.network_error), message.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
        // The ?. and == false keep the condition false while the row is briefly missing during a
        // rebind.
        settleUntil { switches(list)["Local News"]?.isChecked == false }
    }

    @Test
    fun leavingTheReadingExperienceRightAfterATapIsSafe() {
        val main = main()
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("readingexperience")
        main.await<ReadingExperienceFragment>().click(R.id.tvDigital)
        main.onBackPressed()
        main.await<HomeFragment>()
        // The picture's swap was due 300 ms after the tap, with the screen gone by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        main.await<HomeFragment>()
    }

    @Test
    fun textSizeIsSavedAndTheSystemSizeLocksTheSlider() {
        val main = main()
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("textsettings")
        val settings = main.await<TextSettingFragment>()
        val slider = settings.requireView().findViewById<SeekBar>(R.id.seekBar)
        // The listener is called directly with fromUser true, as a drag would call it; progress 3
        // must be saved as setting 3 with font value 27.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 3, true)
        assertEquals(3, Prefs.getFontSetting())
        assertEquals(27f, Prefs.getFontValue())
        // Turning the system size on must save the flag and disable the slider.
        settings.click(R.id.swDynamic)
        assertTrue(Prefs.isDynamicFontEnabled())
        assertFalse(slider.isEnabled)
    }

    @Test
    fun weatherSettingsRefuseAZipCodeThatIsNotFiveDigits() {
        val main = main()
        ViewModelProvider(main)[MainViewModel::class.java].openFragment("manageweather")
        val weather = main.await<ManageWeatherFragment>()
        // Three digits are entered, so the update is refused with invalid_zipcode shown in a
        // dialog.
        weather.requireView().findViewById<TextView>(R.id.etZipcode).setText("123")
        weather.click(R.id.bUpdate)
        val message = weather.childFragmentManager.awaitDialog<DialogFragment>("dialog")
        assertEquals(main.getString(R.string.invalid_zipcode), message.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun videoMarkerIsSavedForTheUserAndThePublicAddressIsTheCallers() {
        // Reads the repository from the application's Hilt component through VideoPlayer's entry
        // point interface.
        val repository = EntryPointAccessors.fromApplication(app, VideoPlayer.RepositoryEntryPoint::class.java).mainRepository()
        val video = "0b1e6c1a-1f00-4a7e-9a01-000000000006"
        var ip: String? = null
        var saved = false
        // saved is set between the two suspend calls, so once ip is non-null the marker call has
        // already returned, and the assertion on saved only confirms that order.
        CoroutineScope(Dispatchers.IO).launch {
            repository.setVideoMarker(video, 95, "tok-reader-1")
            saved = true
            ip = repository.getPublicIp()
        }
        settleUntil { ip != null }
        assertTrue(saved)
        assertEquals("127.0.0.1", ip)
        // The user's continue-watching list now starts with it.
        val markers = URL("https://media-portal.example/tncms/webservice/v1/video/get_recent_markers?authtoken=tok-reader-1").readText()
        val first = JsonParser.parseString(markers).asJsonObject.getAsJsonArray("results")[0].asJsonObject
        // The first result must carry the id and the 95 seconds passed to setVideoMarker.
        assertEquals(video, first["asset_id"].asString)
        assertEquals(95, first["seconds"].asInt)
    }
}
