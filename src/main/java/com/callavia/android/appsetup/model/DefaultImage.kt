package com.callavia.android.appsetup.model

/**
 * Default image urls by screen size.
 */
data class DefaultImage(
    val lg: String,
    val md: String,
    val sm: String
)
