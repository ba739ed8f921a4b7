package com.callavia.android.appsetup.model

/**
 * Settings of a tab: its title, type and URL.
 */
data class TabSettings(
    val title: String,
    val type: String,
    val url: String
)
