/*
 * Room entity for one reading-history entry keyed by article id; ArticleHistoryDao lists entries
 * with the largest viewedDate first.
 */
package com.callavia.android.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ArticleHistory(
    @PrimaryKey val id: String,
    val source: String?,
    val title: String?,
    val assetType: String?,
    val url: String?,
    val thumbnail: String?,
    val viewedDate: Long,
    val publishedDate: String?,
    val flags: String?
)
