/*
 * Implements the playlist metadata DAO on a Room database, binding the entity's five string fields
 * as statement parameters and reading result rows back into new entity objects. Writes go through
 * two prebuilt statement adapters, each run inside its own transaction so a failing statement is
 * rolled back. Reads acquire a pooled query, bind its arguments once up front, and hand a callable
 * to RxJava. The single lookup runs once per subscription, while the list queries rerun whenever
 * the PlaylistMetadata table changes. Each pooled query is released from its callable's finalizer.
 */
package ru.lordetro.android.squadtube.youtube.persistence;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistMetadataDao_Impl implements PlaylistMetadataDao {
  // Database shared by both adapters and every query; all transactions and cursors come from it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPlaylistMetadata;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPlaylistMetadata;

  public PlaylistMetadataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylistMetadata = new EntityInsertionAdapter<PlaylistMetadata>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row with an existing playlist_id fail with a constraint error instead
        // of replacing it; bind below fills the five placeholders in column order.
        return "INSERT OR ABORT INTO `PlaylistMetadata`(`playlist_id`,`title`,`description`,`thumbnail_url`,`last_video_published_at`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistMetadata value) {
        // Each field is checked and bound as SQL NULL when absent, including fields annotated
        // NonNull, because that annotation is not enforced at runtime.
        if (value.playlistId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.playlistId);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        if (value.thumbnailUrl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.thumbnailUrl);
        }
        if (value.lastVideoPublishedAt == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.lastVideoPublishedAt);
        }
      }
    };
    this.__updateAdapterOfPlaylistMetadata = new EntityDeletionOrUpdateAdapter<PlaylistMetadata>(__db) {
      @Override
      public String createQuery() {
        // Positions 1 to 5 set the columns and position 6 selects the row. Both read playlistId,
        // so the primary key can never be changed through this statement, and an id with no stored
        // row updates nothing, without error.
        return "UPDATE OR ABORT `PlaylistMetadata` SET `playlist_id` = ?,`title` = ?,`description` = ?,`thumbnail_url` = ?,`last_video_published_at` = ? WHERE `playlist_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistMetadata value) {
        if (value.playlistId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.playlistId);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        if (value.thumbnailUrl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.thumbnailUrl);
        }
        if (value.lastVideoPublishedAt == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.lastVideoPublishedAt);
        }
        if (value.playlistId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.playlistId);
        }
      }
    };
  }

  @Override
  public void insertPlaylistMetadata(PlaylistMetadata playlistMetadata) {
    // If the statement throws, setTransactionSuccessful is skipped and endTransaction in the
    // finally block rolls the write back before the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlaylistMetadata.insert(playlistMetadata);
      // Must follow the statement and precede endTransaction, or endTransaction discards the
      // write.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePlaylistMetadata(PlaylistMetadata playlistMetadata) {
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, which is ignored here, so updating a missing
      // playlist goes unreported.
      __updateAdapterOfPlaylistMetadata.handle(playlistMetadata);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<PlaylistMetadata> getPlaylistMetadata(String playlistId) {
    final String _sql = "SELECT * FROM PlaylistMetadata WHERE playlist_id = ?";
    // The query is bound once here, so every subscription to the returned Single reuses the same
    // argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL, and "= NULL" matches no row in SQL, so such a lookup always ends
    // in EmptyResultSetException.
    if (playlistId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, playlistId);
    }
    // Nothing touches the database until subscription; call runs once per subscription, and later
    // table changes are not emitted.
    return Single.fromCallable(new Callable<PlaylistMetadata>() {
      @Override
      protected void finalize() {
        // The pooled query goes back only when the callable is garbage collected, so it stays
        // usable across repeated subscriptions.
        _statement.release();
      }

      @Override
      public PlaylistMetadata call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are resolved by name once per run; a missing column throws before any
          // row is read.
          final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlist_id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnail_url");
          final int _cursorIndexOfLastVideoPublishedAt = _cursor.getColumnIndexOrThrow("last_video_published_at");
          final PlaylistMetadata _result;
          // Only the first row is read; playlist_id is the primary key, so at most one row can
          // match.
          if(_cursor.moveToFirst()) {
            _result = new PlaylistMetadata();
            _result.playlistId = _cursor.getString(_cursorIndexOfPlaylistId);
            _result.title = _cursor.getString(_cursorIndexOfTitle);
            _result.description = _cursor.getString(_cursorIndexOfDescription);
            _result.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
            _result.lastVideoPublishedAt = _cursor.getString(_cursorIndexOfLastVideoPublishedAt);
          } else {
            _result = null;
          }
          // An empty result becomes an error on the Single rather than a null item, which RxJava
          // does not allow a Single to emit.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Flowable<List<PlaylistMetadata>> getAllPlaylistMetadata() {
    final String _sql = "SELECT * FROM PlaylistMetadata";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createFlowable reruns call and emits a fresh list each time Room reports a change to the
    // PlaylistMetadata table, so subscribers see inserts and updates made through this DAO.
    return RxRoom.createFlowable(__db, new String[]{"PlaylistMetadata"}, new Callable<List<PlaylistMetadata>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<PlaylistMetadata> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlist_id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnail_url");
          final int _cursorIndexOfLastVideoPublishedAt = _cursor.getColumnIndexOrThrow("last_video_published_at");
          // Presized to the row count; an empty table yields an empty list rather than an error,
          // unlike the single-row lookup.
          final List<PlaylistMetadata> _result = new ArrayList<PlaylistMetadata>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaylistMetadata _item;
            _item = new PlaylistMetadata();
            _item.playlistId = _cursor.getString(_cursorIndexOfPlaylistId);
            _item.title = _cursor.getString(_cursorIndexOfTitle);
            _item.description = _cursor.getString(_cursorIndexOfDescription);
            _item.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
            _item.lastVideoPublishedAt = _cursor.getString(_cursorIndexOfLastVideoPublishedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Flowable<List<PlaylistMetadata>> getAllPlaylistMetadata(String[] ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM PlaylistMetadata WHERE playlist_id IN (");
    // ids must not be null, since its length is read directly; that length sets the placeholder
    // count.
    final int _inputSize = ids.length;
    // For example, three ids give "... IN (?,?,?)" and an argument count of 3, bound at positions
    // 1 to 3 by the loop below.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in array order. A null entry binds SQL NULL, which IN never matches, and a
    // repeated id still returns its row once, since IN only tests membership.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Like the unfiltered query, this reruns on any change to the PlaylistMetadata table, even to
    // rows outside ids, and re-emits the filtered list.
    return RxRoom.createFlowable(__db, new String[]{"PlaylistMetadata"}, new Callable<List<PlaylistMetadata>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<PlaylistMetadata> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlist_id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnail_url");
          final int _cursorIndexOfLastVideoPublishedAt = _cursor.getColumnIndexOrThrow("last_video_published_at");
          // Rows arrive in whatever order SQLite returns them, not the order of ids, since the
          // query has no ORDER BY.
          final List<PlaylistMetadata> _result = new ArrayList<PlaylistMetadata>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaylistMetadata _item_1;
            _item_1 = new PlaylistMetadata();
            _item_1.playlistId = _cursor.getString(_cursorIndexOfPlaylistId);
            _item_1.title = _cursor.getString(_cursorIndexOfTitle);
            _item_1.description = _cursor.getString(_cursorIndexOfDescription);
            _item_1.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
            _item_1.lastVideoPublishedAt = _cursor.getString(_cursorIndexOfLastVideoPublishedAt);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
