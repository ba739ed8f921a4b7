/*
 * Plays the videos of one feed block, with a player and details pane for the chosen card above a
 * scrolling list of all the block's cards. newInstance stores the block and start index in the
 * companion, and onCreate copies the block's assets into a mutable list that the adapter shares.
 * setVideo is the one place that fills the details, moves the list selection, refreshes the
 * bookmark icon and hands a card to the shared VideoPlayer. When playback finishes or fails,
 * playNextVideo moves to the next card in list order, so repeat and shuffle only reorder that
 * list. A paywall check runs before any card is shown, and a counter decides when the player is
 * asked to show an ad.
 */
package com.callavia.android.videolist

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.BaseActivity
import com.callavia.android.databinding.ActivityVideoListBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.utilities.dpToPx
import com.callavia.android.utilities.exitFullscreen
import com.callavia.android.utilities.isNagPaywall
import com.callavia.android.utilities.setFullscreen
import com.callavia.android.utilities.share
import com.callavia.android.utilities.showMeterMessage
import com.callavia.android.utilities.showPaywall
import com.callavia.android.utilities.showUpgradeMessage
import com.callavia.android.utilities.verifyCard
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoListActivity : BaseActivity() {
    companion object {
        /**
         * The block and start index are handed over through static fields rather than Intent
         * extras. They live only as long as the process, so newInstance must run before each
         * launch; a screen the system restores in a new process finds no block and closes.
         */
        private var position: Int = 0
        private lateinit var block: Block
        /**
         * True only once newInstance has assigned the lateinit block in this process.
         */
        private val hasBlock get() = ::block.isInitialized

        /**
         * A later call overwrites both fields, so an instance created after that call reads the
         * newer block and index.
         */
        fun newInstance(context: Context, block: Block, position: Int) {
            this.block = block
            this.position = position
            val intent = Intent(context, VideoListActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var binding: ActivityVideoListBinding
    /**
     * The adapter holds this same list instance, so clearing, refilling or shuffling it in place
     * changes what the list shows once notifyDataSetChanged runs; its order also drives
     * playNextVideo and scrolling.
     */
    private lateinit var cards: MutableList<Card>
    private lateinit var adapter: VideoListAdapter
    private lateinit var manager: LinearLayoutManager
    private var isFullScreen: Boolean = false
    private var videoCount: Int = 0 // videos played since the last ad
    /**
     * The last card that passed the paywall. It stays null until a card is allowed, and
     * playNextVideo reads it to find the current position.
     */
    private var cardSelected: Card? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!hasBlock) {
            finish()
            return
        }
        binding = ActivityVideoListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupView()
        // A copy, so shuffling never reorders block.assets, which the repeat button restores from.
        cards = ArrayList(block.assets)

        manager = LinearLayoutManager(this)
        binding.rvVideos.layoutManager = manager
        adapter = VideoListAdapter(cards, object : VideoListAdapter.VideoListListener {
            override fun onBookmark(card: Card) {
                DbUtil.toggleBookmark(card)
                updateBookmark(card)
            }

            override fun onSelected(card: Card) {
                setVideo(card)
            }
        })
        binding.rvVideos.adapter = adapter
        // Repeat restores the block's original order and starts again from its first card.
        binding.ivRepeat.setOnClickListener {
            cards.clear()
            cards.addAll(block.assets)
            adapter.notifyDataSetChanged()
            setVideo(cards[0])
        }
        // Shuffles in place, then plays whichever card lands first.
        binding.ivShuffle.setOnClickListener {
            cards.shuffle()
            adapter.notifyDataSetChanged()
            setVideo(cards[0])
        }
        // If the paywall rejects the start card, setVideo returns early, so no card is selected
        // and nothing plays.
        setVideo(cards[position])

        binding.ivFullScreen.setOnClickListener {
            if (!isFullScreen) {
                setFullScreenMode()
            } else {
                exitFullScreenMode()
            }
        }
    }

    /**
     * A MATCH_CONSTRAINT height plus a bottom link to the parent makes the video stretch over the
     * space below it. The window is then switched with setFullscreen.
     */
    private fun setFullScreenMode() {
        isFullScreen = true
        binding.clMain.setBackgroundColor(Color.BLACK)
        binding.videoView.layoutParams.height = ConstraintSet.MATCH_CONSTRAINT

        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.clMain)
        constraintSet.connect(R.id.videoView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.applyTo(binding.clMain)

        setFullscreen(window)
    }

    /**
     * Restores the fixed 200dp height and the white background. The window call waits one second
     * inside lifecycleScope, so it is dropped if the activity is destroyed within that second.
     */
    private fun exitFullScreenMode() {
        isFullScreen = false
        binding.clMain.setBackgroundColor(Color.WHITE)
        binding.videoView.layoutParams.height = 200f.dpToPx(this)

        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.clMain)
        constraintSet.connect(R.id.videoView, ConstraintSet.BOTTOM, ConstraintSet.UNSET, ConstraintSet.BOTTOM, 0)
        constraintSet.applyTo(binding.clMain)
        lifecycleScope.launch {
            delay(1000)
            exitFullscreen(window)
        }
    }

    /**
     * Replaces the title with the custom action bar layout, hides its action icon and shows a back
     * button that closes the screen; the status bar takes the nav bar colour.
     */
    private fun setupView() {
        supportActionBar?.apply {
            setBackgroundDrawable(ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            setDisplayShowTitleEnabled(false)
            setCustomView(R.layout.actionbar)
            setDisplayOptions(displayOptions or ActionBar.DISPLAY_SHOW_CUSTOM)

            val actionbar = customView
            val addMenu = actionbar.findViewById<View>(R.id.ivAction)
            addMenu.visibility = View.GONE

            val backButton = actionbar.findViewById<ImageView>(R.id.ivBackImgTop)
            backButton.visibility = View.VISIBLE
            backButton.setOnClickListener {
                finish()
            }
            backButton.setColorFilter(CustomizationConfig.navBarTextColor)

            val logo = actionbar.findViewById<ImageView>(R.id.ivLogo)
            ProfileConfig.loadHeader(logo)
            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
        }
    }

    /**
     * The paywall check comes first, so a blocked card changes neither cardSelected, the ad
     * counter nor the player, and the previous card's details stay on screen.
     */
    private fun setVideo(card: Card) {
        if (shouldShowPaywall(card)) {
            return
        }

        cardSelected = card
        videoCount++

        binding.tvTitle.text = card.title
        if (card.source.isEmpty()) {
            binding.tvSource.visibility = View.GONE
        } else {
            binding.tvSource.text = card.source
            binding.tvSource.visibility = CustomizationConfig.blockSourceVisibility
        }

        if (card.summary.isEmpty()) {
            binding.clDescription.visibility = View.GONE
        } else {
            binding.tvDescription.text = card.summary
            binding.clDescription.visibility = View.VISIBLE
            // The listeners are set again on each call so that they act on the card now shown and
            // not an earlier one.
            binding.clDescription.setOnClickListener {
                CardDetailsBottomDialog.create(card, supportFragmentManager, onBookMarked = {
                    updateBookmark(card)
                })
            }
        }

        if (card.flags.isEmpty()) {
            binding.tvFlags.visibility = View.GONE
        } else {
            binding.tvFlags.visibility = View.VISIBLE
            binding.tvFlags.text = card.flags
        }
        // Formats the date with a short month name and two-digit day in the device locale.
        binding.tvDate.text = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(card.date)
        binding.ivShare.setOnClickListener {
            share(card, this)
        }
        binding.ivBookmark.setOnClickListener {
            DbUtil.toggleBookmark(card)
            updateBookmark(card)
        }
        adapter.setSelectedCard(card)
        updateBookmark(card)

        // indexOf finds the first equal card, and the row is placed 100 pixels below the top of
        // the list.
        manager.scrollToPositionWithOffset(cards.indexOf(card), 100)

        // For example, with an interval of 3, the counter reaches 4 on the fourth allowed video,
        // so an ad is requested and the counter resets; the next ad comes on the eighth video.
        // With no ad unit, the counter keeps growing and never resets.
        val showAd = videoCount > AppConfig.videoAdInterval && block.getVideoAdUnit().isNotEmpty()
        if (showAd) {
            videoCount = 0
        }
        VideoPlayer.setCard(card, binding.videoView, showAd)
        // Completion moves on to the next card, and an error shows a toast and then does the same;
        // the other callbacks do nothing here.
        VideoPlayer.addListener(object : VideoPlayer.PlayerListener {
            override fun onError(error: Exception) {
                // The error callback may arrive off the main thread, so the toast and the move to
                // the next card, which sets views and the player, are posted to the UI thread.
                runOnUiThread {
                    Toast.makeText(this@VideoListActivity, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    playNextVideo()
                }
            }

            override fun onCompleted() {
                playNextVideo()
            }

            override fun onPaused() {
            }

            override fun onReady() {
            }

            override fun onReleased() {
            }

            override fun onResumed() {
            }
        })
    }

    /**
     * Changes the header icon only when the card is the one on screen, but always refreshes that
     * card's row so its bookmark state updates in the list.
     */
    private fun updateBookmark(card: Card) {
        if (card.uuid == cardSelected?.uuid) {
            if (DbUtil.isBookmarked(card.uuid)) {
                binding.ivBookmark.setImageResource(R.drawable.bookmark_fill)
            } else {
                binding.ivBookmark.setImageResource(R.drawable.bookmark)
            }
        }
        adapter.notifyItemChanged(cards.indexOf(card))
    }

    /**
     * With 5 cards, index 4 is the last, and 4 > 3 stops playback, while index 3 plays index 4. If
     * nothing is selected, index is -1 and the first card plays. If the next card is blocked,
     * setVideo leaves cardSelected unchanged and playback stops there.
     */
    private fun playNextVideo() {
        val index = cards.indexOf(cardSelected)
        if (index > cards.size - 2) return
        setVideo(cards[index + 1])
    }

    /**
     * Returns true when access is denied, after showing either the upgrade nag or the full paywall
     * in clRestricted. Allowed cards that carry a message show the meter notice and still play.
     */
    private fun shouldShowPaywall(card: Card): Boolean {
        val result = card.verifyCard()
        if (!result.access) {
            if (isNagPaywall(result)) {
                showUpgradeMessage(binding.clRestricted, result, card.uuid)
            } else {
                showPaywall(binding.clRestricted, result, card.uuid, true)
            }
        } else {
            if (!result.message.isNullOrEmpty()) {
                showMeterMessage(binding.clRestricted, result)
            }
        }
        return !result.access
    }

    /**
     * Pauses the shared player whenever the screen leaves the foreground, and onDestroy releases
     * it.
     */
    override fun onPause() {
        VideoPlayer.pauseVideo()
        super.onPause()
    }

    override fun onDestroy() {
        VideoPlayer.releasePlayer()
        super.onDestroy()
    }

    /**
     * While fullscreen is on, Back only leaves fullscreen; the next press closes the screen.
     */
    override fun onBackPressed() {
        if (isFullScreen) {
            exitFullScreenMode()
        } else {
            super.onBackPressed()
        }
    }
}
