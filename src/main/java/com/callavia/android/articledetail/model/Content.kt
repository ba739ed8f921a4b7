/*
 * Immutable record whose fields all default to empty strings or lists, so callers can name any
 * subset and absent values read as empty, never null.
 */
package com.callavia.android.articledetail.model

/**
 * As a data class, equality and hashing compare all fifteen fields.
 */
data class Content(
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val format: String = "",
    val firstAssetUrl: String = "",
    val items: List<String> = listOf(),
    val children: List<String> = listOf(),
    val assetType: String = "",
    val assetId: String = "",
    val presentation: String = "",
    val resourceUrl: String = "",
    val propertiesType: String = "",
    val html: String = "",
    val subtype: String = "",
    val remoteVideoId: String = ""
)
