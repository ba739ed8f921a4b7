/*
 * Room queries for the reading history; SQLite matches the lowercase table name to the entity's
 * table regardless of case.
 */
package com.callavia.android.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.callavia.android.db.model.ArticleHistory

@Dao
interface ArticleHistoryDao {
    /**
     * There is no conflict strategy, so inserting an id already saved fails; isSaved and update
     * cover that case.
     */
    @Insert
    fun insert(articleHistory: ArticleHistory)

    @Update
    fun update(articleHistory: ArticleHistory)

    @Query("DELETE FROM articlehistory WHERE id = :id")
    fun delete(id: String)

    @Query("DELETE FROM articlehistory")
    fun deleteAll()

    @Query("SELECT * FROM articlehistory ORDER BY viewedDate DESC")
    fun getAll(): List<ArticleHistory>

    @Query("SELECT EXISTS(SELECT * FROM articlehistory WHERE id = :id)")
    fun isSaved(id: String): Boolean
}
