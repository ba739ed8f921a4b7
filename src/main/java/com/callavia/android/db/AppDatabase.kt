/*
 * Room database of bookmarks and reading history at schema version 8. It carries the two
 * migrations that take a version 6 database up to it, one step at a time.
 */
package com.callavia.android.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.callavia.android.db.dao.ArticleHistoryDao
import com.callavia.android.db.dao.BookmarkDao
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark

@Database(entities = [Bookmark::class, ArticleHistory::class], version = 8, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookmarkDao(): BookmarkDao?
    abstract fun articleHistoryDao(): ArticleHistoryDao?

    companion object {
        // Version 7 added the reading history.
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The columns and their nullability match the ArticleHistory entity, with id as
                // the primary key; Room checks the migrated table against the entity.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ArticleHistory` (`id` TEXT NOT NULL, `source` TEXT, `title` TEXT, `assetType` TEXT, `url` TEXT, `thumbnail` TEXT, `viewedDate` INTEGER NOT NULL, `publishedDate` TEXT, `flags` TEXT, PRIMARY KEY(`id`))")
            }
        }

        // Version 8 added the sync state of bookmarks.
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Rows from before version 8 get synced 0, so getUnsynced returns every bookmark
                // that already existed.
                db.execSQL("ALTER TABLE `Bookmark` ADD COLUMN `synced` INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
