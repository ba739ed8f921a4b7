package com.callavia.android.appsetup.model

/**
 * One window of the live schedule; begin and end are "yyyy-MM-dd HH:mm" in UTC.
 */
data class LiveSchedule(
    val end: String,
    val title: String,
    val begin: String,
    val key: String,
    val url: String
)
