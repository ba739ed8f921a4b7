/*
 * One entry of a card's relatedContent list: title, link and id.
 */
package com.callavia.android.feed.model

data class RelatedContent(
    val title: String,
    val url: String,
    val uuid: String
)
