package com.callavia.android.mediaplayer

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.callavia.android.R
import com.callavia.android.databinding.VideoPlayerViewBinding
import com.callavia.android.feed.model.Card
import com.squareup.picasso.Picasso

/**
 * Gets the tap on an inline video before it plays; returns true when it handles the tap itself
 * (for example by showing the paywall), and the video then does not start.
 */
fun interface VideoClickInterceptor {
    fun intercept(): Boolean
}

/**
 * An inline video: the card's thumbnail with a play button. A tap plays the card in this view
 * through the shared VideoPlayer; when that player is released (another video or audio starts,
 * the screen closes) the thumbnail comes back.
 */
class VideoPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val binding = VideoPlayerViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setData(card: Card, interceptor: VideoClickInterceptor?) {
        // Resets a reused view to the new card's thumbnail and play button.
        showThumbnail(card)
        binding.ivPlay.setOnClickListener {
            // Nothing changes when the interceptor handles the tap. A null interceptor lets every
            // tap play.
            if (interceptor?.intercept() == true) return@setOnClickListener
            binding.ivThumbnail.visibility = View.GONE
            binding.ivPlay.visibility = View.GONE
            // The shared player now draws into this view's videoView.
            VideoPlayer.setCard(card, binding.videoView)
            // A listener is added on each tap. When the shared player is released, this view shows
            // its thumbnail again.
            VideoPlayer.addListener(object : VideoPlayer.PlayerListener {
                override fun onReleased() {
                    // Detached first so this view stops drawing a player that may now be used
                    // elsewhere.
                    binding.videoView.player = null
                    showThumbnail(card)
                }
            })
        }
    }

    private fun showThumbnail(card: Card) {
        binding.ivThumbnail.visibility = View.VISIBLE
        binding.ivPlay.visibility = View.VISIBLE
        // An empty thumbnail shows the default image without a load.
        if (card.thumbnail.isNotEmpty())
            Picasso.get().load(card.thumbnail).placeholder(R.drawable.default_image).into(binding.ivThumbnail)
        else binding.ivThumbnail.setImageResource(R.drawable.default_image)
    }
}
