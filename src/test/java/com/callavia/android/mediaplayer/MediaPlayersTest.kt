/*
 * Exercises the app's media players under Robolectric: the full-screen video dialog, the inline
 * VideoPlayerView, the audio player with its notification, and the alert banner's live video
 * player. The players are reached statically through VideoPlayer, AudioPlayer and LiveVideoPlayer,
 * so all three are released both before and after each test. playUntil advances the main looper
 * 100 ms per round while checking its condition, which lets the players' delayed callbacks run.
 * Cards come from the first feed block of a given style in AppConfig, loaded by startApp().
 */
package com.callavia.android.mediaplayer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.base.BaseActivity
import com.callavia.android.feed.model.Card
import com.callavia.android.feed.model.Marker
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPlayersTest {

    @Before
    fun start() {
        // A screen of an earlier test in this JVM may have left its players running.
        release()
        startApp()
    }

    @After
    fun release() {
        AudioPlayer.releasePlayer()
        VideoPlayer.releasePlayer()
        // Stopping also clears LiveVideoPlayer.livePlayer, as the live video test checks.
        LiveVideoPlayer.stopLiveVideo()
    }

    /** Runs the main looper with the clock moving, so the players' own threads move on too. */
    private fun playUntil(seconds: Int = 20, done: () -> Boolean) = settleUntil(seconds) {
        // seconds is passed on as settleUntil's first argument; each check idles the looper for
        // 100 ms of clock before asking done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /**
     * first throws if no block has that style or the block has no assets.
     */
    private fun firstCard(style: String): Card = AppConfig.assetFeed.first { it.style == style }.assets.first()

    @Test
    fun fullScreenDialogPlaysAContinueWatchingMarkersVideo() {
        val card = firstCard("video_slider")
        // Built from the card's own resource url, uuid, title, summary and thumbnail, so the
        // dialog plays that card's media.
        val marker = Marker(card.resourceUrl, "", card.uuid, "tncms", 2, 1, card.title, card.summary, card.thumbnail)
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        var dismissed = false
        // The lambda is the dismiss listener; it flips dismissed once ivClose closes the dialog.
        DialogFullScreenVideo.newInstance(activity.supportFragmentManager, marker) { dismissed = true }
        // A current media item on VideoPlayer's ExoPlayer marks that the dialog has loaded its
        // video.
        playUntil { VideoPlayer.getExoPlayer()?.currentMediaItem != null }

        val dialog = activity.supportFragmentManager.findFragmentByTag("fullscreen_video") as DialogFullScreenVideo
        val player = VideoPlayer.getExoPlayer()!!
        // The dialog's view must show the very ExoPlayer that VideoPlayer holds.
        assertSame(player, dialog.binding.vvFullscreen.player)
        // startsWith allows the played uri to carry more after the card's resource url.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(card.resourceUrl))
        dialog.binding.ivClose.performClick()
        playUntil { dismissed }
    }

    @Test
    fun fullScreenDialogTheSystemRecreatesClosesItself() {
        val card = firstCard("video_slider")
        val marker = Marker(card.resourceUrl, "", card.uuid, "tncms", 2, 1, card.title, card.summary, card.thumbnail)
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        DialogFullScreenVideo.newInstance(controller.get().supportFragmentManager, marker) { VideoPlayer.releasePlayer() }
        playUntil { VideoPlayer.getExoPlayer() != null }
        // A rotation: the dialog is made again through its no-argument constructor, without its marker and listener.
        controller.recreate()
        // Passes once the tag no longer finds a dialog in the recreated activity's manager.
        playUntil { controller.get().supportFragmentManager.findFragmentByTag("fullscreen_video") == null }
    }

    @Test
    fun anInlineVideoLeftBeforeItsPlayerIsBuiltGetsNone() {
        val cards = AppConfig.assetFeed.first { it.style == "video_slider" }.assets
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // Both views get setData with null as the second argument.
        val first = VideoPlayerView(activity).apply { setData(cards[0], null) }
        val second = VideoPlayerView(activity).apply { setData(cards[1], null) }
        // Two videos tapped one after the other: only the second's view gets a player.
        first.findViewById<View>(R.id.ivPlay).performClick()
        second.findViewById<View>(R.id.ivPlay).performClick()
        playUntil { VideoPlayer.getExoPlayer() != null }
        // The first view's PlayerView keeps no player; the second gets the one VideoPlayer holds.
        assertNull(first.findViewById<PlayerView>(R.id.videoView).player)
        assertSame(VideoPlayer.getExoPlayer(), second.findViewById<PlayerView>(R.id.videoView).player)

        // A video tapped as its screen closes: no player is built after the release.
        first.findViewById<View>(R.id.ivPlay).performClick()
        // The release follows the click with no looper run in between; idle() then runs whatever
        // the click queued, and no player may result.
        VideoPlayer.releasePlayer()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(VideoPlayer.getExoPlayer())
    }

    @Test
    fun aVideoSeekedWhilePausedStartsAndResumesNoMore() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val view = VideoPlayerView(activity).apply { setData(firstCard("video_slider"), null) }
        view.findViewById<View>(R.id.ivPlay).performClick()
        // Counters for VideoPlayer's own callbacks, registered after the tap but before the looper
        // runs.
        var readies = 0
        var resumes = 0
        VideoPlayer.addListener(object : VideoPlayer.PlayerListener {
            override fun onReady() { readies++ }
            override fun onResumed() { resumes++ }
        })
        // Waits for the first ready and for the position to move, so the video is playing before
        // the pause.
        playUntil { readies > 0 && VideoPlayer.getExoPlayer()!!.currentPosition > 0 }
        // The screen pauses the video, and the reader drags the time bar back to the start.
        VideoPlayer.pauseVideo()
        val player = VideoPlayer.getExoPlayer()!!
        var readyAgain = false
        // A listener on the ExoPlayer itself reports when the seek brings the player back to
        // ready, separately from VideoPlayer's callbacks.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_READY) readyAgain = true }
        })
        player.seekTo(0)
        playUntil { readyAgain }
        // Still one of each: the seek while paused must not raise ready or resumed a second time.
        assertEquals(1, readies)
        assertEquals(1, resumes)
    }

    @Test
    fun audioCardPlaysWithANotificationWhoseButtonsPauseAndDismiss() {
        val card = firstCard("audio_slider")
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // As the main screen joins them: the card plays, the notification follows the player.
        AudioPlayer.setAudioCard(card, activity)
        AudioPlayer.addListener(object : AudioPlayer.PlayerListener {
            override fun onReady() = AudioNotification.createNotification(activity, true, card.title)
            override fun onPaused() = AudioNotification.createNotification(activity, false, "")
            override fun onNotificationDismissed() = AudioNotification.dismissNotification(activity)
        })
        // The notification comes with the player's first ready-and-playing report; a loaded run may take a while.
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        playUntil(90) { notifications.allNotifications.isNotEmpty() }
        // The player's duration, in milliseconds, must lie between 1500 and 2500.
        assertTrue(AudioPlayer.duration in 1500L..2500L)
        // single fails if no notification, or more than one, has been posted.
        val shown = notifications.allNotifications.single()
        assertEquals(card.title, shown.extras.getString(Notification.EXTRA_TITLE))

        // The notification's play button reaches the receiver, which pauses the player.
        activity.sendBroadcast(Intent(activity, AudioPlayerReceiver::class.java).setAction(AudioNotification.ACTION_AUDIO_PLAY))
        playUntil { !AudioPlayer.isPlaying }
        // After the pause, exactly one notification remains and it still carries the card's title.
        assertEquals(card.title, notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        // Swiping the notification away pauses and removes it.
        shown.deleteIntent.send()
        playUntil { notifications.allNotifications.isEmpty() }
    }

    @Test
    fun liveVideoPlaysTheAlertBannersStreamMutedUntilSoundIsAsked() {
        val banner = AppConfig.alertBanner
        // The rest of the test depends on the loaded banner having its live player switched on.
        assertTrue(banner.showLivePlayer())
        LiveVideoPlayer.setLiveVideo(RuntimeEnvironment.getApplication(), 200, 320)
        val player = LiveVideoPlayer.livePlayer!!
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(banner.url))
        // The player starts muted, with playWhenReady set.
        assertEquals(0f, player.volume)
        assertTrue(player.playWhenReady)

        LiveVideoPlayer.playLiveVideoSound()
        // Polled rather than read at once, so the volume change may land on a later looper turn.
        playUntil { player.volume == 1f }
        LiveVideoPlayer.stopLiveVideo()
        assertNull(LiveVideoPlayer.livePlayer)
    }
}
