package com.callavia.android.eedition.model

/**
 * A tappable part of a page: a story (its uuid is the article id) or a "cutout"/"image" asset,
 * drawn over the page by its regions.
 */
class Segment(
    val uuid: String = "",
    val type: String? = null,
    val regions: List<Region> = emptyList()
)
