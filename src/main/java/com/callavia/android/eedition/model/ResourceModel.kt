package com.callavia.android.eedition.model

/** The page image of a page detail and its size in pixels. */
class ResourceModel(
    val imageUrl: String = "",
    val height: Int = 0,
    val width: Int = 0
)
