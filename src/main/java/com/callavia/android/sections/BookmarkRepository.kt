package com.callavia.android.sections

import com.callavia.android.db.model.Bookmark

/**
 * This interface holds the requests for the user's saved lists.
 */
interface BookmarkRepository {
    /**
     * Every request carries the reader's auth token.
     */
    suspend fun saveBookmark(bookmark: Bookmark, authToken: String)
    suspend fun deleteBookmark(bookmark: Bookmark, authToken: String)
    suspend fun getBookmarkLists(authToken: String): List<String>
    suspend fun getBookmarkAssets(listId: String, authToken: String): List<Bookmark>
}
