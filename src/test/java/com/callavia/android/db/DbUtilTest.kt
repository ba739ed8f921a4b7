/*
 * Robolectric tests of DbUtil against the database the app opens: the reading history, which keeps
 * only the newest thirty articles and updates an article read again in place, and the bookmarks,
 * which a Card toggles on and off, which store a formatted publish date and which stay unsynced
 * until marked.
 */
package com.callavia.android.db

import com.callavia.android.articledetail.model.Article
import com.callavia.android.feed.model.Card
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bookmarks and the reading history, in the database the app opens at start. */
@RunWith(RobolectricTestRunner::class)
class DbUtilTest {

    @Test
    fun historyKeepsTheThirtyNewestAndUpdatesAnArticleReadAgain() {
        for (i in 1..32) {
            DbUtil.saveArticleHistory(Article(id = "a$i", title = "Story $i", flags = listOf("breaking")))
            // Saves at least 2 ms apart so the newest-first order asserted below has no ties.
            Thread.sleep(2)
        }
        DbUtil.saveArticleHistory(Article(id = "a5", title = "Story 5 again"))

        val history = DbUtil.getArticleHistory()
        // There are 32 distinct ids and a5 is re-saved as the newest, so the cap of 30 drops only
        // a1 and a2; had the re-save added a row, the 33 rows would also drop a3.
        assertEquals(30, history.size)
        assertEquals("Story 5 again", history[0].title)
        // Flags are stored as one string: an empty flag list gives "" and overwrites a5's old
        // "breaking", while a32 keeps its single flag.
        assertEquals("", history[0].flags)
        assertEquals("breaking", history[1].flags)
        assertFalse(history.any { it.id == "a1" || it.id == "a2" })
        assertTrue(history.any { it.id == "a3" })

        DbUtil.clearArticleHistory()
        assertTrue(DbUtil.getArticleHistory().isEmpty())
    }

    @Test
    fun toggleSavesThenRemovesAndStoresUnsyncedUntilMarked() {
        val card = Card(uuid = "c1", title = "Saved story", assetType = "video", pubDate = "Sat, 12 Dec 2026 17:05:00 GMT")
        DbUtil.toggleBookmark(card)
        assertTrue(DbUtil.isBookmarked("c1"))
        assertFalse(DbUtil.isBookmarked(""))
        val saved = DbUtil.getBookmarks().single()
        // The "video" asset type files the bookmark under "videos", and the RFC 1123 pubDate is
        // stored as "Dec 12 2026".
        assertEquals("videos", saved.getList())
        assertEquals("Dec 12 2026", saved.timeStamp)
        assertEquals(listOf("c1"), DbUtil.getUnsyncedBookmarks().map { it.id })

        DbUtil.setBookmarkSynced(saved)
        assertTrue(DbUtil.getUnsyncedBookmarks().isEmpty())

        DbUtil.toggleBookmark(card)
        assertFalse(DbUtil.isBookmarked("c1"))
    }

    @Test
    fun aSavedDateReadsOnADeviceInAnotherLanguage() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)
        try {
            DbUtil.toggleBookmark(Card(uuid = "c2", title = "Saved story", assetType = "article", pubDate = "Sat, 12 Dec 2026 17:05:00 GMT"))
            // The expected value uses the French month name: the English pubDate must still parse
            // under a French default locale, while the stored date follows that locale.
            val published = SimpleDateFormat("MMM dd yyyy", Locale.FRANCE).format(Date.from(Instant.parse("2026-12-12T17:05:00Z")))
            assertEquals(published, DbUtil.getBookmarks().single().timeStamp)
        } finally {
            // Restored even when an assertion fails, so later tests in the same JVM do not run in
            // French.
            Locale.setDefault(locale)
        }
    }
}
