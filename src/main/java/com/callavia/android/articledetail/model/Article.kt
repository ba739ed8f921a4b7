package com.callavia.android.articledetail.model

import android.text.Html
import android.text.Spanned
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.SearchItem
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parseArticleContent

/**
 * An editorial asset. content is kept as the raw JSON ("content" may be a string or an array of
 * strings and objects) and read through contentAsList, contentAsString and contentAsHtml. Every
 * field has a default, so Article() gives an empty article.
 */
data class Article(
    var id: String = "",
    val title: String = "",
    val byline: String = "",
    var type: String = "",
    val url: String = "",
    val canonicalUrl: String = "",
    val startTime: String = "",
    val content: JsonElement? = null,
    val flags: List<String> = emptyList(),
    val summary: String = "",
    val source: String = "",
    val resourceUrl: String = "",
    var hideHeadlines: Boolean = false,
    val isFavorite: Boolean = false,
    val updateTime: String = "",
    val previewImage: String = "",
    val videoType: String = "",
    val keywords: List<String> = emptyList(),
    val sectionTags: List<String> = emptyList(),
    val children: List<Child> = emptyList(),
    val authors: List<Author> = emptyList(),
    val access: String = "",
    val collectionMode: String = "",
    val presentation: String? = null
) {
    /**
     * Fields declared in the body are left out of equals, hashCode, copy and toString.
     */
    var hideDetails: Boolean = false

    var dynamicContentModel: DynamicContentModel? = null

    // A collection whose children are all images.
    val isImageCollection: Boolean
        get() = type == "collection" && children.isNotEmpty() && children.all { it.assetType == "image" }

    val isBannerAd: Boolean
        get() = type == "banner"

    // Only the object entries of a content array are items; a string content has none.
    val contentAsList: List<Content>
        get() = (content as? JsonArray)?.filterIsInstance<JsonObject>()?.map { parseArticleContent(it) } ?: emptyList()

    // Array parts are joined with no separator, the same way parseArticleContent joins its own
    // "content".
    val contentAsString: String
        get() = when (content) {
            is JsonPrimitive -> content.asString
            is JsonArray -> content.joinToString("") {
                // Array entries must be strings or objects; asJsonObject throws on anything else.
                if (it is JsonPrimitive) it.asString else it.asJsonObject.getString("content")
            }
            else -> ""
        }

    /**
     * Compact mode separates block elements with a single line break.
     */
    val contentAsHtml: Spanned
        get() = Html.fromHtml(contentAsString, Html.FROM_HTML_MODE_COMPACT)

    /**
     * Keywords are joined with bare commas, for example "a,b"; an empty list gives "".
     */
    val keywordsString: String
        get() = keywords.joinToString(",")

    data class Child(
        val id: String,
        val assetType: String
    )

    data class DynamicContentModel(
        val selectedFullItem: Int = 0,
        val shortContentModels: List<SearchItem>? = null,
        val fullContentModels: List<Article>? = null
    )
}
