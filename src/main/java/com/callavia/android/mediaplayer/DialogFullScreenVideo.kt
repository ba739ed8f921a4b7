/*
 * Shows video full screen in a dialog, either by attaching an ExoPlayer the caller already has or
 * by building a card from a Marker and playing it through VideoPlayer, then seeking to the
 * marker's time once it is ready. The companion factories set the fields before show(), so
 * onViewCreated finds them. The caller's callback runs on dismiss, and onStart stretches the
 * window and hides the status bar.
 */
package com.callavia.android.mediaplayer

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.media3.exoplayer.ExoPlayer
import com.callavia.android.R
import com.callavia.android.databinding.DialogFullscreenVideoBinding
import com.callavia.android.feed.model.Card
import com.callavia.android.feed.model.Marker

class DialogFullScreenVideo : DialogFragment(R.layout.dialog_fullscreen_video) {

    lateinit var binding: DialogFullscreenVideoBinding
    lateinit var player: ExoPlayer
    var marker: Marker? = null

    var dismissListener: () -> Unit = {}

    companion object {
        /**
         * When player is null, no dialog is created or shown.
         */
        fun newInstance(manager: FragmentManager, player: ExoPlayer?, listener: () -> Unit) {
            player?.let {
                DialogFullScreenVideo().also {
                    it.player = player
                    it.dismissListener = listener
                    it.show(manager, "fullscreen_video")
                }
            }
        }

        fun newInstance(manager: FragmentManager, marker: Marker, listener: () -> Unit) {
            DialogFullScreenVideo().also {
                it.dismissListener = listener
                it.marker = marker
                it.show(manager, "fullscreen_video")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fullscreen theme is set in onCreate, before the dialog window exists, so that it
        // takes effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = DialogFullscreenVideoBinding.bind(view)
        // A dialog the system recreates (rotation, process restore) has neither its marker nor its
        // player, nor the caller's listener: it closes.
        if (marker == null && !::player.isInitialized) {
            // Returning here skips binding a null marker or an uninitialised player, which would
            // throw.
            dismiss()
            return
        }
        binding.ivClose.setOnClickListener { dismiss() }
        marker?.let {
            // Missing marker fields become empty strings, so the Card always gets non-null values.
            val card = Card(
                uuid = it.assetId ?: "",
                title = it.assetTitle ?: "",
                summary = it.assetSummary ?: "",
                pubDate = it.assetUpdateTime ?: "",
                resourceUrl = it.resourceUrl ?: ""
            )
            VideoPlayer.setCard(card, binding.vvFullscreen)
            VideoPlayer.addListener(object : VideoPlayer.PlayerListener {
                override fun onReady() {
                    // Reads marker at the moment onReady fires, and seeks to 0 when the marker has
                    // become null.
                    VideoPlayer.seekTo(marker?.seconds ?: 0)
                }
            })
        } ?: binding.vvFullscreen.setPlayer(player)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs before the framework's dismissal, and also runs when the dialog closes itself in
        // onViewCreated.
        dismissListener()
        super.onDismiss(dialog)
    }

    /**
     * Runs each time the dialog becomes visible, so the full-size layout and hidden status bar are
     * applied again after returning to it.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            it.setBackgroundDrawable(ColorDrawable(Color.BLACK))

            //hide the status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // insetsController can be null, in which case the status bar stays visible.
                it.insetsController?.hide(WindowInsets.Type.statusBars());
            } else {
                @Suppress("DEPRECATION")
                it.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

    }
}
