/*
 * Plays one audio card at a time through a single ExoPlayer held in a process-wide object, and
 * passes playback events on to registered listeners while reporting analytics. setAudioCard
 * releases any earlier audio and video player, starts a polling coroutine on the main thread, then
 * builds and prepares the player. The player's state callback and the poller both read the shared
 * player and card fields to notify listeners and send Segment and Firebase events at start, at
 * progress marks and at the end. Pausing cancels the poller and resuming launches a new one.
 * releasePlayer clears the card, the player and the listener list, so listeners must be added
 * again after each new card.
 */
package com.callavia.android.mediaplayer

import android.content.Context
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.segment.analytics.kotlin.core.compat.Builders
import com.segment.analytics.kotlin.core.utilities.toJsonElement
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.convertMillisToSec
import com.callavia.android.utilities.formatMillis
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

object AudioPlayer {

    private var player: ExoPlayer? = null

    private var card: Card? = null

    private var playerProgress = 0

    internal var listeners = mutableListOf<PlayerListener>()
    /**
     * Returns only the first-added listener, and throws IndexOutOfBoundsException while the list
     * is empty.
     */
    val listener get() = listeners[0]

    val isPlaying get() = player?.isPlaying ?: false
    val duration get() = player?.duration ?: 0L

    fun setAudioCard(card: Card, context: Context) {
        // releasePlayer also empties the listener list, so callers register their listeners after
        // setAudioCard returns, not before.
        releasePlayer() // clear any existing player
        VideoPlayer.releasePlayer() // clear any existing video player
        this.card = card // set the current card for access elsewhere in this object
        // Dispatchers.Main queues the coroutine instead of running it inline, so when this runs on
        // the main thread the loop starts after player is assigned below; if player is still null
        // by then, the loop ends at once.
        tracker = CoroutineScope(Dispatchers.Main).launch {
            trackAudio()
        }
        try {
            ExoPlayer.Builder(context).build().also { player = it }.also {
                it.playWhenReady = true
                val mediaItem =
                    MediaItem.Builder().setUri(card.resourceUrl).setMimeType("audio/wav")
                        .build()
                it.setMediaItem(mediaItem)
                it.prepare()
                // Sent right after prepare(), before the media has loaded, so the position and
                // total_length in properties come from a player that may not know its duration
                // yet.
                AnalyticsCollector.sendSegmentEvent("Audio Playback Started", properties)
                it.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        super.onPlaybackStateChanged(playbackState)
                        when (playbackState) {
                            // ExoPlayer enters STATE_READY again after rebuffering or a seek, so
                            // onReady and the start events run on each of those transitions, not
                            // only the first.
                            Player.STATE_READY -> {
                                listeners.forEach { it.onReady() }
                                AnalyticsCollector.sendSegmentEvent("Audio Content Started", properties)
                                sendAudioFirebaseEvent(0)
                            }

                            Player.STATE_ENDED -> {
                                // A copy: a listener may start the next card, which clears the list.
                                listeners.toList().forEach { it.onCompleted() }
                                // Percentage 100 selects the audio_complete event in
                                // sendAudioFirebaseEvent.
                                sendAudioFirebaseEvent(100)
                                AnalyticsCollector.sendSegmentEvent("Audio Playback Completed", properties)
                            }
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // A failed setup is only logged; listeners get no callback for it.
            e.printStackTrace()
        }
    }

    private var tracker: Job? = null

    fun addListener(listener: PlayerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Does nothing when no player exists.
     */
    fun togglePlayer() {
        player?.let {
            if (it.isPlaying) {
                pausePlayer()
            } else {
                resumePlayer()
            }
        }
    }

    fun seekTo(progress: Long) {
        player?.seekTo(progress)
    }

    fun seekForward() {
        player?.let {
            // Clamps to the end: at 50,000 ms of 60,000, 65,000 >= 60,000, so it seeks to 60,000
            // rather than past the duration.
            if (it.currentPosition + 15000 >= it.duration) {
                it.seekTo(it.duration)
            } else {
                it.seekTo(it.currentPosition + 15000)
            }
        }
    }

    fun seekBack() {
        player?.let {
            // There is no lower clamp here: at 5,000 ms the call is seekTo(-10,000), and ExoPlayer
            // is left to bound it.
            it.seekTo(it.currentPosition - 15000)
        }
    }

    /**
     * Used by togglePlayer, so pausing from the toggle keeps the notification.
     */
    private fun pausePlayer() {
        pausePlayer(false)
    }

    /**
     * Cancelling the poller stops progress callbacks while paused. Every listener gets onPaused
     * before any gets onNotificationDismissed.
     */
    fun pausePlayer(dismissNotification: Boolean) {
        player?.pause()
        tracker?.cancel()
        listeners.forEach { it.onPaused() }
        if (dismissNotification) listeners.forEach { it.onNotificationDismissed() }
    }

    /**
     * Launches a fresh poller because pausing cancelled the old one. playerProgress survives the
     * pause, so milestones already passed are not sent again.
     */
    private fun resumePlayer() {
        player?.playWhenReady = true
        tracker = CoroutineScope(Dispatchers.Main).launch {
            trackAudio()
        }
        listeners.forEach { it.onResumed() }
    }

    fun releasePlayer() {
        card = null
        player?.release()
        player = null
        tracker?.cancel()
        // Listeners hear onReleased before the list is cleared; a later setAudioCard starts with
        // no listeners.
        listeners.forEach { it.onReleased() }
        listeners.clear()
    }

    /**
     * Polls every 200 ms for as long as a player exists. The duration > 0 check skips ticks until
     * ExoPlayer reports a known positive length, which also keeps the division from dividing by
     * zero. Progress is an integer percent: 45,000 ms of 180,000 gives 4,500,000 / 180,000 = 25.
     */
    private suspend fun trackAudio() {
        while (player != null) player?.let {
            if (it.duration > 0) {
                listeners.forEach { l -> l.onProgress(it.currentPosition.toInt()) }
                listeners.forEach { l -> l.onProgressChanged(it.currentPosition.toInt(), it.duration.toInt()) }
                val lastProgress = playerProgress
                playerProgress = (it.currentPosition.toInt() * 100) / it.duration.toInt()

                // The 10 and 100 marks use ==, so they are skipped when one tick jumps past them,
                // for example after a seek. The 25, 50 and 75 marks use >= against the last value,
                // so each fires once per crossing.
                if (playerProgress == 10 && lastProgress < 10) {
                    AnalyticsCollector.sendSegmentEvent("Audio Content Playing", properties)
                }
                if (playerProgress >= 25 && lastProgress < 25) {
                    AnalyticsCollector.sendSegmentEvent("Audio Content Playing", properties)
                    sendAudioFirebaseEvent(25)
                }
                if (playerProgress >= 50 && lastProgress < 50) {
                    AnalyticsCollector.sendSegmentEvent("Audio Content Playing", properties)
                    sendAudioFirebaseEvent(50)
                }
                if (playerProgress >= 75 && lastProgress < 75) {
                    AnalyticsCollector.sendSegmentEvent("Audio Content Playing", properties)
                    sendAudioFirebaseEvent(75)
                }
                if (playerProgress == 100 && lastProgress < 100) {
                    // At 100 only Segment is told here; the Firebase completion event comes from
                    // STATE_ENDED.
                    AnalyticsCollector.sendSegmentEvent("Audio Content Completed", properties)
                }
            }
            delay(200L)
        }
    }

    /**
     * Call this whenever the audio player starts, progresses, or ends.
     */
    private fun sendAudioFirebaseEvent(percentage: Int) {
        // Without a card, the text fields fall back to empty strings; visible is always "YES".
        val params = Bundle().let {
            it.putString("audio_current_time", formatMillis(player?.currentPosition ?: 0))
            it.putString("audio_uuid", card?.uuid ?: "")
            it.putString("audio_duration", formatMillis(player?.duration ?: 0))
            it.putInt("audio_percent", percentage)
            it.putString("audio_provider", card?.provider ?: "")
            it.putString("audio_title", card?.title ?: "")
            it.putString("audio_url", card?.resourceUrl ?: "")
            it.putString("visible", "YES")
            it
        }

        // STATE_READY passes 0, STATE_ENDED passes 100, and the poller passes 25, 50 or 75, which
        // all map to audio_progress.
        when (percentage) {
            0 -> AnalyticsCollector.sendFirebaseEvent("audio_start", params)
            100 -> AnalyticsCollector.sendFirebaseEvent("audio_complete", params)
            else -> AnalyticsCollector.sendFirebaseEvent("audio_progress", params)
        }
    }

    /**
     * Rebuilt on every read, so each event carries the position at the moment it is sent.
     */
    private val properties: JsonObject
        get() = Builders.buildJsonObject {
            it.put("session_id", card?.uuid ?: "")
            it.put("content_asset_id", card?.uuid ?: "")
            it.put("content_pod_id", "")
            it.put("position", convertMillisToSec(player?.currentPosition ?: 0))
            it.put("total_length", convertMillisToSec(player?.duration ?: 0))
            it.put("title", card?.title ?: "")
            it.put("description", card?.summary ?: "")
            it.put("keywords", (card?.keywordsList ?: emptyList<String>()).toJsonElement())
            // Formatted in the device's default locale and time zone; the time of the call stands
            // in when the card has no date.
            it.put("airdate", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(card?.date ?: Date()))
            it.put("visible", true)
            it.put("video_player", "native")
            it.put("livestream", false)
        }

    /**
     * Every callback has an empty default, so a listener overrides only the ones it needs.
     */
    interface PlayerListener {
        fun onReady() {}
        fun onProgress(progress: Int) {}
        fun onProgressChanged(position: Int, duration: Int) {}
        fun onPaused() {}
        fun onResumed() {}
        fun onReleased() {}
        fun onCompleted() {}
        fun onNotificationDismissed() {}
    }
}
