/*
 * Plays one muted live stream from the configured alert banner through a single shared ExoPlayer
 * and reports its progress to analytics. setLiveVideo must run first: it builds and prepares the
 * player, and its listener starts a coroutine that calls trackVideo once a second while playback
 * is wanted and cancels it otherwise. The sound, pause and stop calls act on that same player.
 * stopLiveVideo releases it and clears the field, so a later setLiveVideo builds a new one.
 */
package com.callavia.android.mediaplayer

import android.content.Context
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.network.appendMacrosToUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LiveVideoPlayer {

    internal var tracker: Job? = null

    private var player: ExoPlayer? = null
    private var liveVideoProgress = 0

    /**
     * Returns the current live video player
     */
    val livePlayer: ExoPlayer?
        get() = player

    /**
     * Sets a live video and starts playback
     *
     * @param context context used to build the player
     * @param height height passed to the URL macros
     * @param width width passed to the URL macros
     */
    fun setLiveVideo(context: Context, height: Int, width: Int) {
        // While a player exists, further calls do nothing, even with different sizes.
        if (player != null) return

        val banner = AppConfig.alertBanner

        AnalyticsCollector.loadNielsenChannelInfo(banner.url)

        // The source factory aims to keep playback 5000 ms behind the live edge.
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setLiveTargetOffsetMs(5000)
            )
            .build()

        val card = Card( banner.labelText )

        // The manifest URL is the banner URL with macros filled from the card, the ad parameters
        // and the given size.
        val manifestUrl = appendMacrosToUrl(banner.url, card, AppConfig.videoAdParams, height, width)

        // A maximum speed of 1.02 lets the player speed up slightly to reach its live target
        // offset.
        val mediaItem = MediaItem.Builder()
            .setUri(manifestUrl)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMaxPlaybackSpeed(1.02f)
                    .build()
            )
            .build()

        player?.setMediaItem(mediaItem)

        // Playback starts muted; playLiveVideoSound raises the volume to 1.
        player?.volume = 0f

        player?.prepare()

        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e("LivePlayer", "Error")
                error.printStackTrace()
                AnalyticsCollector.stopNielsen()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if(playWhenReady) {
                    // The loop never ends by itself; cancelling the job stops it at the delay
                    // inside trackVideo.
                    tracker = CoroutineScope(Dispatchers.Main).launch {
                        while (true) {
                            trackVideo()
                        }
                    }
                } else {
                    tracker?.cancel()
                    AnalyticsCollector.stopNielsen()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                when (playbackState) {
                    Player.STATE_READY -> {
                        AnalyticsCollector.loadNielsenMetaData(card, player?.duration ?: 0)
                    }
                    Player.STATE_ENDED -> {
                        AnalyticsCollector.endNielsen()
                    }
                }
            }
        })

        // Setting this true fires onPlayWhenReadyChanged, which starts the tracking loop.
        player?.playWhenReady = true
    }

    /**
     * Plays live video sound
     */
    fun playLiveVideoSound() {
        CoroutineScope(Dispatchers.Main).launch {
            player?.volume = 1f
        }
    }

    /**
     * Pauses a live video
     */
    fun pauseLiveVideo() {
        player?.pause()
    }

    /**
     * Stops and cleans up live video player
     */
    fun stopLiveVideo() {
        // The loop is cancelled before the player is released, so polling ends first.
        tracker?.cancel()
        player?.let {
            it.release()
            player = null
            AnalyticsCollector.endNielsen()
        }
    }

    private suspend fun trackVideo() {
        if (player == null) return

        // Position is only reported once the player knows the duration
        val position = player?.let {
            if (it.duration > 0L) {
                (it.currentPosition / 1000).toInt()
            } else null
        }

        // Example: a position of 12345 ms gives 12; later polls that still read 12 send nothing,
        // so each second is reported once.
        if (position != null) {
            if (liveVideoProgress != position) {
                liveVideoProgress = position
                AnalyticsCollector.setNielsenPlayHeadPosition(position)
            }
        }

        delay(1000L)
    }
}
