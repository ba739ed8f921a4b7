/*
 * Holds the settings for one live-stream alert banner. Its colors and stream URL are resolved once
 * at construction. Visibility is decided from a UTC schedule. The player and banner checks split
 * on whether url ends in .m3u8 or .mp4, and both rely on isActive for timing.
 */
package com.callavia.android.appsetup.model

import android.graphics.Color
import com.callavia.android.utilities.isValidHexColorCode
import com.callavia.android.utilities.parseColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class AlertBanner(
    val feed: String = "",
    val url: String = "",
    val audioUrl: String = "",
    private val background: String = "",
    private val color: String = "",
    val text: String = "",
    val labelText: String = "",
    private val labelColor: String = "",
    private val labelBackground: String = "",
    val inactiveText: String = "",
    private val inactiveColor: String = "",
    private val inactiveBackground: String = "",
    val videoPlayer: String = "",
    val scheduleList: MutableList<LiveSchedule> = ArrayList()) {

    val isAudio: Boolean
    val textColor: Int
    val backgroundColor: Int
    val labelTextColor: Int
    val labelBackgroundColor: Int
    val liveStreamUrl : String

    init {
        // Audio mode applies only when there is no url, e.g. url "" with an audioUrl set gives
        // true.
        isAudio = url.isEmpty() && audioUrl.isNotEmpty()
        // Empty or invalid hex strings fall back to fixed defaults, so every color field is always
        // set.
        textColor = if (color.isValidHexColorCode()) color.parseColor() else Color.parseColor("#ffffff")
        backgroundColor = if (background.isValidHexColorCode()) background.parseColor() else Color.parseColor("#000000")
        labelTextColor = if (labelColor.isValidHexColorCode()) labelColor.parseColor() else Color.parseColor("#ffffff")
        labelBackgroundColor = if (labelBackground.isValidHexColorCode()) labelBackground.parseColor() else Color.parseColor("#d61b1b")
        // Prefers url over audioUrl and is empty when both are empty.
        liveStreamUrl = if (url.isNotEmpty()) url else audioUrl
    }

    fun isActive(): Boolean {
        // An empty feed skips the schedule, so the banner always counts as active.
        if (feed.isEmpty()) return true
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        scheduleList.forEach {
            try {
                // Schedule times are given in UTC
                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                val inDate = simpleDateFormat.parse(it.begin)
                val outDate = simpleDateFormat.parse(it.end)
                val today = Date()
                // Both bounds are exclusive, so a time exactly at begin or end does not count. One
                // matching entry is enough.
                if (today.after(inDate) && today.before(outDate)) {
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    fun showLivePlayer(): Boolean {
        return if (url.endsWith(".m3u8") || url.endsWith(".mp4")) isActive() else false
    }

    fun showLiveBanner(): Boolean {
        // Returns false when url ends in .m3u8 or .mp4, so this and showLivePlayer are never both
        // true.
        return if (url.isEmpty() && audioUrl.isEmpty()) false
        else
            if (url.endsWith(".m3u8") || url.endsWith(".mp4")) false
            else isActive()
    }
}
