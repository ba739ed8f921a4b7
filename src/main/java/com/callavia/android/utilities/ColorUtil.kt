package com.callavia.android.utilities

import android.graphics.Color

/**
 * True for "#RRGGBB" and "#AARRGGBB", the hex forms Color.parseColor reads.
 */
fun String.isValidHexColorCode(): Boolean = matches(Regex("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$"))

/**
 * Never throws: an empty or unreadable color gives Color.TRANSPARENT, which the configs treat as
 * unset.
 */
fun String.parseColor(): Int {
    return try {
        Color.parseColor(this)
    } catch (e: Exception) {
        Color.TRANSPARENT
    }
}
