package com.callavia.android.utilities

import com.callavia.android.articledetail.model.Article
import com.callavia.android.eedition.model.PageModel
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.network.getString
import com.callavia.bloxsdk.AccessControl
import com.google.gson.JsonParser

/*
 * The app's content as the access rules see it: an asset's id, type, flags, sections and keywords.
 */

fun verifyArticle(article: Article): AccessControl.Result =
    AccessControl.verify(article.id, article.type, article.flags, article.sectionTags, article.keywords)

fun Card.verifyCard(): AccessControl.Result =
    AccessControl.verify(uuid, assetType, flags.split(",").map { it.trim() }.filter { it.isNotEmpty() }, emptyList(), keywordsList)

/**
 * An edition, counted once per edition date whichever page is open; its pages' sections are the
 * sections. A meter notice is given on opening ([isOpen]), not again on each page turn.
 */
fun verifyEdition(editionDate: String, page: PageModel, isOpen: Boolean): AccessControl.Result =
    AccessControl.verify(editionDate, "edition", emptyList(), page.section ?: emptyList(), emptyList()).let {
        if (isOpen || it.message == null) it else AccessControl.Result(it.access, null, it.ruleJson)
    }

/** A "nag" rule closes with an upgrade offer instead of the paywall. */
fun isNagPaywall(result: AccessControl.Result): Boolean = try {
    JsonParser.parseString(result.ruleJson).asJsonObject.getString("action") == "nag"
} catch (e: Exception) {
    false
}
