/*
 * Hosts the main screen: a tab bar built from NavigationConfig, one fragment container (frMain), a
 * custom action bar, a mini audio strip, a banner ad and paywall overlays in clRestricted.
 * Navigation requests come from deep-link intents, EventBus link events, tab taps and the view
 * model's showFragment LiveData, and all of them end in setFragment. setFragment swaps the
 * fragment and then calls updateUI to rebuild the action bar icons for the new tag. Tags that are
 * configured tabs clear the back stack, and any other tag is pushed onto it so goBack can pop it.
 * The Mobile Ads SDK is initialised, and an app open ad fetched, only from the consent callback
 * and at most once.
 */
package com.callavia.android.mainactivity

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.location.LocationServices
import com.google.android.material.tabs.TabLayout
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.segment.analytics.kotlin.core.compat.Builders
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.appsetup.model.TabSettings
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActionbarBinding
import com.callavia.android.databinding.ActivityMainBinding
import com.callavia.android.db.Prefs
import com.callavia.android.eedition.ui.EEditionFragment
import com.callavia.android.feed.fragments.HomeFragment
import com.callavia.android.feed.fragments.SectionFeedFragment
import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.fragment.DialogAudioPlayer
import com.callavia.android.mainactivity.fragment.ManageAccountFragment
import com.callavia.android.mainactivity.fragment.ManageWeatherFragment
import com.callavia.android.mainactivity.fragment.NotificationsListFragment
import com.callavia.android.mainactivity.fragment.ProfileFragment
import com.callavia.android.mainactivity.fragment.TextSettingFragment
import com.callavia.android.mainactivity.fragment.WebkitFragment
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.mediaplayer.AudioNotification
import com.callavia.android.mediaplayer.AudioPlayer
import com.callavia.android.mediaplayer.LiveVideoPlayer
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.onboarding.fragment.ReadingExperienceFragment
import com.callavia.android.search.model.Author
import com.callavia.android.search.ui.AuthorActivity
import com.callavia.android.search.ui.ForYouFragment
import com.callavia.android.search.ui.FragmentForYouSection
import com.callavia.android.search.ui.SearchFragment
import com.callavia.android.search.ui.TopicsListFragment
import com.callavia.android.sections.fragments.ArticleHistoryFragment
import com.callavia.android.sections.fragments.BookmarksFragment
import com.callavia.android.sections.fragments.FavoritesFragment
import com.callavia.android.sections.fragments.SectionsFragment
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.user.UserProfile
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.WeatherUtil
import com.callavia.android.utilities.hideKeyboard
import com.callavia.android.utilities.isNagPaywall
import com.callavia.android.utilities.observeInPlaceOf
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.openSectionTopic
import com.callavia.android.utilities.setProgressAnimation
import com.callavia.android.utilities.showBannerAd
import com.callavia.android.utilities.showMeterMessage
import com.callavia.android.utilities.showPaywall
import com.callavia.android.utilities.showUpgradeMessage
import com.callavia.bloxsdk.AccessControl
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hilt generates Hilt_MainActivity as a subclass of the BaseActivity named here, so this class
 * extends BaseActivity through it and also gets injection.
 */
@AndroidEntryPoint(BaseActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val viewModel: MainViewModel by viewModels()
    private lateinit var actionbarBinding: ActionbarBinding
    private lateinit var binding: ActivityMainBinding
    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. Only a grant continues into findUserLocation, and a
     * denial is ignored.
     */
    private val locationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            findUserLocation()
        }
    }
    /**
     * Holds the tag of the last fragment placed by setFragment, and goBack checks it for
     * "readingexperience". It stays empty until the first tab is shown.
     */
    private var currentFragmentTag = ""
    /**
     * Set only when the user taps the audio strip, and kept so setAudio can dismiss the expanded
     * player when the next card is paywalled.
     */
    private var audioPlayerDialog: DialogAudioPlayer? = null
    /**
     * Kept between calls so updateWeatherIcon can hand the previous observer to observeInPlaceOf
     * instead of adding another one to the same LiveData.
     */
    private var weatherIconObserver: Observer<List<HourlyWeather>>? = null
    /**
     * getAndSet returns the old value, so only the first caller of initializeMobileAdsSdk gets
     * past the guard, even if the consent callback fires again.
     */
    private var isMobileAdsInitializeCalled = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The consent request is asynchronous and its callbacks arrive later, so ad SDK setup
        // never holds up the rest of onCreate.
        requestUserConsent()
        // Must run before setupTabBar. Showing the first tab ends in updateUI, which uses the
        // lateinit actionbarBinding that is bound here.
        setupActionBar()
        // Text and icon tint share one activated/non-activated color list, so selected tabs get
        // tabSelectedColor for both.
        binding.tabLayout.setTabTextColors(getTabIconColorStateList())
        binding.tabLayout.setTabIconTint(getTabIconColorStateList())
        binding.tabLayout.setBackgroundColor(CustomizationConfig.tabBarBackgroundColor)
        showBannerAd(binding.includeAd, AppConfig.assetAdUnit)
        // Observers are registered after this, so a showFragment request that is already pending
        // replaces the initial tab rather than being replaced by it.
        setupTabBar()

        // Tapping the live badge switches to the home fragment and asks LiveVideoPlayer to play
        // the live sound.
        binding.tvLiveVideo.setOnClickListener {
            viewModel.openFragment("home")
            LiveVideoPlayer.playLiveVideoSound()
        }

        setObservers()

        // A deep link in the launching intent is opened first and then sent to analytics as a
        // "Deep Link Opened" track event, with the URL nested under properties.
        if (intent.hasExtra("link_data")) {
            openLink(intent.getStringExtra("link_data"))
            val properties: JsonElement = Builders.buildJsonObject { o ->
                o.put("url", intent.getStringExtra("link_data"))
            }
            AnalyticsCollector.sendSegmentEvent(
                "Deep Link Opened",
                Builders.buildJsonObject { o ->
                    o.put("userId", UserProfile.getUserId())
                        .put("type", "track")
                        .put("event", "Deep Link Opened")
                        .put("properties", properties)
                })
        }

        // Either extra is enough to pass the whole extras bundle to openAssetFromNotification.
        if (intent.hasExtra("asset_id") || intent.hasExtra("url")) {
            openAssetFromNotification(intent.extras)
        }

        // Reports prompt action 0 at launch. onResume later reports 1 or 3, depending on the read
        // flags.
        PromptUtil.actionTriggered(0, this)
    }

    /**
     * Maps an app link to a screen. ProfileConfig.getAppLinkingAction classifies the URL, and a
     * null or unrecognised action does nothing. Arguments come from the end of the URL. For
     * content and search it is the text after the last slash, so a link ending in /article/abc123
     * opens asset "abc123". For follow_author it is the text after the last '='.
     */
    private fun openLink(url: String?) {
        if (url == null) return
        val action: String = ProfileConfig.getAppLinkingAction(url) ?: return
        when (action) {
            "register" -> { launchLoginFlow(this@MainActivity, "subscription_new_account") }
            "sign-in" -> { launchLoginFlow(this@MainActivity, "profile") }
            "notifications" -> { viewModel.openFragment("notificationslist") }
            "section" -> {
                // A section link whose topic AppConfig does not know is dropped without any
                // message.
                val topic = AppConfig.getTopicIfExists(url)
                if (topic != null) {
                    openSectionTopic(topic, this@MainActivity)
                }
            }
            "edition_publications" -> { viewModel.openFragment("eedition") }
            "content" -> { openAsset(this@MainActivity, url.substring(url.lastIndexOf("/") + 1), "article", "app_link") }
            "search" -> {
                // A URL ending in "search" opens an empty search. A URL ending in /search/storm
                // opens search with the query "storm".
                if (url.endsWith("search")) {
                    viewModel.openFragment("search")
                } else {
                    viewModel.openFragment("search", url.substring(url.lastIndexOf("/") + 1))
                }
            }
            "subscribe" -> { launchSubscribeFlow(this@MainActivity, "profile") }
            "follow_author" -> AuthorActivity.launchNewInstance(this@MainActivity, Author(
                url.substring(url.lastIndexOf("=") + 1)
            ))
            "select_sections" -> viewModel.openFragment("favorites")
            "select_topics" -> viewModel.openFragment("topicslist")
            "select_push" -> viewModel.openFragment("notificationslist")
        }
    }

    /**
     * All observers are tied to this activity's lifecycle. showFragment, shouldUpdateLocation and
     * showPaywall are one-shot requests: each handler acts only on a non-null or true value and
     * reports back (fragmentShown, locationUpdated, paywallShown), so a reset value delivered
     * later is ignored.
     */
    private fun setObservers() {
        // The badge shows only when the view model reports live video and the profile config does
        // not hide the indicator.
        viewModel.showLiveVideo.observe(this@MainActivity) { showLive: Boolean ->
            binding.tvLiveVideo.visibility =
                if (showLive && !ProfileConfig.hideLiveIndicator()) View.VISIBLE
                else View.GONE
         }

        viewModel.audioCardPlaying.observe(this@MainActivity) { audioCard: Card? ->
            if (audioCard != null) {
                setAudio(audioCard)
            }
        }

        // The Pair holds a tag and an argument of any type, and createFragment interprets the
        // argument per tag. The request is acknowledged before navigating.
        viewModel.showFragment.observe(this@MainActivity) { frTag: Pair<String, Any>? ->
            if (frTag != null) {
                viewModel.fragmentShown()
                setFragmentByTag(frTag.first, frTag.second)
            }
        }

        // The request is cleared before starting, and updateLocation then hides the keyboard and
        // checks the location permission.
        viewModel.shouldUpdateLocation.observe(this@MainActivity) { shouldUpdate: Boolean ->
            if (shouldUpdate) {
                viewModel.locationUpdated()
                updateLocation()
            }
        }

        // The access result gives three outcomes. No access with a nag result shows the upgrade
        // message. No access otherwise shows the full paywall in clRestricted. Granted access
        // shows a meter message only when the result has non-empty message text. Every non-null
        // value ends with paywallShown.
        viewModel.showPaywall.observe(this@MainActivity) { paywall: Pair<AccessControl.Result, Card>? ->
            if (paywall != null) {
                val result = paywall.first
                val card = paywall.second
                if (!result.access)
                    if (isNagPaywall(result)) {
                        showUpgradeMessage(binding.clRestricted, result, card.uuid)
                    } else {
                        showPaywall(binding.clRestricted, result, card.uuid, true)
                    }
                else {
                    if (!result.message.isNullOrEmpty())
                        showMeterMessage(binding.clRestricted, result)
                }
                viewModel.paywallShown()
            }
        }
    }

    /**
     * Replaces what is playing with this card. The current player is released first, then
     * showPaywallIfNeeded decides whether the card is blocked. A blocked card also closes the
     * expanded dialog and returns. Otherwise the strip is filled in, a loading animation runs on
     * the play button, and a listener links player events to the strip, the media notification and
     * the view model's next-card logic.
     */
    private fun setAudio(card: Card) {
        AudioPlayer.releasePlayer()
        val paywall = viewModel.showPaywallIfNeeded(card)
        if (paywall) {
            // Any exception from dismissing is printed and swallowed, so the paywall path still
            // returns normally.
            try {
                audioPlayerDialog?.dismiss()
                audioPlayerDialog = null
            } catch (e: Exception) { e.printStackTrace() }
            return
        }
        binding.rlAudio.visibility = View.VISIBLE
        binding.rlAudio.setBackgroundColor(CustomizationConfig.blockBackgroundColor)
        binding.tvAudioTitle.text = card.title
        binding.tvAudioTitle.setTextColor(CustomizationConfig.blockTextColor)
        // An empty thumbnail uses the bundled audio_bg image instead of a Picasso load.
        if (card.thumbnail.isNotEmpty())
            Picasso.get().load(card.thumbnail).into(binding.ivAudioThumb)
        else
            binding.ivAudioThumb.setImageResource(R.drawable.audio_bg)
        // The loading animation stays until onReady clears it, 100 ms after readiness.
        binding.ivAudioPlay.setProgressAnimation()
        AudioPlayer.setAudioCard(card, this)
        // UI changes are wrapped in runOnUiThread. Notification updates and playNextCard run on
        // whichever thread delivers the callback.
        AudioPlayer.addListener(object : AudioPlayer.PlayerListener {
            override fun onReady() {
                AudioNotification.createNotification(this@MainActivity, true, card.title)
                runOnUiThread {
                    // After a 100 ms post the animation is cleared, and resumePlayer switches the
                    // strip to its playing icons.
                    binding.ivAudioPlay.postDelayed({
                        binding.ivAudioPlay.clearAnimation()
                        resumePlayer()
                    }, 100)
                    // Tap handlers are installed only on readiness. The play button toggles
                    // playback, and tapping the strip opens DialogAudioPlayer and keeps a
                    // reference to it for later dismissal.
                    binding.ivAudioPlay.setOnClickListener { AudioPlayer.togglePlayer() }
                    binding.rlAudio.setOnClickListener {
                        audioPlayerDialog = DialogAudioPlayer().also { it.show(supportFragmentManager, "dialog") }
                    }
                }
            }
            override fun onPaused() { runOnUiThread { pausePlayer() } }
            override fun onResumed() { runOnUiThread { resumePlayer() } }
            override fun onNotificationDismissed() { AudioNotification.dismissNotification(this@MainActivity) }
            override fun onReleased() { runOnUiThread { closePlayer() } }
            override fun onCompleted() { viewModel.playNextCard() }
        })
    }

    /**
     * While paused, the next button becomes a close button that releases the player. The
     * notification is rebuilt with the playing flag false and an empty title.
     */
    private fun pausePlayer() {
        binding.ivAudioPlay.setImageResource(R.drawable.ic_play)
        binding.ivAudioNext.setImageResource(R.drawable.close_icon)
        binding.ivAudioNext.setOnClickListener { AudioPlayer.releasePlayer() }
        AudioNotification.createNotification(this, false, "")
    }

    /**
     * While playing, the next button skips ahead if the view model has more cards, or else
     * releases the player. hasMoreAudioCards is checked again on tap, so the action follows the
     * queue at that moment even if the icon was set earlier.
     */
    private fun resumePlayer() {
        binding.ivAudioPlay.setImageResource(R.drawable.ic_pause)
        binding.ivAudioNext.setImageResource(
            if (viewModel.hasMoreAudioCards()) R.drawable.ic_next_song else R.drawable.close_icon)
        binding.ivAudioNext.setOnClickListener {
            if (viewModel.hasMoreAudioCards()) viewModel.playNextCard()
            else AudioPlayer.releasePlayer()
        }
        AudioNotification.createNotification(this, true, "")
    }

    /**
     * Runs on onReleased. It hides the strip, removes its click handler so a tap cannot open a
     * dialog for a released player, and dismisses the notification.
     */
    private fun closePlayer() {
        binding.rlAudio.visibility = View.GONE
        binding.rlAudio.setOnClickListener(null)
        AudioNotification.dismissNotification(this)
    }

    /**
     * Rebuilds the tabs from NavigationConfig. This runs from onCreate and from goBack when
     * leaving readingexperience. Existing tabs and listeners are cleared first so repeated calls
     * do not duplicate them. The bar is hidden when there are fewer than two tabs. Selecting or
     * reselecting a tab creates a fresh fragment. With zero tabs nothing is shown.
     */
    private fun setupTabBar() {
        binding.tabLayout.removeAllTabs()
        binding.tabLayout.clearOnTabSelectedListeners()
        for (tab in NavigationConfig.getTabs())
            addTab(tab)
        binding.tabLayout.visibility = if (binding.tabLayout.tabCount > 1) View.VISIBLE else View.GONE
        binding.tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab tag chooses the fragment and contentDescription carries its argument,
                // such as a webkit URL or a search query; a tab with none passes "".
                setFragment(createFragment("${tab.tag}", "${tab.contentDescription ?: ""}"), "${tab.tag}")
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {
                setFragment(createFragment("${tab.tag}", "${tab.contentDescription ?: ""}"), "${tab.tag}")
            }
        })
        // TabLayout selects the first tab added automatically while its listener is cleared, so no
        // onTabSelected fires for it. The first tab's fragment is therefore placed directly here.
        val firstTab = binding.tabLayout.getTabAt(0)
        if (firstTab != null)
            setFragment(createFragment("${firstTab.tag}", "${firstTab.contentDescription ?: ""}"), "${firstTab.tag}")
    }

    /**
     * Maps a configured tab type to a tag, title and icon, and "for_you" is an alias for "foryou".
     * An eedition entry with a URL becomes a webkit tab carrying the URL in contentDescription;
     * without a URL it opens the native e-edition. Unknown types return early and add no tab.
     */
    private fun addTab(settings: TabSettings) {
        val tab = binding.tabLayout.newTab()
        when (settings.type) {
            "home" -> tab.setTag("home").setText(settings.title).setIcon(R.drawable.home)
            "foryou" -> tab.setTag("foryou").setText(settings.title).setIcon(R.drawable.ic_heart)
            "for_you" -> tab.setTag("foryou").setText(settings.title).setIcon(R.drawable.ic_heart)
            "webkit" -> tab.setTag("webkit").setText(settings.title).setIcon(R.drawable.ic_globe).setContentDescription(settings.url)
            "saved" -> tab.setTag("saved").setText(settings.title).setIcon(R.drawable.bookmark_fill)
            "sections" -> tab.setTag("sections").setText(settings.title).setIcon(R.drawable.list)
            "search" -> tab.setTag("search").setText(settings.title).setIcon(R.drawable.search)
            "profile" -> tab.setTag("profile").setText(settings.title).setIcon(R.drawable.ic_profile)
            "eedition" ->
                if (settings.url.isNotEmpty())
                    tab.setTag("webkit").setText(settings.title).setIcon(R.drawable.edition_icon).setContentDescription(settings.url)
                else
                    tab.setTag("eedition").setText(settings.title).setIcon(R.drawable.edition_icon)
            else -> return
        }
        if (tab.tag != null) {
            binding.tabLayout.addTab(tab)
        }
    }

    /**
     * Navigates by selecting the tab, which fires onTabSelected, or onTabReselected if it is
     * already selected, to build the fragment. Only a search tab keeps args, stored in
     * contentDescription so the listener passes them on as the query.
     */
    private fun setFragment(tab: TabLayout.Tab, args: String) {
        if ("${tab.tag}" == "search") tab.contentDescription = args
        tab.select()
    }

    /**
     * Prefers an existing tab with this tag so the tab highlight follows the screen, and that tab
     * receives args only as their toString() text. With no matching tab, the fragment is built
     * directly with the original args object.
     */
    private fun setFragmentByTag(tag: String, args: Any = Unit) {
        for (i in 0 until binding.tabLayout.tabCount) {
            if (binding.tabLayout.getTabAt(i)?.tag == tag) {
                setFragment(binding.tabLayout.getTabAt(i)!!, args.toString())
                return
            }
        }
        setFragment(createFragment(tag, args), tag)
    }

    /**
     * Every swap releases the video player first. A configured tab tag resets navigation by
     * popping the whole back stack before committing. Any other tag is pushed under the name
     * "main", so goBack can pop it one step at a time.
     */
    private fun setFragment(fragment: Fragment, tag: String) {
        VideoPlayer.releasePlayer()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frMain, fragment, tag)
        if (!NavigationConfig.tabExists(tag))
            fragmentTransaction.addToBackStack("main")
        else {
            // popBackStackImmediate carries out each pop at once, so the loop condition sees the
            // updated count and stops at zero.
            while (supportFragmentManager.backStackEntryCount > 0)
                supportFragmentManager.popBackStackImmediate()
        }
        fragmentTransaction.commit()
        currentFragmentTag = tag
        updateUI(tag)
    }

    /**
     * Unknown tags, "home" among them, fall back to HomeFragment. Tags that need arguments check
     * the type: search takes a String or uses "", sectionfeed needs a SectionTopic or shows
     * SectionsFragment instead, and webkit and foryousection use args.toString().
     */
    private fun createFragment(fragmentTag: String, args: Any = Unit): Fragment {
        return when (fragmentTag) {
            "foryou" -> ForYouFragment()
            "search" -> SearchFragment.newInstance(if (args is String) args else "")
            "favorites" -> FavoritesFragment()
            "sections" -> SectionsFragment()
            "sectionfeed" -> if (args is SectionTopic) SectionFeedFragment.newInstance(args) else SectionsFragment()
            "readingexperience" -> ReadingExperienceFragment()
            "textsettings" -> TextSettingFragment()
            "webkit" -> WebkitFragment.newInstance(args.toString())
            "eedition" -> EEditionFragment()
            "saved" -> BookmarksFragment()
            "articlehistory" -> ArticleHistoryFragment()
            "profile" -> ProfileFragment()
            "topicslist" -> TopicsListFragment()
            "manageaccount" -> ManageAccountFragment()
            "manageweather" -> ManageWeatherFragment()
            "notificationslist" -> NotificationsListFragment()
            "foryousection" -> FragmentForYouSection.newInstance(args.toString())
            else -> HomeFragment()
        }
    }
    
    /**
     * Hides all optional action bar icons, then turns some back on for the tag. Non-tab screens
     * get a back arrow on ivBackImgTop, foryou gets the action icon that opens topicslist, and
     * home gets weather and search. setProfileIconIfNeeded runs last, so on its chosen screen the
     * profile icon replaces whatever ivBackImgTop had. The tab bar is hidden on readingexperience,
     * on sectionfeed and with fewer than two tabs.
     */
    private fun updateUI(tag: String) {
        removeActionMenuItems()
        binding.tabLayout.visibility = if (binding.tabLayout.tabCount <= 1
            || tag == "readingexperience" || tag == "sectionfeed") View.GONE
            else View.VISIBLE

        if (!NavigationConfig.tabExists(tag)) {
            actionbarBinding.ivBackImgTop.visibility = View.VISIBLE
            actionbarBinding.ivBackImgTop.setImageResource(R.drawable.back_detail_page)
            actionbarBinding.ivBackImgTop.setOnClickListener { goBack() }
        }
        if (tag == "foryou") {
            setActionMenuItem { viewModel.openFragment("topicslist") }
        } else if (tag == "home") {
            setHomeScreenIcons()
        }
        setProfileIconIfNeeded(tag)
    }

    private fun setActionMenuItem(listener: View.OnClickListener) {
        actionbarBinding.ivAction.visibility = View.VISIBLE
        actionbarBinding.ivAction.setOnClickListener(listener)
    }

    /**
     * Weather shows only when AppConfig.weatherBug is set. A tap opens the native weather topic if
     * one exists, or else a section topic built from weatherUrl with the localized weather title.
     * Search uses ivBackImgTop, so setProfileIcon can later override it on home.
     */
    private fun setHomeScreenIcons() {
        if (AppConfig.weatherBug) {
            actionbarBinding.llWeather.visibility = View.VISIBLE
            actionbarBinding.llWeather.setOnClickListener {
                val topic = AppConfig.getNativeWeatherTopicIfExists()
                if (topic == null) {
                    openSectionTopic(SectionTopic(getString(R.string.weather), "",
                        AppConfig.weatherUrl, false, ""), this)
                } else {
                    openSectionTopic(topic, this)
                }
            }
            updateWeatherIcon()
        }

        if (!CustomizationConfig.isSearchDisabled) {
            actionbarBinding.ivBackImgTop.visibility = View.VISIBLE
            actionbarBinding.ivBackImgTop.setImageResource(R.drawable.search)
            actionbarBinding.ivBackImgTop.setOnClickListener { viewModel.openFragment("search") }
        }
    }

    /**
     * Places the profile icon only when profile has no tab of its own, and then on just one
     * screen: the first configured tab among home, sections, eedition and foryou, checked in that
     * order. For example, with tabs sections and foryou, only the sections screen gets the icon.
     */
    private fun setProfileIconIfNeeded(tag: String) {
        if (NavigationConfig.tabExists("profile"))
            return
        if (NavigationConfig.tabExists("home")) {
            if (tag == "home")
                setProfileIcon()
            return
        }
        if (NavigationConfig.tabExists("sections")) {
            if (tag == "sections")
                setProfileIcon()
            return
        }
        if (NavigationConfig.tabExists("eedition")) {
            if (tag == "eedition")
                setProfileIcon()
            return
        }
        if (NavigationConfig.tabExists("foryou")) {
            if (tag == "foryou")
                setProfileIcon()
            return
        }
    }

    private fun setProfileIcon() {
        actionbarBinding.ivBackImgTop.visibility = View.VISIBLE
        actionbarBinding.ivBackImgTop.setImageResource(R.drawable.ic_profile)
        actionbarBinding.ivBackImgTop.setOnClickListener { viewModel.openFragment("profile") }
    }

    private fun removeActionMenuItems() {
        actionbarBinding.ivAction.visibility = View.GONE
        actionbarBinding.ivBackImgTop.visibility = View.GONE
        actionbarBinding.llWeather.visibility = View.GONE
    }

    /**
     * Needs a support action bar, because the custom layout and actionbarBinding are bound only
     * inside this check. The title is replaced by the custom view, colors come from
     * CustomizationConfig, and the status bar takes the nav bar background.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setCustomView(R.layout.actionbar)
            // OR keeps the display flags already set and adds DISPLAY_SHOW_CUSTOM.
            actionBar.displayOptions = actionBar.displayOptions or ActionBar.DISPLAY_SHOW_CUSTOM
            actionbarBinding = ActionbarBinding.bind(actionBar.customView)
            actionbarBinding.ivAction.visibility = View.GONE
            actionbarBinding.ivBackImgTop.visibility = View.GONE
            actionbarBinding.ivAction.setColorFilter(CustomizationConfig.navBarTextColor)
            actionbarBinding.ivBackImgTop.setColorFilter(CustomizationConfig.navBarTextColor)
            actionbarBinding.tvWeatherIcon.setTextColor(CustomizationConfig.navBarTextColor)
            actionbarBinding.tvTemperature.setTextColor(CustomizationConfig.navBarTextColor)
            ProfileConfig.loadHeader(actionbarBinding.ivLogo)
            // The weather observer starts here even off the home screen, so the temperature text
            // is ready before llWeather is shown.
            updateWeatherIcon()
            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
        }
    }

    /**
     * The first entry matches activated views with tabSelectedColor. The negated attribute matches
     * every view that is not activated, which gets tabUnselectedColor.
     */
    private fun getTabIconColorStateList(): ColorStateList {
        val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated))
        val colors = intArrayOf(
            CustomizationConfig.tabSelectedColor,
            CustomizationConfig.tabUnselectedColor)
        return ColorStateList(states, colors)
    }

    private fun updateWeatherIcon() {
        // This runs from both setupActionBar and setHomeScreenIcons, and each call's observer
        // takes the place of the last one. The first hourly entry is shown, for example a
        // temperature of 72 displays as "72°".
        weatherIconObserver = viewModel.getHourlyWeather().observeInPlaceOf(weatherIconObserver, this@MainActivity) { hourlyWeathers ->
            if (hourlyWeathers.isNotEmpty()) {
                val item = hourlyWeathers[0]
                actionbarBinding.tvTemperature.text =
                    String.format(Locale.getDefault(), "%d°", item.temperature)
                actionbarBinding.tvWeatherIcon.typeface = WeatherUtil.getWeatherIconTypeface(
                            this@MainActivity)
                actionbarBinding.tvWeatherIcon.text =
                            WeatherUtil.getIcon(item.iconCode, this@MainActivity)
            }
        }
    }

    /**
     * Requests coarse location only when it is not yet granted. On a grant, the launcher callback
     * continues into findUserLocation.
     */
    private fun updateLocation() {
        hideKeyboard(this@MainActivity)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        )
            findUserLocation()
        else
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Takes the last known location, reverse-geocodes it to at most one address, saves that
     * address's postal code and asks the view model to load weather for it. A failed task, a null
     * location, a missing postal code or a geocoder error all end in the same
     * unable_to_get_location dialog, because the non-null assertions throw inside the try. An
     * empty address list does nothing.
     */
    private fun findUserLocation() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation.addOnCompleteListener { locationTask ->
            if (locationTask.isSuccessful) {
                val geocoder = Geocoder(this, Locale.getDefault())

                // The geocoder looks the place up over the network, so it runs off the main thread.
                lifecycleScope.launch {
                    try {
                        val result = locationTask.result!!
                        val addresses = withContext(Dispatchers.IO) { geocoder.getFromLocation(result.latitude, result.longitude, 1) }
                        if (addresses!!.size > 0) {
                            val zipCode = addresses[0].postalCode!!
                            Prefs.setZipcode(zipCode)
                            viewModel.loadWeather(zipCode)
                        }
                    } catch (e: Exception) {
                        DialogSimpleMessage.create(getString(R.string.unable_to_get_location), supportFragmentManager)
                        e.printStackTrace()
                    }
                }
            } else {
                DialogSimpleMessage.create(getString(R.string.unable_to_get_location), supportFragmentManager)
            }
        }
    }

    /**
     * Uses the User Messaging Platform to refresh consent info, then loads and shows the form only
     * if it is required. The completion lambda runs whether or not an error occurred: it logs the
     * error fields, which are null when there is no error, and initialises ads only if consent now
     * allows ad requests. A failed info update only logs, so this launch gets no ads
     * initialisation.
     */
    private fun requestUserConsent() {
        // Request an update to the consent information.
        val params = ConsentRequestParameters.Builder().build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { loadAndShowError ->
                    Log.w("GDPR Consent",
                        java.lang.String.format("%s: %s",
                            loadAndShowError?.errorCode,
                            loadAndShowError?.message))
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk()
                    }
                }
            },
            { requestConsentError ->
                // Consent gathering failed.
                Log.w("GDPR Consent",
                    java.lang.String.format("%s: %s",
                        requestConsentError.errorCode,
                        requestConsentError.message))
            })
    }

    /**
     * Initialises the Mobile Ads SDK and then requests the app open ad. Later calls return at the
     * guard.
     */
    private fun initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        MobileAds.initialize(this)
        fetchAd()
    }

    /**
     * Skipped for ads-free users and when no launch ad unit is configured. A loaded ad is shown at
     * once over this activity with an empty full-screen callback, and a load failure is only
     * logged.
     */
    private fun fetchAd() {
        if (!UserProfile.isAdsFreeExperience && AppConfig.launchAdUnit.isNotEmpty()) {
            // Request an app open ad and show it once loaded.
        val loadCallback =
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {}
                    ad.show(this@MainActivity)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val error = "Failed to load: ${loadAdError.message}"
                    Log.e("AdError", error)
                }
            }
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            this, AppConfig.launchAdUnit, request,
            loadCallback
        )
        }
    }

    /**
     * Handles back in priority order. First it hides a visible paywall overlay. Next, from
     * readingexperience, it rebuilds the tabs, which shows the first tab and clears the stack.
     * Otherwise it pops one entry, or finishes when the stack is empty. Before the last entry
     * pops, updateUI runs for the selected tab, because popping skips setFragment and the action
     * bar would keep the pushed screen's icons.
     */
    private fun goBack() {
        if (binding.clRestricted.clRestricted.visibility == View.VISIBLE)
            binding.clRestricted.clRestricted.visibility = View.GONE
        else if (currentFragmentTag == "readingexperience")
            setupTabBar()
        else if (supportFragmentManager.backStackEntryCount > 0) {
            if (supportFragmentManager.backStackEntryCount == 1) {
                updateUI("${binding.tabLayout.getTabAt(binding.tabLayout.selectedTabPosition)?.tag}")
            }
            hideKeyboard(this)
            supportFragmentManager.popBackStack()
        }
        else
            finish()
    }

    /**
     * System back goes through goBack, so the overlay and back stack rules above apply.
     */
    override fun onBackPressed() {
        goBack()
    }

    /**
     * Stops both media players before the activity is destroyed.
     */
    override fun onDestroy() {
        AudioPlayer.releasePlayer()
        VideoPlayer.releasePlayer()
        super.onDestroy()
    }

    /**
     * Registration lasts from start to stop, so link events posted while the activity is stopped
     * are not delivered here.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Video is paused, not released, so it can continue when the activity returns.
        VideoPlayer.pauseVideo()
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * EventBus matches events by class and ignores generic types, so every posted Pair reaches
     * this method on the main thread. Only pairs whose first element is "link_data" are opened as
     * app links.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Pair<String, String>) {
        if (event.first == "link_data")
            openLink(event.second)
    }

    /**
     * After a 1 s delay, at most one pending prompt is reported: action 1 if an article was read,
     * otherwise 3 for an e-edition. That flag is then cleared so the prompt fires once. If both
     * flags are set, the e-edition prompt waits for a later resume. Ads-free users lose the banner
     * and get the header reloaded.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            delay(1000)
            if (PromptUtil.articleRead) {
                PromptUtil.actionTriggered(1, this@MainActivity)
                PromptUtil.articleRead = false
            }
            else if (PromptUtil.eEditionRead) {
                PromptUtil.actionTriggered(3, this@MainActivity)
                PromptUtil.eEditionRead = false
            }
        }
        if (UserProfile.isAdsFreeExperience) {
            binding.includeAd.root.visibility = View.GONE
            ProfileConfig.loadHeader(actionbarBinding.ivLogo)
        }
    }

    /**
     * Every touch or key interaction restarts the view model's refresh timer.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        viewModel.resetRefreshTimer()
    }
}
