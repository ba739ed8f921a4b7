/*
 * Shows one child article inside an article detail screen as web content, a video, audio controls
 * or an image, depending on the article's type. setData asks the view model to load the child,
 * then on the UI thread invokes the optional listener and passes the article to the setter for
 * that type. It also keeps one text-size observer that reapplies font sizes read from Prefs. The
 * audio path hands a Card to the shared AudioPlayer, fills the seek bar and time labels from its
 * progress callbacks, and rebuilds the idle controls on completion. For other types, whether a
 * listener was given decides between a tappable image that opens the asset and an image with a
 * caption toggle.
 */
package com.callavia.android.articledetail.elements

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.base.WebkitBottomDialog
import com.callavia.android.databinding.ArticleChildViewBinding
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Card
import com.callavia.android.mediaplayer.AudioPlayer
import com.callavia.android.mediaplayer.VideoPlayerView
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.applyHtmlFullWidthAndHeight
import com.callavia.android.utilities.observeInPlaceOf
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.setGone
import com.callavia.android.utilities.setVisible
import java.util.Locale

class ArticleChildView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Inflating and binding at construction means every child view exists before setData or any
     * setter runs.
     */
    val binding = ArticleChildViewBinding.bind(inflate(context, R.layout.article_child_view, this))
    /**
     * Holds the last observer registered on viewModel.textSize, so the next setData call can swap
     * it out; null until the first call.
     */
    private var textSizeObserver: Observer<Int>? = null

    fun setData(
            viewModel: ArticleDetailViewModel,
            childId: String,
            listener: ((Article) -> Unit)? = null
    ) {
        // The load result is applied inside runOnUiThread, so the views are updated on the main
        // thread whichever thread runs the callback.
        viewModel.loadChildArticle(childId, false) { article ->
            binding.root.activity().runOnUiThread {
                // The listener receives the article before the views are filled, whatever the
                // type.
                listener?.invoke(article)

                // Any type other than html, video or audio falls to the image branch; for example,
                // type "image" goes to setImage when a listener was passed and to setSingleImage
                // when it was null.
                when (article.type) {
                    "html" -> setHtml(article)
                    "video" -> setVideo(article)
                    "audio" -> setAudio(article)
                    else -> if (listener != null) {
                        setImage(article)
                    } else {
                        setSingleImage(article)
                    }
                }

            }
        }
        // The observer follows the lifecycle of the activity holding this view. Each
        // call to setData replaces this view's observer.
        textSizeObserver = viewModel.textSize.observeInPlaceOf(textSizeObserver, binding.root.activity()) {
            // The emitted value is ignored; updateTextSize reads both sizes from Prefs again.
            updateTextSize()
        }
    }

    /**
     * The thumbnail is hidden and the placeholder becomes clickable, opening the article url in a
     * WebkitBottomDialog, while the WebView shows the article content.
     */
    private fun setHtml(article: Article) {
        binding.ivThumb.setGone()
        binding.vPlaceholder.setVisible()
        binding.vPlaceholder.isClickable = true
        binding.vPlaceholder.setOnClickListener {
            WebkitBottomDialog.create(article.url, it.activity().supportFragmentManager)
        }

        binding.webView.apply {
            setVisible()
            // JavaScript and DOM storage are enabled so scripts in the content can run, and
            // overview mode with a wide viewport fits the page to the view width.
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            // The HTML comes from a string that is first passed through
            // applyHtmlFullWidthAndHeight, and relative links in it resolve against the fixed base
            // URL.
            loadDataWithBaseURL(
                    "https://newsroom.example/",
                    article.contentAsString.applyHtmlFullWidthAndHeight(),
                    "text/html",
                    "UTF-8",
                    ""
            )
        }
    }

    private fun setVideo(article: Article) {
        // YouTube videos are not played inline: only the preview image shows, and a tap anywhere
        // on the view opens the url in a bottom dialog; other video types go to the inline player.
        if (article.videoType == "youtube") {
            binding.ivThumb.setVisible()
            binding.videoView.setGone()
            // With an empty previewImage Picasso is not called; otherwise default_image shows
            // until the image loads.
            if (article.previewImage.isNotEmpty())
                Picasso.get()
                    .load(article.previewImage)
                    .placeholder(R.drawable.default_image)
                    .into(binding.ivThumb)
            binding.ivPlay.setGone()
            binding.root.setOnClickListener {
                WebkitBottomDialog.create(article.url, it.activity().supportFragmentManager)
            }
        } else {
            binding.ivThumb.setGone()
            binding.ivPlay.setGone()
            binding.videoView.setVisible()
            // The player gets a Card built from the article's fields, with summary taken from the
            // content string and thumbnail from the preview image.
            binding.videoView.setData(Card(
                title = article.title,
                uuid = article.id,
                resourceUrl = article.resourceUrl,
                summary = article.contentAsString,
                pubDate = article.startTime,
                thumbnail = article.previewImage,
                keywords = article.keywordsString,
            ), null)
        }
    }

    private fun setImage(article: Article) {
        binding.ivThumb.setVisible()
        if (article.previewImage.isNotEmpty())
            Picasso.get()
                .load(article.previewImage)
                .placeholder(R.drawable.default_image)
                .into(binding.ivThumb)

        // A tap anywhere on the view opens the asset by id and type in "embedded" mode.
        binding.root.setOnClickListener {
            openAsset(
                    it.context,
                    article.id,
                    article.type,
                    "embedded"
            )
        }
    }

    /**
     * The ivInfo and ivThumb click handlers form a toggle: ivInfo darkens the placeholder and
     * shows content and byline, and a tap on the image clears the background and hides them again.
     */
    private fun setSingleImage(article: Article) {
        binding.ivThumb.setVisible()
        if (article.previewImage.isNotEmpty())
            Picasso.get()
                .load(article.previewImage)
                .placeholder(R.drawable.default_image)
                .into(binding.ivThumb)

        binding.tvContent.text = article.contentAsHtml
        binding.tvChildByline.text = article.byline

        binding.ivInfo.setVisible()

        binding.ivInfo.setOnClickListener {
            binding.vPlaceholder.setBackgroundColor(
                    ContextCompat.getColor(it.context, R.color.black_transparent_35)
            )
            binding.ivInfo.setGone()

            binding.tvContent.setVisible()
            binding.tvChildByline.setVisible()
        }

        binding.ivThumb.setOnClickListener {
            binding.vPlaceholder.setBackgroundColor(
                    Color.TRANSPARENT
            )
            binding.ivInfo.setVisible()

            binding.tvContent.setGone()
            binding.tvChildByline.setGone()
        }
    }

    /**
     * Puts the audio controls into their idle state: play icon, 00:00 position, empty length and
     * zero progress, with the icon and background tints swapped relative to the panel colors.
     * onCompleted calls it again, which also sets up a fresh play click listener.
     */
    internal fun setAudio(article: Article) {
        binding.ivThumb.setGone()

        binding.clAudio.setVisible()
        binding.clAudio.setBackgroundColor(CustomizationConfig.articleEmbeddedBgColor)
        binding.tvAudioTitle.text = article.title
        // Stops a loading spin left over from an earlier play before the play icon is restored.
        binding.ivAudioPlay.clearAnimation()
        binding.ivAudioPlay.setImageResource(R.drawable.ic_play)
        binding.ivAudioPlay.imageTintList =
            ColorStateList.valueOf(CustomizationConfig.articleEmbeddedBgColor)
        binding.ivAudioPlay.backgroundTintList =
            ColorStateList.valueOf(CustomizationConfig.articleEmbeddedTextColor)
        binding.tvPosition.text = "00:00"
        binding.tvLength.text = ""

        binding.tvAudioTitle.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
        binding.tvPosition.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
        binding.tvLength.setTextColor(CustomizationConfig.articleEmbeddedTextColor)

        binding.seekBar.progress = 0
        binding.seekBar.progressTintList =
            ColorStateList.valueOf(CustomizationConfig.articleEmbeddedTextColor)
        binding.seekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            }
        )

        binding.ivAudioPlay.setOnClickListener {
            // The click listener removes itself first, so taps while audio loads do not start it
            // again; only a later setAudio call adds a new one.
            binding.ivAudioPlay.setOnClickListener(null)
            // Any audio already in the player is released before the new card is set.
            AudioPlayer.releasePlayer()

            setProgress(binding.ivAudioPlay)

            val card = Card(
                title = article.title,
                uuid = article.id,
                resourceUrl = article.resourceUrl,
                summary = article.contentAsString,
                pubDate = article.startTime,
            )
            AudioPlayer.setAudioCard(card, binding.root.context)

            // A new listener is added on each play tap.
            AudioPlayer.addListener(object : AudioPlayer.PlayerListener {
                override fun onProgressChanged(position: Int, duration: Int) {
                    // max and progress share the player's millisecond units; for example, position
                    // 75000 of 180000 shows "01:15" and "03:00".
                    binding.seekBar.max = duration
                    binding.seekBar.progress = position
                    binding.tvPosition.text = formatMillis(position)
                    binding.tvLength.text = formatMillis(duration)
                }

                // Restores the initial audio controls once playback ends
                override fun onCompleted() {
                    setAudio(article)
                }
            })
        }
    }

    /**
     * Replaces the play icon with a loading icon and starts the rotate_clockwise animation on it.
     */
    private fun setProgress(imageView: AppCompatImageView) {
        val anim = AnimationUtils.loadAnimation(imageView.context, R.anim.rotate_clockwise)
        anim.repeatMode = Animation.INFINITE
        imageView.setImageResource(R.drawable.ic_circle_loading_icon)
        imageView.startAnimation(anim)
    }

    /**
     * Content uses base value 14 and byline 10, each passed to Prefs.getFontValue, in the unit
     * given by Prefs.getTypedValue.
     */
    fun updateTextSize() {
        binding.tvContent.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(14))
        binding.tvChildByline.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(10))
    }

    /**
     * Zero or negative input gives "00:00"; otherwise integer division truncates, so 125999 ms is
     * 125 s and shows "02:05". Minutes never roll into hours, so 3725000 ms shows "62:05".
     */
    internal fun formatMillis(millis: Int): String {
        return if (millis <= 0)
            "00:00"
        else {
            val seconds = millis / 1000
            val minutes = seconds / 60
            val modSeconds = seconds % 60
            String.format(Locale.getDefault(), "%02d:%02d", minutes, modSeconds)
        }
    }
}
