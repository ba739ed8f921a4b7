package com.callavia.android.search.model

/**
 * One page of search results; topic is set by the for-you requests to the topic they asked for.
 */
data class Search(
    val total: Int,
    val items: List<SearchItem>,
    val limit: Int
) {
    /**
     * As a body property, this is left out of equals, hashCode, toString and copy.
     */
    var topic: String = ""
}
