package com.callavia.android.eedition.model

/** A rectangle of a segment, in the page layout's pixels. */
class Region(
    val left: Int? = 0,
    val top: Int? = 0,
    val width: Int? = 0,
    val height: Int? = 0
)
