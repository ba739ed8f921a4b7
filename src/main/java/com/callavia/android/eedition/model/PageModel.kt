package com.callavia.android.eedition.model

/**
 * A page of an edition as list_pages gives it: its id, its label ("A1", "3"), its thumbnail and
 * the sections it belongs to.
 */
class PageModel(
    val id: String = "",
    val page: String = "",
    val preview: String = "",
    val section: List<String>? = null
)
