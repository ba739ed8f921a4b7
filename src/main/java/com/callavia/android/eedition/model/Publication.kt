package com.callavia.android.eedition.model

/**
 * A data class, so a reloaded publication equals the one selected before the reload.
 */
data class Publication(
    val id: String,
    val name: String,
    val preview: String,
    val editionDate: String
)
