package com.callavia.android.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.callavia.android.db.model.ArticleHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArticleHistoryDao_Impl implements ArticleHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ArticleHistory> __insertionAdapterOfArticleHistory;

  private final EntityDeletionOrUpdateAdapter<ArticleHistory> __updateAdapterOfArticleHistory;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ArticleHistoryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfArticleHistory = new EntityInsertionAdapter<ArticleHistory>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR ABORT means a second insert with an existing id fails with a constraint error
        // instead of replacing the row; use update() for an entry already stored.
        return "INSERT OR ABORT INTO `ArticleHistory` (`id`,`source`,`title`,`assetType`,`url`,`thumbnail`,`viewedDate`,`publishedDate`,`flags`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final ArticleHistory entity) {
        // id is bound with bindString and no null check, so an entity with a null id cannot be
        // inserted.
        stmt.bindString(1, entity.getId());
        if (entity.getSource() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getSource());
        }
        if (entity.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getTitle());
        }
        if (entity.getAssetType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getAssetType());
        }
        if (entity.getUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getUrl());
        }
        if (entity.getThumbnail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getThumbnail());
        }
        // viewedDate is a primitive long, so it is always bound and never stored as NULL; every
        // other column except id may be NULL.
        stmt.bindLong(7, entity.getViewedDate());
        if (entity.getPublishedDate() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getPublishedDate());
        }
        if (entity.getFlags() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getFlags());
        }
      }
    };
    this.__updateAdapterOfArticleHistory = new EntityDeletionOrUpdateAdapter<ArticleHistory>(__db) {
      @Override
      protected String createQuery() {
        // The trailing WHERE `id` = ? matches on the entity's own id, so an update can only change
        // the row whose id it already carries.
        return "UPDATE OR ABORT `ArticleHistory` SET `id` = ?,`source` = ?,`title` = ?,`assetType` = ?,`url` = ?,`thumbnail` = ?,`viewedDate` = ?,`publishedDate` = ?,`flags` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final ArticleHistory entity) {
        stmt.bindString(1, entity.getId());
        if (entity.getSource() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getSource());
        }
        if (entity.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getTitle());
        }
        if (entity.getAssetType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getAssetType());
        }
        if (entity.getUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getUrl());
        }
        if (entity.getThumbnail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getThumbnail());
        }
        stmt.bindLong(7, entity.getViewedDate());
        if (entity.getPublishedDate() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getPublishedDate());
        }
        if (entity.getFlags() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getFlags());
        }
        // Parameter 10 fills the WHERE clause; the ten bind indexes must stay in step with the
        // column order in the query above.
        stmt.bindString(10, entity.getId());
      }
    };
    // SharedSQLiteStatement reuses one compiled statement across calls; acquire() and release()
    // must stay paired or later callers get a fresh compile each time.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM articlehistory WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM articlehistory";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ArticleHistory articleHistory) {
    // Blocking DAO calls must not run while a suspending (coroutine) transaction holds the
    // database on this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfArticleHistory.insert(articleHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ArticleHistory articleHistory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() runs the UPDATE for one entity; if no row has that id nothing changes and no
      // error is raised.
      __updateAdapterOfArticleHistory.handle(articleHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The id is bound before the transaction opens; the finally at the end releases the statement
    // even if the delete throws.
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Deleting an id that is not stored removes zero rows without error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ArticleHistory> getAll() {
    // Newest views come first because rows are ordered by viewedDate descending; an empty table
    // returns an empty list, never null.
    final String _sql = "SELECT * FROM articlehistory ORDER BY viewedDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfAssetType = CursorUtil.getColumnIndexOrThrow(_cursor, "assetType");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
      final int _cursorIndexOfViewedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "viewedDate");
      final int _cursorIndexOfPublishedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedDate");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      // getCount() presizes the list so adding every row never grows it.
      final List<ArticleHistory> _result = new ArrayList<ArticleHistory>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ArticleHistory _item;
        final String _tmpId;
        // id is read without an isNull check, matching the insert side, which never writes a NULL
        // id.
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpAssetType;
        if (_cursor.isNull(_cursorIndexOfAssetType)) {
          _tmpAssetType = null;
        } else {
          _tmpAssetType = _cursor.getString(_cursorIndexOfAssetType);
        }
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpThumbnail;
        if (_cursor.isNull(_cursorIndexOfThumbnail)) {
          _tmpThumbnail = null;
        } else {
          _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        }
        final long _tmpViewedDate;
        _tmpViewedDate = _cursor.getLong(_cursorIndexOfViewedDate);
        final String _tmpPublishedDate;
        if (_cursor.isNull(_cursorIndexOfPublishedDate)) {
          _tmpPublishedDate = null;
        } else {
          _tmpPublishedDate = _cursor.getString(_cursorIndexOfPublishedDate);
        }
        final String _tmpFlags;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cursor.getString(_cursorIndexOfFlags);
        }
        _item = new ArticleHistory(_tmpId,_tmpSource,_tmpTitle,_tmpAssetType,_tmpUrl,_tmpThumbnail,_tmpViewedDate,_tmpPublishedDate,_tmpFlags);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isSaved(final String id) {
    // EXISTS returns a single row holding 1 or 0, so the cursor normally has exactly one row; the
    // moveToFirst fallback still yields false.
    final String _sql = "SELECT EXISTS(SELECT * FROM articlehistory WHERE id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed because every column is a String or a long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
