package com.callavia.android.search

import com.callavia.android.search.model.Author
import com.callavia.android.search.model.Search

/**
 * This interface holds the search, for-you and author requests.
 */
interface SearchRepository {
    /**
     * title is the topic asked for; offset and limit page through its items.
     */
    suspend fun getForYouItem(title: String, offset: Int, limit: Int): Search
    suspend fun getAuthorItems(id: String): Search
    suspend fun searchItems(params: Map<String, String>): Search
    suspend fun getAuthor(id: String): Author
}
