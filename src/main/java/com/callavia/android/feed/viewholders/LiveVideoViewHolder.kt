/*
 * Shows or collapses a live-video row according to MainViewModel.showLiveVideo. When the value is
 * true, it styles the row from AppConfig.alertBanner and attaches the shared
 * LiveVideoPlayer.livePlayer to the inline player view. It also wires the full-screen and volume
 * taps. When the value is false, it stops the shared player and shrinks the row to zero height.
 * The three nullable fields keep the holder's current view model, observer and player listener, so
 * later calls can replace earlier registrations.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.databinding.BlockLiveVideoBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mediaplayer.DialogFullScreenVideo
import com.callavia.android.mediaplayer.LiveVideoPlayer
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf
import com.callavia.android.utilities.pxToDp

class LiveVideoViewHolder(val binding: BlockLiveVideoBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {

    /**
     * Fetched anew on each bind; null until the first bind.
     */
    private var mainViewModel: MainViewModel? = null
    /**
     * The observer registered last, handed back to observeInPlaceOf on the next bind.
     */
    private var showObserver: Observer<Boolean>? = null
    /**
     * The listener this holder last added to the shared player, kept so setLiveVideo can remove it
     * before adding another.
     */
    private var playingListener: Player.Listener? = null

    /**
     * The block is ignored; each bind subscribes to showLiveVideo in place of this holder's
     * earlier observer, tied to the activity lifecycle.
     */
    override fun bindViewHolder(block: Block) {
        // With the activity as owner, the provider returns the activity's single MainViewModel, so
        // every holder observes the same showLiveVideo.
        mainViewModel = ViewModelProvider(binding.root.activity())[MainViewModel::class.java]
        mainViewModel?.let {
            showObserver = it.showLiveVideo.observeInPlaceOf(showObserver, binding.root.activity()) { show: Boolean ->
                if (show) setLiveVideo() else stopLiveVideo()
            }
        }
    }

    private fun setLiveVideo() {
        val alertBanner = AppConfig.alertBanner

        itemView.visibility = View.VISIBLE
        // This restores the height that stopLiveVideo set to 0; changing visibility alone would
        // leave the row collapsed.
        itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.layoutLiveVideo.setBackgroundColor(alertBanner.backgroundColor)

        binding.tvLiveText.setTextColor(alertBanner.textColor)
        binding.tvLiveLabel.setTextColor(alertBanner.labelTextColor)

        binding.tvLiveText.text = alertBanner.text
        binding.tvLiveLabel.text = alertBanner.labelText

        binding.ivFullScreen.setOnClickListener {
            // Detaches the single shared player from the inline view before the dialog takes it,
            // so one player is not shown in two views. The lambda passed to the dialog reattaches
            // it here.
            binding.playerLive.player = null
            DialogFullScreenVideo.newInstance(binding.root.activity().supportFragmentManager, LiveVideoPlayer.livePlayer) {
                binding.playerLive.player = LiveVideoPlayer.livePlayer
            }
        }

        // These sizes are read from the view's layout params and passed through pxToDp before
        // going to LiveVideoPlayer.
        val height = binding.playerLive.layoutParams.height
        val width = binding.playerLive.layoutParams.width

        // Must run before livePlayer is read below, so the view and listener get the player this
        // call prepared.
        LiveVideoPlayer.setLiveVideo(binding.root.context, pxToDp(height), pxToDp(width))
        binding.playerLive.setShowSubtitleButton(true)
        binding.playerLive.setOnClickListener {
            // Tapping the inline player sets the shared player to full volume (1F); nothing in
            // this holder lowers it again.
            LiveVideoPlayer.livePlayer?.volume = 1F
        }
        binding.playerLive.player = LiveVideoPlayer.livePlayer

        // Keeps the screen awake only while the shared player is actually playing; the listener
        // takes the place of the one this holder added before.
        playingListener?.let { LiveVideoPlayer.livePlayer?.removeListener(it) }
        playingListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                binding.playerLive.keepScreenOn = isPlaying
            }
        }
        LiveVideoPlayer.livePlayer?.addListener(playingListener!!)
    }

    private fun stopLiveVideo() {
        // Stops the shared player first, then collapses the row; setLiveVideo reverses both the
        // visibility and the height change.
        LiveVideoPlayer.stopLiveVideo()

        itemView.visibility = View.GONE
        itemView.layoutParams.height = 0
    }
}
