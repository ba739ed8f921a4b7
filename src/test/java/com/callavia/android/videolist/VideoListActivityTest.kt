/*
 * Runs the video list screen under Robolectric with the app started. It opens the screen the way a
 * tap on a video slider card does, then watches which URI the shared VideoPlayer has loaded.
 * playUntil idles the main looper in 100 ms steps inside settleUntil so that playback callbacks
 * run, and playing() reads the current item's URI. The player is shared, so release() frees it
 * after each test.
 */
package com.callavia.android.videolist

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.base.BaseActivity
import com.callavia.android.feed.adapter.VideoSliderCardAdapter
import com.callavia.android.feed.model.Block
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoListActivityTest {

    @Before
    fun start() {
        startApp()
    }

    @After
    fun release() = VideoPlayer.releasePlayer()

    /**
     * Each poll first idles the main looper for 100 ms of virtual time, so posted player events
     * run before done is checked. seconds is passed on to settleUntil.
     */
    private fun playUntil(seconds: Int = 20, done: () -> Boolean) = settleUntil(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /** Taps card [position] in the block's video slider, as the feed does, and starts the screen it asks for. */
    private fun open(block: Block, position: Int): VideoListActivity {
        // A plain BaseActivity hosts the card, so the card's click has an activity to start from,
        // and its shadow records the intent that was started.
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val adapter = VideoSliderCardAdapter(block)
        // View type 0 and a bare FrameLayout parent are enough to build a holder outside any
        // RecyclerView.
        val holder = adapter.onCreateViewHolder(FrameLayout(host), 0)
        adapter.onBindViewHolder(holder, position)
        holder.itemView.performClick()
        // The intent started by the card's click is handed to a new VideoListActivity, so the
        // screen gets exactly the extras the adapter set.
        return Robolectric.buildActivity(VideoListActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * Null when no player exists or nothing has been loaded.
     */
    private fun playing() = VideoPlayer.getExoPlayer()?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun playsTheTappedCardAndGoesOnToTheNextWhenItEnds() {
        // Takes the first video slider block from the feed loaded at app start.
        val block = AppConfig.assetFeed.first { it.style == "video_slider" }
        val activity = open(block, 0)
        val title = activity.findViewById<TextView>(R.id.tvTitle)
        assertEquals(block.assets[0].title, title.text.toString())
        // Compared by prefix, so anything appended after the resource URL does not break the
        // match.
        playUntil { playing()?.startsWith(block.assets[0].resourceUrl) == true }

        // The longer 90-second limit gives the first video time to play out, so the screen moves
        // on to the second card.
        playUntil(90) { playing()?.startsWith(block.assets[1].resourceUrl) == true }
        assertEquals(block.assets[1].title, title.text.toString())
    }

    @Test
    fun aCardThePaywallClosesShowsThePaywallAndIsNotPlayed() {
        val videos = AppConfig.assetFeed.first { it.style == "video_slider" }.assets
        // A copy of the first card, flagged premium, is placed before an open card.
        val block = Block(style = "video_slider", assets = mutableListOf(videos[0].copy(uuid = "premium-video", flags = "premium"), videos[1]))
        val activity = open(block, 0)
        // The restricted overlay is visible and nothing has been loaded into the player.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clRestricted).visibility)
        assertNull(playing())

        // The open card next to it still plays from the list.
        val list = activity.findViewById<RecyclerView>(R.id.rvVideos)
        // Measuring and laying out the list gives it a size, so a holder exists at position 1 to
        // tap.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        playUntil { playing()?.startsWith(videos[1].resourceUrl) == true }
    }

    @Test
    fun anErrorReportedOffTheMainThreadMovesOnToTheNextCard() {
        val block = AppConfig.assetFeed.first { it.style == "video_slider" }
        val activity = open(block, 0)
        playUntil { playing()?.startsWith(block.assets[0].resourceUrl) == true }
        var failure: Throwable? = null
        // onError is called on a background thread. join waits for that thread, and any throwable
        // is kept so that the assertion below reports it.
        thread {
            try {
                VideoPlayer.getListener().onError(PlaybackException("no network", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
            } catch (e: Throwable) {
                failure = e
            }
        }.join()
        assertNull(failure)
        // The screen still advances to the next card and updates the title.
        playUntil { playing()?.startsWith(block.assets[1].resourceUrl) == true }
        assertEquals(block.assets[1].title, activity.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun aScreenTheSystemRestoresInANewProcessCloses() {
        // A new process has no block: only newInstance, in the process that opened the screen, sets it.
        VideoListActivity::class.java.getDeclaredField("block").apply { isAccessible = true }.set(null, null)
        // Creating the activity with a saved Bundle acts as a restore. With block null, the screen
        // finishes at once.
        val restored = Robolectric.buildActivity(VideoListActivity::class.java).create(Bundle()).get()
        assertTrue(restored.isFinishing)
    }
}
