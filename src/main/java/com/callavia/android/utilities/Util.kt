package com.callavia.android.utilities

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.Window
import android.widget.ImageView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.annotation.DrawableRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.squareup.picasso.Picasso
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.billingclient.api.ProductDetails
import com.callavia.android.base.BaseActivity
import dagger.hilt.android.internal.managers.FragmentComponentManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** The BaseActivity a view is shown in, looked up through any context wrappers. */
fun View.activity(): BaseActivity = FragmentComponentManager.findActivity(context) as BaseActivity

/**
 * Observes this for [owner] with [observer] after removing [previous] (what a view holder added on its last bind),
 * so a holder bound again keeps one observer; returns [observer] for the holder to keep.
 */
fun <T> LiveData<T>.observeInPlaceOf(previous: Observer<T>?, owner: LifecycleOwner, observer: Observer<T>): Observer<T> {
    previous?.let(::removeObserver)
    observe(owner, observer)
    return observer
}

/** Loads url (the config's default image when url is empty) into the view, showing placeholder meanwhile. */
fun ImageView.loadImageFromUrl(url: String, @DrawableRes placeholder: Int = R.drawable.default_image) {
    val image = url.ifEmpty { AppConfig.getDefaultImageUrl(context).orEmpty() }
    if (image.isEmpty()) {
        // A load still running for what this view showed before is cancelled, so its picture doesn't land here.
        Picasso.get().cancelRequest(this)
        setImageResource(placeholder)
    } else Picasso.get().load(image).placeholder(placeholder).into(this)
}

/** Hides the status and navigation bars; a swipe shows them for a moment. */
fun setFullscreen(window: Window) = WindowCompat.getInsetsController(window, window.decorView).run {
    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    hide(WindowInsetsCompat.Type.systemBars())
}

fun exitFullscreen(window: Window) =
    WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())

fun Float.dpToPx(context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics).toInt()

fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

fun View.setGone() {
    visibility = View.GONE
}

fun View.setVisible() {
    visibility = View.VISIBLE
}

/** The same colour with its alpha multiplied by factor (0.1f gives a light tint). */
fun Int.adjustColorAlpha(factor: Float): Int =
    Color.argb(Math.round(Color.alpha(this) * factor), Color.red(this), Color.green(this), Color.blue(this))

/** "1:05" for 65 000 ms, "1:01:05" past an hour. */
fun formatMillis(millis: Long): String {
    val h = TimeUnit.MILLISECONDS.toHours(millis)
    val m = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
    val s = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}

fun convertMillisToSec(millis: Long): Long = TimeUnit.MILLISECONDS.toSeconds(millis)

/** Now in UTC, ISO 8601, e.g. "2026-12-12T13:10:00Z". */
fun getUTCTimestamp(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

fun Activity.getWindowHeight(): Int = window.decorView.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels

fun hideKeyboard(activity: Activity) {
    val view = activity.currentFocus ?: View(activity)
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/** True when the text holds an HTML tag. */
fun String.isHtml(): Boolean = Regex("<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*>").containsMatchIn(this)

fun String.removeNewLineFromString(): String = replace(Regex("[\\r\\n]+"), " ").trim()

/** Wraps embedded HTML so it (and its iframes, images and videos) fills the web view's width. */
fun String.applyHtmlFullWidthAndHeight(): String =
    "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>body{margin:0;padding:0}iframe,img,video{width:100%!important;max-width:100%}</style>" +
            "</head><body>$this</body></html>"

/** The billing period of a phase as a word, e.g. "month" for P1M. */
fun ProductDetails.PricingPhase.getSubscriptionLength(): String = when (billingPeriod) {
    "P1W" -> "week"
    "P1M" -> "month"
    "P3M" -> "3 months"
    "P6M" -> "6 months"
    "P1Y" -> "year"
    else -> billingPeriod
}

/** How a phase is billed, e.g. "Billed monthly"; empty with no phase. */
fun ProductDetails.PricingPhase?.getSubscriptionDescription(): String = when (this?.billingPeriod) {
    null -> ""
    "P1W" -> "Billed weekly"
    "P1M" -> "Billed monthly"
    "P3M" -> "Billed quarterly"
    "P6M" -> "Billed semiannually"
    "P1Y" -> "Billed yearly"
    else -> "Billed every ${getSubscriptionLength()}"
}

/** Spins the loading icon in the image until clearAnimation is called. */
fun ImageView.setProgressAnimation() {
    setImageResource(R.drawable.ic_circle_loading_icon)
    startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_clockwise))
}

/** Shows the drawable, sized widthPx by heightPx, in place of the first `text` in the view's text. */
fun addImage(textView: TextView, text: String, @DrawableRes drawable: Int, widthPx: Int, heightPx: Int) {
    val start = textView.text.indexOf(text)
    val image = ContextCompat.getDrawable(textView.context, drawable)
    if (start < 0 || image == null) return
    image.setBounds(0, 0, widthPx, heightPx)
    textView.text = SpannableString(textView.text).apply {
        setSpan(ImageSpan(image), start, start + text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
