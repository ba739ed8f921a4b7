package com.callavia.android.appsetup.model

/**
 * A badge shown on cards whose keywords match one of the comma-separated cbKeyword values.
 */
data class CardBadge(
    val id: String,
    val cbImage: String,
    val cbTitle: String,
    val cbActive: Boolean,
    val cbKeyword: String,
    val cbDescription: String,
    val cbImageUrl: String
)
