package com.callavia.android.feed.model

/**
 * A continue-watching marker: how far (seconds of duration) the user got in a video.
 */
data class Marker(
    val resourceUrl: String,
    val assetUpdateTime: String,
    val assetId: String,
    val videoProvider: String,
    val duration: Int,
    val seconds: Int,
    val assetTitle: String,
    val assetSummary: String,
    val previewUrl: String
)
