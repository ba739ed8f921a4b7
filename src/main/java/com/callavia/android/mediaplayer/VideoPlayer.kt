/*
 * Plays one Card's video at a time in a PlayerView, with an optional IMA pre-roll ad and PAL nonce
 * signals, and reports playback to analytics. setCard releases any earlier player and asks PAL for
 * a nonce manager; when that load ends, startPlayer builds the ads loader, ExoPlayer and media
 * item. After that, the ad event listener and the player listener drive startVideo, resumePlayer,
 * pausePlayer and handleVideoEnd. While content plays, a coroutine calls trackVideo once a second
 * to send percentage milestones and to save a continue-watching marker about every ten seconds.
 * All state lives in the object's fields, so only one video is ever active, and registered
 * PlayerListeners hear each state change until the next release clears them.
 */
package com.callavia.android.mediaplayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceManager
import com.google.ads.interactivemedia.pal.NonceRequest
import com.google.ads.interactivemedia.v3.api.AdEvent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import com.segment.analytics.kotlin.core.compat.Builders
import com.segment.analytics.kotlin.core.utilities.toJsonElement
import com.callavia.android.AppController
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.repository.MainRepository
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.convertMillisToSec
import com.callavia.android.utilities.formatMillis
import com.callavia.android.utilities.pxToDp
import com.callavia.android.utilities.network.appendMacrosToUrl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

object VideoPlayer {
    /**
     * Set only in startPlayer and nulled in releasePlayer, so null means no video is set up or the
     * nonce load has not finished.
     */
    private var player: ExoPlayer? = null
    /**
     * setCard's nonce callbacks compare this by identity with the card they were started for, to
     * drop loads that are no longer current.
     */
    private var card: Card? = null
    /**
     * Last whole percentage (0–100) seen by trackVideo, so each milestone is reported only when it
     * is crossed.
     */
    private var playerProgress = 0
    /**
     * Position in ms at which the last marker was saved; reset to 0 for each card.
     */
    private var lastSavedProgress = 0L
    /**
     * Milliseconds of playback between saved markers (ten seconds).
     */
    private const val VIDEO_SAVED_INTERVAL = 10000L
    /**
     * A resource URL that contains this is reported as a livestream.
     */
    private const val LIVE_VIDEO_SUFFIX = ".m3u8"
    /**
     * At most one tracking loop is kept; it is cancelled on pause, on release and before a new one
     * starts.
     */
    private var tracker: Job? = null
    private var adsLoader: ImaAdsLoader? = null
    /**
     * Listeners are called in the order added, and releasePlayer clears them, so they must be
     * added after each setCard.
     */
    private val listeners: MutableList<PlayerListener> = mutableListOf()
    /**
     * Application context, not the view's, so the repository can still be reached after the view
     * is gone.
     */
    private var context: Context? = null

    fun getExoPlayer() = player
    /**
     * Needs at least one registered listener; on an empty list the index throws.
     */
    fun getListener() = listeners[0]

    /**
     * showAd defaults to true, but an ads-free user gets no ad either way. The player itself is
     * built later and asynchronously, once the nonce load ends.
     */
    fun setCard(card: Card, playerView: PlayerView, showAd: Boolean = true) {
        // Also clears the listener list, so listeners added before this call are dropped.
        releasePlayer()
        AudioPlayer.releasePlayer()
        this.card = card
        context = playerView.context.applicationContext
        lastSavedProgress = 0L
        playerProgress = 0
        // Describes the player to PAL: its size in dp from the view's layout params, autoplay and
        // muted ad flags, and the app session id.
        val request = NonceRequest.builder()
            .descriptionURL(card.resourceUrl)
            .iconsSupported(true)
            .playerType("ExoPlayer")
            .playerVersion("1.5.1")
            .sessionId(AppController.sessionId)
            .videoPlayerHeight(pxToDp(playerView.layoutParams.height))
            .videoPlayerWidth(pxToDp(playerView.layoutParams.width))
            .willAdAutoPlay(true)
            .willAdPlayMuted(true)
            .build()

        // The nonce is requested without storage consent.
        val settings = ConsentSettings.builder()
            .allowStorage(false)
            .build()

        val nonceLoader = NonceLoader(playerView.context, settings)

        val skipAds = UserProfile.isAdsFreeExperience
        // An ad is requested only when the user is not ads-free and the caller allows it.
        val adAllowed = skipAds.not() && showAd

        // A load that ends after a release or another setCard builds no player: the card is no
        // longer current, or a player for it already exists.
        nonceLoader.loadNonceManager(request).addOnSuccessListener { nonceManager ->
            if (this.card === card && player == null) startPlayer(playerView, nonceManager, adAllowed)
        }.addOnFailureListener {
            // A failed load still starts playback, but with no nonce manager, so there are no PAL
            // signals and no paln parameter.
            if (this.card === card && player == null) startPlayer(playerView, null, adAllowed)
        }
    }

    /**
     * Called only from setCard's nonce callbacks. It builds the ads loader and player, loads the
     * media item with an optional ad tag, then attaches the player and touch listeners.
     */
    private fun startPlayer(playerView: PlayerView, nonceManager: NonceManager?, showAd: Boolean) {
        val adsLoader = ImaAdsLoader.Builder(playerView.context)
            .setAdEventListener { adEvent ->
                if (adEvent.type == AdEvent.AdEventType.COMPLETED || adEvent.type == AdEvent.AdEventType.SKIPPED) {
                    // When the ad is over, the content start signals go out through startVideo.
                    startVideo(nonceManager)
                }
                if (adEvent.type == AdEvent.AdEventType.TAPPED) {
                    nonceManager?.sendAdClick()
                }
                // On ad load, the ad data is logged with the ad unit and card title, and playback
                // is switched on.
                if (adEvent.type == AdEvent.AdEventType.LOADED) {
                    AnalyticsCollector.loadPreRollAdData(
                        AppConfig.videoAdUnit,
                        card?.title ?: ""
                    )
                    player?.playWhenReady = true
                }
            }
            .setAdErrorListener { adErrorEvent ->
                adErrorEvent.error.printStackTrace()
                // An ad error falls back to the content start path, as a completed ad does.
                startVideo(nonceManager)
            }
            .build()
        this.adsLoader = adsLoader

        // Create a DefaultMediaSourceFactory and set the AdsLoader.
        val dataSourceFactory = DefaultDataSource.Factory(playerView.context)
        // The ads loader is supplied through a provider, and playerView serves as the view for ad
        // overlays.
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setLocalAdInsertionComponents(
                { adsLoader },
                playerView
            )

        player = ExoPlayer.Builder(playerView.context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // The ads loader needs its player set before the player is prepared.
        adsLoader.setPlayer(player)

        AnalyticsCollector.sendSegmentEvent(
            "Video Playback Started",
            getSegmentProperties()
        )

        AnalyticsCollector.loadNielsenChannelInfo(card?.resourceUrl ?: "")

        playerView.useController = true
        playerView.controllerAutoShow = true
        playerView.setShowSubtitleButton(true)

        // Controls stay available while an ad plays.
        playerView.setControllerHideDuringAds(false)
        playerView.player = player

        val height = pxToDp(playerView.layoutParams.height)
        val width = pxToDp(playerView.layoutParams.width)

        // The content URL and the ad tag both get macros filled in from the card, the custom ad
        // params and the view size in dp.
        val videoUrl = appendMacrosToUrl(
            url = card?.resourceUrl ?: "",
            card = card,
            customParams = AppConfig.videoAdParams,
            height = height,
            width = width
        )
        var adTagUrl = appendMacrosToUrl(
            url = AppConfig.videoAdUnit,
            card = card,
            customParams = AppConfig.videoAdParams,
            height = height,
            width = width
        )
        // The nonce is added as paln only when present, joined with & after whatever query the ad
        // tag already has.
        val nonce = nonceManager?.nonce ?: ""
        if (nonce.isNotEmpty()) {
            adTagUrl += "&paln=$nonce"
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(Uri.parse(videoUrl))

        // With no ads configuration, no ad is requested and the ad event listener never fires.
        if (showAd) {
            mediaItemBuilder.setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build()
            )
        }

        player?.setMediaItem(mediaItemBuilder.build())

        player?.prepare()
        player?.playWhenReady = true
        // Captured per player, so each startPlayer starts with it false.
        var contentStarted = false
        player?.addListener(
            object : Player.Listener {
                // An error stops Nielsen measurement and reaches every listener; the player is not
                // released here.
                override fun onPlayerError(error: PlaybackException) {
                    error.printStackTrace()
                    AnalyticsCollector.stopNielsen()
                    listeners.forEach {
                        it.onError(error)
                    }
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    super.onPlayWhenReadyChanged(playWhenReady, reason)
                    // Ignored while an ad plays or when there is no player (a null isPlayingAd is
                    // not false). Otherwise play and pause map to resumePlayer and pausePlayer,
                    // which also start and stop the tracker.
                    if (player?.isPlayingAd != false) return
                    if (playWhenReady) resumePlayer() else pausePlayer()
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    super.onPlaybackStateChanged(playbackState)
                    if (playbackState == Player.STATE_ENDED ) {
                        // The end is handled on a new main-thread coroutine.
                        CoroutineScope(Dispatchers.Main).launch{
                            // playback has ended
                            handleVideoEnd(nonceManager,playerView)
                        }
                    }
                    // The first READY with no ad playing marks the start of content playback (a
                    // seek or rebuffer that brings READY back starts nothing again). The same start
                    // signals that startVideo sends after an ad are sent here, through it.
                    if (playbackState == Player.STATE_READY && player?.isPlayingAd == false && !contentStarted) {
                        contentStarted = true
                        AnalyticsCollector.sendSegmentEvent(
                            "Video Content Started",
                            getSegmentProperties()
                        )
                        startVideo(nonceManager)
                        resumePlayer()
                    }
                }
            }
        )

        // Touches during an ad are passed to PAL; returning false lets the view still handle the
        // touch.
        playerView.setOnTouchListener { view, motionEvent ->
            view.performClick()
            when {
                player?.isPlayingAd == true -> {
                    if (nonceManager != null) {
                        nonceManager.sendAdTouch(motionEvent)
                    }
                }
            }
            false
        }
    }

    fun pauseVideo() {
        // Only clears playWhenReady; during content, the listener's onPlayWhenReadyChanged then
        // calls pausePlayer.
        player?.playWhenReady = false
    }

    fun seekTo(progress: Int) {
        // Takes seconds: a progress of 30 seeks to 30000 ms.
        player?.seekTo(progress * 1000L)
    }

    /**
     * Sends Nielsen metadata with the player's duration (0 with no player), resets the Nielsen
     * playhead to 0, tells PAL that playback started and calls every listener's onReady.
     */
    private fun startVideo(nonceManager: NonceManager?) {
        card?.apply {
            AnalyticsCollector.loadNielsenMetaData(this, player?.duration ?: 0L)
        }
        AnalyticsCollector.setNielsenPlayHeadPosition(0)
        nonceManager?.sendPlaybackStart()
        listeners.forEach {
            it.onReady()
        }
    }

    /**
     * Pauses the player and Nielsen measurement, tells listeners, then stops the tracking loop.
     */
    internal fun pausePlayer() {
        player?.pause()
        AnalyticsCollector.stopNielsen()
        listeners.forEach {
            it.onPaused()
        }
        tracker?.cancel()
    }

    internal fun resumePlayer() {
        tracker?.cancel()
        // The earlier loop is cancelled first so repeated resumes never run two. This one runs
        // until cancelled, calling trackVideo and then waiting one second.
        tracker = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                trackVideo()
                delay(1000L)
            }
        }
        AnalyticsCollector.sendSegmentEvent(
            "Video Content Playing",
            getSegmentProperties()
        )
        listeners.forEach {
            it.onResumed()
        }
    }

    fun addListener(listener: PlayerListener) {
        listeners.add(listener)
    }

    /**
     * Nielsen is stopped and ended only if a player existed. Clearing card makes setCard's pending
     * nonce callbacks do nothing. Listeners hear onReleased and are then removed.
     */
    fun releasePlayer() {
        if (player != null) {
            AnalyticsCollector.stopNielsen()
            AnalyticsCollector.endNielsen()
        }
        card = null
        player?.release()
        player = null
        adsLoader?.release()
        adsLoader = null
        tracker?.cancel()
        listeners.forEach {
            it.onReleased()
        }
        listeners.clear()
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    /**
     * Does nothing while the duration is not positive. For example, with a 200000 ms duration and
     * a tick at 50000 ms, progress goes from 24 to 25, the 25% Firebase and Segment events fire,
     * and the playhead goes to Nielsen as 50 s.
     */
    internal fun trackVideo() {
        player?.apply {
            if (duration > 0) {
                // A seek back makes this difference negative, so no marker is saved until playback
                // passes ten seconds beyond the last saved position again.
                if (currentPosition - lastSavedProgress >= VIDEO_SAVED_INTERVAL) {
                    trackVideoPlaying(currentPosition)
                    lastSavedProgress = currentPosition
                }
                val lastProgress = playerProgress
                // Integer division gives a whole percentage, rounded down.
                playerProgress = (currentPosition * 100 / duration).toInt()
                // The Nielsen playhead, in whole seconds, is updated only when the percentage
                // changes.
                if (currentPosition > 0 && lastProgress != playerProgress) {
                    AnalyticsCollector.setNielsenPlayHeadPosition((currentPosition / 1000).toInt())
                }
                // The 10% and 100% checks use equality, so they fire only when a tick lands on
                // exactly that value; the 25, 50 and 75 checks fire on any crossing.
                if (playerProgress == 10 && lastProgress < 10) {
                    AnalyticsCollector.sendSegmentEvent(
                        "Video Content Playing",
                        getSegmentProperties()
                    )
                }
                if (playerProgress >= 25 && lastProgress < 25) {
                    AnalyticsCollector.sendFirebaseEvent(
                        "video_progress",
                        getFirebaseProperties(25)
                    )
                    AnalyticsCollector.sendSegmentEvent(
                        "Video Content Playing",
                        getSegmentProperties()
                    )
                }
                if (playerProgress >= 50 && lastProgress < 50) {
                    AnalyticsCollector.sendFirebaseEvent(
                        "video_progress",
                        getFirebaseProperties(50)
                    )
                    AnalyticsCollector.sendSegmentEvent(
                        "Video Content Playing",
                        getSegmentProperties()
                    )
                }
                if (playerProgress >= 75 && lastProgress < 75) {
                    AnalyticsCollector.sendFirebaseEvent(
                        "video_progress",
                        getFirebaseProperties(75)
                    )
                    AnalyticsCollector.sendSegmentEvent(
                        "Video Content Playing",
                        getSegmentProperties()
                    )
                }
                if (playerProgress == 100 && lastProgress < 100) {
                    AnalyticsCollector.sendSegmentEvent(
                        "Video Content Completed",
                        getSegmentProperties()
                    )
                }
            }
        }
    }

    /**
     * Percent comes from the caller rather than the player; missing card fields become empty
     * strings.
     */
    private fun getFirebaseProperties(percent: Int): Bundle {
        val params = Bundle()
        params.putString(
            "video_current_time",
            formatMillis(player?.currentPosition ?: 0)
        )
        params.putString("video_uuid", card?.uuid ?: "")
        params.putString(
            "video_duration",
            formatMillis(player?.duration ?: 0)
        )
        params.putInt("video_percent", percent)
        params.putString("video_provider", card?.provider ?: "")
        params.putString("video_title", card?.title ?: "")
        params.putString("video_url", card?.resourceUrl ?: "")
        params.putString("visible", "YES")

        return params
    }

    /**
     * session_id and content_asset_id both carry the card's uuid, and position and length are sent
     * in seconds. airdate is the card date, or the current time if the card has none, formatted in
     * the device locale with no time zone.
     */
    internal fun getSegmentProperties(): JsonObject {
        return Builders.buildJsonObject {
            it.put("session_id", card?.uuid ?: "")
            it.put("content_asset_id", card?.uuid ?: "")
            it.put(
                "content_pod_id",
                ""
            )
            it.put(
                "position",
                convertMillisToSec(player?.currentPosition ?: 0)
            )
            it.put(
                "total_length",
                convertMillisToSec(player?.duration ?: 0)
            )
            it.put("title", card?.title ?: "")
            it.put("description", card?.summary ?: "")
            it.put(
                "keywords",
                (card?.keywordsList ?: emptyList()).toJsonElement()
            )
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            it.put("airdate", sdf.format(card?.date ?: Date()))
            it.put("visible", true)
            it.put("video_player", "native")
            // Livestream is true when the resource URL contains .m3u8.
            it.put(
                "livestream",
                card?.resourceUrl?.contains(LIVE_VIDEO_SUFFIX) ?: false
            )
        }
    }

    /**
     * A marker is saved only for a logged-in user and a card with a non-empty uuid, on the IO
     * dispatcher.
     */
    private fun trackVideoPlaying(position: Long) {
        if (UserProfile.isLoggedIn()) {
            val uuid = card?.uuid
            if (uuid.isNullOrEmpty().not()) {
                CoroutineScope(Dispatchers.IO).launch {
                    sendVideoPlayingEvent(position)
                }
            }
        }
    }

    /**
     * Playback reached the end: the ad signals and analytics close, the controls come back, and
     * the listeners hear of it (a listener may start the next video, which clears the list).
     */
    private fun handleVideoEnd(nonceManager: NonceManager?, playerView: PlayerView) {
        nonceManager?.sendPlaybackEnd()
        AnalyticsCollector.endNielsen()
        AnalyticsCollector.sendFirebaseEvent("video_complete", getFirebaseProperties(100))
        AnalyticsCollector.sendSegmentEvent("Video Playback Completed", getSegmentProperties())
        playerView.showController()
        listeners.toList().forEach { it.onCompleted() }
    }

    /**
     * Saves the position (in seconds) as the user's marker for this video, for continue-watching,
     * through MainRepository.setVideoMarker; a failure is only logged.
     */
    private suspend fun sendVideoPlayingEvent(position: Long) {
        // The context and uuid are read again when this runs, so a release in between (card
        // nulled) saves nothing.
        val context = context ?: return
        val assetId = card?.uuid ?: return
        try {
            EntryPointAccessors.fromApplication(context, RepositoryEntryPoint::class.java).mainRepository()
                .setVideoMarker(assetId, position / 1000, UserProfile.getAuthToken())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hilt entry point that lets this object, which is not injected, reach MainRepository from the
     * application context.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RepositoryEntryPoint {
        fun mainRepository(): MainRepository
    }

    /**
     * Every callback defaults to doing nothing, so a listener overrides only the events it needs.
     */
    interface PlayerListener {
        fun onCompleted(){}
        fun onError(error: Exception){}
        fun onPaused(){}
        fun onReady(){}
        fun onReleased(){}
        fun onResumed(){}
    }
}
