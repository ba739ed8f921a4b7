/*
 * Gives app code one place to reach the local Room database for bookmarks and read history. init()
 * must run first, since both lateinit fields throw until it sets them. Bookmark changes are
 * written to the local database right away. When a change is a user action and the user is logged
 * in, it is then also sent to the server on an IO coroutine, and a successful save is marked
 * synced. The toggleBookmark overloads turn article, history, search and card models into a
 * Bookmark and flip its saved state. Read history is cut back to HISTORY_LIMIT rows after each new
 * entry.
 */
package com.callavia.android.db

import android.content.Context
import android.os.Bundle
import androidx.room.Room
import com.android.volley.toolbox.Volley
import com.callavia.android.articledetail.model.Article
import com.callavia.android.db.dao.ArticleHistoryDao
import com.callavia.android.db.dao.BookmarkDao
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark
import com.callavia.android.feed.model.Card
import com.callavia.android.search.model.SearchItem
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.sections.BookmarkRepositoryImpl
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DbUtil {
    /**
     * The largest number of read-history rows kept; deleteExtraHistory() enforces it.
     */
    private const val HISTORY_LIMIT = 30

    private lateinit var appDatabase: AppDatabase
    private lateinit var bookmarkRepository: BookmarkRepository
    fun init(context: Context) {
        bookmarkRepository = BookmarkRepositoryImpl(Volley.newRequestQueue(context))
        // allowMainThreadQueries lets every DAO call in this object run on the caller's thread.
        // Only the 6→7 and 7→8 migrations exist. Any other version change rebuilds the database
        // and drops stored bookmarks and history.
        appDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "database-main")
                .allowMainThreadQueries()
                .addMigrations(AppDatabase.MIGRATION_6_7)
                .addMigrations(AppDatabase.MIGRATION_7_8)
                .fallbackToDestructiveMigration()
                .build()
    }

    @Throws(IOException::class)
    fun closeDb() {
        appDatabase.close()
    }

    /**
     * The !! throws a NullPointerException if the database returns a null DAO.
     */
    private fun bookmarkDao(): BookmarkDao = appDatabase.bookmarkDao()!!
    private fun articleHistoryDao(): ArticleHistoryDao = appDatabase.articleHistoryDao()!!

    /* Bookmark helpers */
    fun isBookmarked(id: String): Boolean {
        // An empty id returns false without querying the database.
        if (id.isEmpty())
            return false
        return bookmarkDao().isBookmarked(id)
    }

    fun getBookmarks() : List<Bookmark> {
        return bookmarkDao().getAll()
    }

    fun getUnsyncedBookmarks() : List<Bookmark> {
        return bookmarkDao().getUnsynced()
    }

    /**
     * The local insert finishes before this returns. The server call only starts for user actions
     * by a logged-in user. Passing userAction = false stores the bookmark locally with no server
     * call.
     */
    fun saveBookmark(bookmark: Bookmark, userAction: Boolean) {
        bookmarkDao().insert(bookmark)
        if (userAction && UserProfile.isLoggedIn()) {
            // A new scope is created for each call, and launch returns at once, so the caller
            // never waits for the network.
            CoroutineScope(Dispatchers.IO).launch {
                saveBookmarkRemote(bookmark)
            }
        }
    }

    fun deleteBookmark(bookmark: Bookmark, userAction: Boolean) {
        bookmarkDao().delete(bookmark.id)
        if (userAction && UserProfile.isLoggedIn()) {
            CoroutineScope(Dispatchers.IO).launch {
                deleteBookmarkRemote(bookmark)
            }
        }
    }

    /**
     * The user's saved list on the server; a bookmark the server took is marked synced, one that
     * failed stays unsynced for the next sync at start.
     */
    private suspend fun saveBookmarkRemote(bookmark: Bookmark) {
        try {
            // The auth token is read when the coroutine runs, not when the bookmark was saved.
            bookmarkRepository.saveBookmark(bookmark, UserProfile.getAuthToken())
            // This line is only reached if the remote save did not throw.
            setBookmarkSynced(bookmark)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun deleteBookmarkRemote(bookmark: Bookmark) {
        try {
            // A failed remote delete is only printed. The local row is already gone, and nothing
            // here records the delete for a later retry.
            bookmarkRepository.deleteBookmark(bookmark, UserProfile.getAuthToken())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateBookmark(bookmark: Bookmark) {
        bookmarkDao().update(bookmark)
    }

    fun setBookmarkSynced(bookmark: Bookmark) {
        // The passed object itself is changed and then written back to the database.
        bookmark.synced = true
        updateBookmark(bookmark)
    }

    fun toggleBookmark(bookmark: Bookmark) {
        val params = Bundle()
        params.putString("asset_id", bookmark.id)
        params.putString("asset_name", bookmark.title)

        // Which branch runs depends on the local database, not on the bookmark's fields. A
        // bookmark with an empty id is never seen as bookmarked, so toggling it always saves it.
        if (isBookmarked(bookmark.id)) {
            deleteBookmark(bookmark, true)
            AnalyticsCollector.sendFirebaseEvent("asset_list_remove", params)
        } else {
            saveBookmark(bookmark, true)
            AnalyticsCollector.sendFirebaseEvent("asset_list_save", params)
        }
    }

    fun toggleBookmark(article: Article) {
        toggleBookmark(Bookmark(
            id = article.id,
            title = article.title,
            date = article.startTime,
            previewUrl = article.previewImage,
            contentType = article.type,
            mediaUrl = article.resourceUrl
        ))
    }

    /**
     * History rows hold no media URL, so mediaUrl is null here, as it is for search items.
     */
    fun toggleBookmark(article: ArticleHistory) {
        toggleBookmark(Bookmark(
            id = article.id,
            title = article.title,
            date = article.publishedDate,
            previewUrl = article.thumbnail,
            contentType = article.assetType,
            mediaUrl = null
        ))
    }

    fun toggleBookmark(item: SearchItem) {
        toggleBookmark(Bookmark(
            id = item.id,
            title = item.title,
            date = item.startTime,
            previewUrl = item.previewUrl,
            contentType = item.type,
            mediaUrl = null
        ))
    }

    /**
     * A card's uuid becomes the bookmark id.
     */
    fun toggleBookmark(card: Card) {
        toggleBookmark(Bookmark(
            id = card.uuid,
            title = card.title,
            date = card.pubDate,
            previewUrl = card.thumbnail,
            contentType = card.assetType,
            mediaUrl = card.resourceUrl
        ))
    }

    /* Read history helpers */
    private fun deleteArticleHistory(id: String) {
        articleHistoryDao().delete(id)
    }

    fun getArticleHistory() : List<ArticleHistory> {
        return articleHistoryDao().getAll()
    }

    /**
     * Only the first of the article's flags is stored, and an empty flag list is stored as "".
     */
    fun saveArticleHistory(article: Article) {
        val record = ArticleHistory(
            id = article.id,
            source = article.source,
            title = article.title,
            assetType = article.type,
            url = article.url,
            thumbnail = article.previewImage,
            viewedDate = System.currentTimeMillis(),
            publishedDate = article.updateTime,
            flags = if (article.flags.isEmpty()) "" else article.flags[0]
        )

        // We try to maintain only latest 30 entries
        if (articleHistoryDao().isSaved(article.id)) {
            // An update keeps the row count the same, so no trimming is needed. The row's
            // viewedDate is refreshed with the current time.
            articleHistoryDao().update(record)
        } else {
            articleHistoryDao().insert(record)
            // Trimming runs only after an insert, the only step that can push the row count past
            // the limit.
            deleteExtraHistory()
        }
    }

    fun clearArticleHistory() {
        articleHistoryDao().deleteAll()
    }

    private fun deleteExtraHistory() {
        // The first HISTORY_LIMIT rows are kept in the order getAll() returns them, and the rest
        // are deleted one by one. For example, 31 rows lead to deleting the row at index 30.
        val items = articleHistoryDao().getAll()
        if (items.size > HISTORY_LIMIT) {
            for (i in HISTORY_LIMIT until items.size) {
                deleteArticleHistory(items[i].id)
            }
        }
    }
}
