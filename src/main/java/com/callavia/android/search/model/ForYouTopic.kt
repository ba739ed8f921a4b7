package com.callavia.android.search.model

/**
 * A For You topic of the profile; a top-level topic is its own parent.
 */
data class ForYouTopic(
    val systemName: String,
    val label: String,
    val isTopLevel: Boolean,
    val parent: String
)
