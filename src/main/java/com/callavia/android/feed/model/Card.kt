package com.callavia.android.feed.model

import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One asset of a block. Every field has a default, so a card can be built from a few named values.
 * keywords and flags are kept as the strings the feed sends.
 */
data class Card(
    val title: String = "",
    val uuid: String = "",
    val assetType: String = "",
    val type: String = "",
    val assetIcon: String = "",
    val source: String = "",
    val pubDate: String = "",
    val url: String = "",
    val keywords: String = "",
    val flags: String = "",
    val thumbnail: String = "",
    val thumbOrientation: String = "",
    val resourceUrl: String = "",
    val summary: String = "",
    val relatedContent: List<RelatedContent> = emptyList(),
    val candidates: List<RaceCandidate> = emptyList(),
    val provider: String = ""
) {
    // pubDate is an RFC 822 date such as "Tue, 10 Jun 2025 10:00:00 GMT"; an empty or unparseable
    // value gives Date(1000), one second after the epoch.
    val date: Date
        get() {
            return try {
                // Locale.US makes English day and month names parse whatever the device locale is.
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(pubDate)!!
            } catch (e: Exception) {
                Date(1000)
            }
        }

    /**
     * For example, "a, , b ," gives [a, b], and an empty string gives an empty list.
     */
    val keywordsList: List<String>
        get() = keywords.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Every card gets the same red; flags has no effect on it.
     */
    val flagColor: Int
        get() = Color.parseColor("#d61b1b")

    val imageUrl: String
        get() = thumbnail

    val isBanner: Boolean
        get() = assetType == "banner"

    /**
     * False when the card has no candidates.
     */
    fun hasIncumbentCandidate() = candidates.any { it.incumbent }
}
