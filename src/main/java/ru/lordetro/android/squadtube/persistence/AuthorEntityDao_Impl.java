/*
 * Implements AuthorEntityDao over a RoomDatabase with hand-bound SQLite statements. The
 * constructor builds three reusable adapters for insert, delete and update, which bind
 * AuthorEntity fields to statement parameters, and each write method wraps one adapter call in a
 * transaction. The read methods run SELECT statements and map each cursor row back to a new
 * AuthorEntity. They either return the list at once or hand the mapping to RxRoom for a Flowable
 * that re-runs on table changes. The boolean isSubscribed travels as 1 or 0 in both directions.
 */
package ru.lordetro.android.squadtube.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class AuthorEntityDao_Impl implements AuthorEntityDao {
  /**
   * Database that every adapter, transaction and query in this class goes through.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAuthorEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAuthorEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAuthorEntity;

  /**
   * Builds the three adapters once; each supplies its SQL through createQuery() and fills the
   * parameters per entity through bind().
   */
  public AuthorEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAuthorEntity = new EntityInsertionAdapter<AuthorEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a duplicate id violates the primary key, the statement fails with an exception
        // and the surrounding transaction is rolled back.
        return "INSERT OR ABORT INTO `AuthorEntity`(`id`,`title`,`thumbnail_url`,`is_subscribed`,`last_video`) VALUES (?,?,?,?,?)";
      }

      // Parameter indices are 1-based and follow the column order of the INSERT list: id, title,
      // thumbnail_url, is_subscribed, last_video.
      @Override
      public void bind(SupportSQLiteStatement stmt, AuthorEntity value) {
        // Null fields are bound as SQL NULL because bindString does not accept null.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.thumbnailUrl == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.thumbnailUrl);
        }
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        _tmp = value.isSubscribed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.lastThreeVideos == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.lastThreeVideos);
        }
      }
    };
    this.__deletionAdapterOfAuthorEntity = new EntityDeletionOrUpdateAdapter<AuthorEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are deleted by primary key only; the other fields of the passed entity play no
        // part.
        return "DELETE FROM `AuthorEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AuthorEntity value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }
    };
    this.__updateAdapterOfAuthorEntity = new EntityDeletionOrUpdateAdapter<AuthorEntity>(__db) {
      @Override
      public String createQuery() {
        // id is written back to itself and also used in WHERE, so the row is found by its current
        // id; when no row matches, nothing changes.
        return "UPDATE OR ABORT `AuthorEntity` SET `id` = ?,`title` = ?,`thumbnail_url` = ?,`is_subscribed` = ?,`last_video` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AuthorEntity value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.thumbnailUrl == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.thumbnailUrl);
        }
        final int _tmp;
        _tmp = value.isSubscribed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.lastThreeVideos == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.lastThreeVideos);
        }
        // The sixth parameter feeds the WHERE clause with the same id as parameter 1.
        if (value.id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.id);
        }
      }
    };
  }

  @Override
  public void insertAuthorEntity(AuthorEntity squadEntry) {
    // Begin, mark successful, end: if the adapter throws, setTransactionSuccessful is skipped and
    // endTransaction in finally rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAuthorEntity.insert(squadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAuthorEntity(AuthorEntity squadEntry) {
    __db.beginTransaction();
    try {
      // handle yields the count of affected rows, which is discarded here, so a missing id leaves
      // the table unchanged without error.
      __deletionAdapterOfAuthorEntity.handle(squadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAuthorEntity(AuthorEntity squadEntry) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAuthorEntity.handle(squadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<List<AuthorEntity>> getAllAuthorEntities() {
    final String _sql = "SELECT * FROM AuthorEntity";
    // Statement with 0 bind arguments taken from Room's pool; it must be released to go back to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom observes the AuthorEntity table and calls this Callable on subscribe and after each
    // change, emitting the new list.
    return RxRoom.createFlowable(__db, new String[]{"AuthorEntity"}, new Callable<List<AuthorEntity>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<AuthorEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indices are looked up by name once per query; a missing column throws
          // IllegalArgumentException.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnail_url");
          final int _cursorIndexOfIsSubscribed = _cursor.getColumnIndexOrThrow("is_subscribed");
          final int _cursorIndexOfLastThreeVideos = _cursor.getColumnIndexOrThrow("last_video");
          // Presizes the list to the row count; an empty table yields an empty list, never null.
          final List<AuthorEntity> _result = new ArrayList<AuthorEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AuthorEntity _item;
            _item = new AuthorEntity();
            _item.id = _cursor.getString(_cursorIndexOfId);
            _item.title = _cursor.getString(_cursorIndexOfTitle);
            _item.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSubscribed);
            // Any non-zero value reads as true: a stored 1 gives true and a stored 0 gives false.
            _item.isSubscribed = _tmp != 0;
            _item.lastThreeVideos = _cursor.getString(_cursorIndexOfLastThreeVideos);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays for the next emission.
          _cursor.close();
        }
      }
    });
  }

  @Override
  public List<AuthorEntity> getAllAuthorEntitiesNow() {
    final String _sql = "SELECT * FROM AuthorEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs on the calling thread and blocks until all rows are read.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnail_url");
      final int _cursorIndexOfIsSubscribed = _cursor.getColumnIndexOrThrow("is_subscribed");
      final int _cursorIndexOfLastThreeVideos = _cursor.getColumnIndexOrThrow("last_video");
      final List<AuthorEntity> _result = new ArrayList<AuthorEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AuthorEntity _item;
        _item = new AuthorEntity();
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSubscribed);
        _item.isSubscribed = _tmp != 0;
        _item.lastThreeVideos = _cursor.getString(_cursorIndexOfLastThreeVideos);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Unlike the Flowable version, the statement is released right after the single read,
      // together with the cursor.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AuthorEntity> getSubscribedAuthorEntitiesNow() {
    // Same mapping as getAllAuthorEntitiesNow, restricted to rows whose is_subscribed is 1.
    final String _sql = "SELECT * FROM AuthorEntity WHERE is_subscribed = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnail_url");
      final int _cursorIndexOfIsSubscribed = _cursor.getColumnIndexOrThrow("is_subscribed");
      final int _cursorIndexOfLastThreeVideos = _cursor.getColumnIndexOrThrow("last_video");
      final List<AuthorEntity> _result = new ArrayList<AuthorEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AuthorEntity _item;
        _item = new AuthorEntity();
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSubscribed);
        _item.isSubscribed = _tmp != 0;
        _item.lastThreeVideos = _cursor.getString(_cursorIndexOfLastThreeVideos);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
