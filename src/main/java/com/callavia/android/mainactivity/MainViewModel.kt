package com.callavia.android.mainactivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.base.REFRESH_DATA
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.mainactivity.repository.WeatherRepository
import com.callavia.android.utilities.verifyCard
import com.callavia.bloxsdk.AccessControl
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * The main screen's state, shared by its fragments: navigation requests go through openFragment
 * and reach the activity as showFragment (the screen's tag and the data it opens with).
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    private val weatherRepository: WeatherRepository
) : ViewModel() {
    /**
     * Set to null by fragmentShown, so a value LiveData delivers again to a new observer doesn't
     * open the screen twice.
     */
    val showFragment = MutableLiveData<Pair<String, Any>?>()

    fun openFragment(tag: String, data: Any? = null) {
        // Null data becomes an empty string, so the pair's second value is never null.
        showFragment.value = Pair(tag, data ?: "")
    }

    fun fragmentShown() {
        showFragment.value = null
    }

    /** The chips of the favourite-topic strip: headlines first, the user's topics, then the settings chip. */
    val favoriteTopics: List<String>
        get() = listOf("headlines") + Prefs.getFavoriteTopics() + "topic_settings"

    // Live stream: the alert banner's schedule is checked every minute; a change is posted once.
    val showLiveVideo = MutableLiveData<Boolean>()
    val showLiveBanner = MutableLiveData<Boolean>()

    private fun checkLive() {
        // If reading the banner throws, this check is skipped until the next minute.
        val banner = try { AppConfig.alertBanner } catch (e: Exception) { return }
        // Set only when the value changes, so observers aren't triggered every minute.
        if (showLiveVideo.value != banner.showLivePlayer()) showLiveVideo.value = banner.showLivePlayer()
        if (showLiveBanner.value != banner.showLiveBanner()) showLiveBanner.value = banner.showLiveBanner()
    }

    // Audio queue: the cards of the block the played card came from, in the order the user leaves them.
    val audioCards = mutableListOf<Card>()
    val audioCardPlaying = MutableLiveData<Card>()

    fun setAudioPlayer(cards: List<Card>, card: Card) {
        audioCards.clear()
        audioCards.addAll(cards)
        playCard(card)
    }

    fun playCard(card: Card) {
        audioCardPlaying.value = card
    }

    /**
     * Is -1 when the playing card isn't in the queue. Data-class equality is used, so the first
     * equal card counts.
     */
    private val playingIndex get() = audioCards.indexOfFirst { it == audioCardPlaying.value }

    /**
     * With 3 cards, index 0 or 1 gives true and index 2 gives false. Index -1 (not queued) makes
     * 0, which is outside 1 until 3, so false.
     */
    fun hasMoreAudioCards(): Boolean = playingIndex + 1 in 1 until audioCards.size

    fun playNextCard() {
        if (hasMoreAudioCards()) playCard(audioCards[playingIndex + 1])
    }

    // Paywall: a closed card (or an open one with a meter message) is shown by the activity.
    private val _showPaywall = MutableLiveData<Pair<AccessControl.Result, Card>?>()
    val showPaywall: LiveData<Pair<AccessControl.Result, Card>?> get() = _showPaywall

    fun showPaywallIfNeeded(card: Card): Boolean {
        val result = card.verifyCard()
        // An open card with a meter message still shows the paywall but plays, because only denied
        // access counts as handled.
        if (!result.access || !result.message.isNullOrEmpty()) _showPaywall.value = Pair(result, card)
        return !result.access
    }

    fun paywallShown() {
        _showPaywall.value = null
    }

    // Weather: the forecast for one zip code, shared by the weather blocks, the action bar and settings.
    private val hourlyWeather = MutableLiveData<List<HourlyWeather>>()
    private val dailyWeather = MutableLiveData<List<DailyWeather>>()
    private val zipcode = MutableLiveData<String>()
    private val _shouldUpdateLocation = MutableLiveData<Boolean>()
    val shouldUpdateLocation: LiveData<Boolean> get() = _shouldUpdateLocation

    fun getHourlyWeather(): LiveData<List<HourlyWeather>> = hourlyWeather
    fun getDailyWeather(): LiveData<List<DailyWeather>> = dailyWeather
    fun getZipcode(): LiveData<String> = zipcode

    /** Asks the activity to find the device's zip code; it then calls loadWeather. */
    fun updateLocation() {
        _shouldUpdateLocation.value = true
    }

    fun locationUpdated() {
        _shouldUpdateLocation.value = false
    }

    fun loadWeather(zipcode: String) {
        // Set before the request so loadWeatherIfNeeded doesn't start a second load for the same
        // zip. It stays set even if the request fails.
        this.zipcode.value = zipcode
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // postValue is needed because this runs on the IO dispatcher. If the hourly
                // request throws, the daily one is never made.
                hourlyWeather.postValue(weatherRepository.getHourlyWeather(zipcode))
                dailyWeather.postValue(weatherRepository.getDailyWeather(zipcode))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Loads the forecast once per zip code, when a block shows weather or, on the main screen, the
     * action bar's weather bug does.
     */
    fun loadWeatherIfNeeded(blocks: List<Block>, isMain: Boolean) {
        val needed = blocks.any { it.isWeather } || (isMain && AppConfig.weatherBug)
        // Compared with the last requested zip, so a changed AppConfig.zipcode loads again and an
        // unchanged one doesn't.
        if (needed && AppConfig.zipcode != zipcode.value) loadWeather(AppConfig.zipcode)
    }

    // Refresh timer: after this long without a touch, the feeds reload (EventBus "refresh_data").
    private var refreshJob: Job? = null

    fun resetRefreshTimer() {
        // Each call restarts the countdown, so only the latest job can post the refresh.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            delay(REFRESH_AFTER_MS)
            EventBus.getDefault().post(REFRESH_DATA)
        }
    }

    init {
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled when the view model is cleared.
            while (true) {
                checkLive()
                delay(60_000L)
            }
        }
        // The first countdown starts when the view model is created.
        resetRefreshTimer()
    }

    companion object {
        /**
         * Ten minutes.
         */
        const val REFRESH_AFTER_MS = 10 * 60_000L
    }
}
