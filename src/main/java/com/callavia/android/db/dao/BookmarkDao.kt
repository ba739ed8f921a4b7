/*
 * Room queries for bookmarks keyed by id, with a synced flag that getUnsynced filters on.
 */
package com.callavia.android.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.callavia.android.db.model.Bookmark

@Dao
interface BookmarkDao {
    @Query("SELECT EXISTS(SELECT * FROM bookmark WHERE id = :id)")
    fun isBookmarked(id: String): Boolean

    @Query("SELECT * FROM bookmark")
    fun getAll(): List<Bookmark>

    @Query("SELECT * FROM bookmark WHERE synced = 0")
    fun getUnsynced(): List<Bookmark>

    /**
     * REPLACE means saving an id already present overwrites that row, synced flag included, rather
     * than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bookmark: Bookmark)

    @Query("DELETE FROM bookmark WHERE id = :id")
    fun delete(id: String)

    @Update
    fun update(bookmark: Bookmark)
}
