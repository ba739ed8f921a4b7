package com.callavia.android.search.model

import android.content.Context
import com.callavia.android.appsetup.config.CustomizationConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class SearchItem(
    val id: String,
    val title: String,
    val type: String,
    val startTime: String,
    val url: String,
    val summary: String,
    val updateTime: String,
    val previewUrl: String
) {
    // startTime is ISO 8601 with an offset, e.g. "2025-06-10T10:00:00-05:00"; an empty or
    // unparseable value gives Date(1000), one second after the epoch.
    val date: Date
        get() {
            return try {
                // XXX accepts an offset such as "-05:00" or "Z"; a new formatter is built on every
                // read of date.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(startTime)!!
            } catch (e: Exception) {
                Date(1000)
            }
        }

    /**
     * The comparison is exact and case-sensitive.
     */
    val isVideo: Boolean
        get() = type == "video"

    fun getTimeStamp(context: Context): String = CustomizationConfig.formatBlockDate(context, date)
}
