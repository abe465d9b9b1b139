/*
 * Implements the video-metadata DAO on a RoomDatabase. The constructor builds a single insertion
 * adapter that maps VideoMetadata's eleven fields to statement parameters in the column order of
 * its INSERT. Inserts run through that adapter inside a transaction. Lookups bind the id to a
 * pooled query, copy at most one cursor row into a new VideoMetadata, and free the cursor and
 * query in every case.
 */
package ru.lordetro.android.squadtube.persistence;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import ru.lordetro.android.squadtube.data.VideoMetadata;

@SuppressWarnings("unchecked")
public final class VideoMetadataDao_Impl implements VideoMetadataDao {
  private final RoomDatabase db;

  /**
   * Built once per DAO and reused for every insert instead of preparing a new statement each time.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVideoMetadata;

  public VideoMetadataDao_Impl(RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfVideoMetadata = new EntityInsertionAdapter<VideoMetadata>(db) {
      @Override
      public String createQuery() {
        // OR ABORT: inserting a video_id that already exists raises a constraint error and leaves
        // the stored row unchanged.
        return "INSERT OR ABORT INTO `VideoMetadata`(`video_id`,`video_title`,`thumbnail_url`,`videoDescription`,`channelId`,`channelTitle`,`channelThumbnail`,`publishedAt`,`publishedAtReadable`,`liveBroadcastContent`,`playlistId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoMetadata value) {
        // Parameter numbers follow the column list in createQuery: 1 is video_id and 11 is
        // playlistId. A null field is bound as SQL NULL instead of passed to bindString. A null
        // videoId still fails, because video_id is NOT NULL.
        if (value.videoId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.videoId);
        }
        if (value.videoTitle == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.videoTitle);
        }
        if (value.thumbnailUrl == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.thumbnailUrl);
        }
        if (value.videoDescription == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.videoDescription);
        }
        if (value.channelId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.channelId);
        }
        if (value.channelTitle == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.channelTitle);
        }
        if (value.channelThumbnail == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.channelThumbnail);
        }
        if (value.publishedAt == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.publishedAt);
        }
        if (value.publishedAtReadable == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.publishedAtReadable);
        }
        if (value.liveBroadcastContent == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.liveBroadcastContent);
        }
        if (value.playlistId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.playlistId);
        }
      }
    };
  }

  @Override
  public void insertVideoMetadata(VideoMetadata videoMetadata) {
    // The transaction wraps the single insert. If the insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back before the exception propagates.
    db.beginTransaction();
    try {
      __insertionAdapterOfVideoMetadata.insert(videoMetadata);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public VideoMetadata getVideoMetadataNow(String videoId) {
    final String _sql = "SELECT * FROM VideoMetadata WHERE video_id = ?";
    // Takes a statement with one argument slot from a shared pool. It must be released, as the
    // finally block does, or the pooled object is never returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL. In SQL, video_id = NULL matches no row, so the method returns null.
    if (videoId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, videoId);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      // Column positions are looked up by name once before reading. getColumnIndexOrThrow fails
      // loudly if the table lacks a column the mapping expects.
      final int _cursorIndexOfVideoId = _cursor.getColumnIndexOrThrow("video_id");
      final int _cursorIndexOfVideoTitle = _cursor.getColumnIndexOrThrow("video_title");
      final int _cursorIndexOfThumbnailUrl = _cursor.getColumnIndexOrThrow("thumbnail_url");
      final int _cursorIndexOfVideoDescription = _cursor.getColumnIndexOrThrow("videoDescription");
      final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channelId");
      final int _cursorIndexOfChannelTitle = _cursor.getColumnIndexOrThrow("channelTitle");
      final int _cursorIndexOfChannelThumbnail = _cursor.getColumnIndexOrThrow("channelThumbnail");
      final int _cursorIndexOfPublishedAt = _cursor.getColumnIndexOrThrow("publishedAt");
      final int _cursorIndexOfPublishedAtReadable = _cursor.getColumnIndexOrThrow("publishedAtReadable");
      final int _cursorIndexOfLiveBroadcastContent = _cursor.getColumnIndexOrThrow("liveBroadcastContent");
      final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlistId");
      final VideoMetadata _result;
      // video_id is the primary key, so the query yields at most one row. An empty cursor gives a
      // null result instead of an exception.
      if(_cursor.moveToFirst()) {
        _result = new VideoMetadata();
        _result.videoId = _cursor.getString(_cursorIndexOfVideoId);
        _result.videoTitle = _cursor.getString(_cursorIndexOfVideoTitle);
        _result.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        _result.videoDescription = _cursor.getString(_cursorIndexOfVideoDescription);
        _result.channelId = _cursor.getString(_cursorIndexOfChannelId);
        _result.channelTitle = _cursor.getString(_cursorIndexOfChannelTitle);
        _result.channelThumbnail = _cursor.getString(_cursorIndexOfChannelThumbnail);
        _result.publishedAt = _cursor.getString(_cursorIndexOfPublishedAt);
        _result.publishedAtReadable = _cursor.getString(_cursorIndexOfPublishedAtReadable);
        _result.liveBroadcastContent = _cursor.getString(_cursorIndexOfLiveBroadcastContent);
        _result.playlistId = _cursor.getString(_cursorIndexOfPlaylistId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on both the return path and the exception path, so neither the cursor nor the pooled
      // statement leaks.
      _cursor.close();
      _statement.release();
    }
  }
}
