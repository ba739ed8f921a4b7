package com.callavia.android.articledetail.model

/**
 * Mutable holder whose fields default to empty strings. forwardContent stays null until filled, so
 * null means not yet loaded, not no children.
 */
class ArticleContents(
    var title: String = "",
    var content: String = "",
    var byline: String = "",
    var assetId: String = "",
    var resourceUrl: String = "",
    var assetType: String = "",
    var children: List<String> = mutableListOf(),
    var forwardContent: List<ArticleContents>? = null
)
