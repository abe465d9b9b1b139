/*
 * Sets up a four-table SQLite store for playlists, squad entries, video metadata and authors, and
 * hands out one DAO per table. createOpenHelper wraps a schema delegate in a RoomOpenHelper, which
 * runs that delegate's create, drop, open and validation hooks as the database file is opened.
 * onOpen stores the live connection and starts change tracking over the tables named in
 * createInvalidationTracker. The DAO accessors share this object's monitor and build each DAO at
 * most once. clearAllTables empties every table in one transaction and then compacts the file.
 */
package ru.lordetro.android.squadtube.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

import ru.lordetro.android.squadtube.youtube.persistence.PlaylistMetadataDao;
import ru.lordetro.android.squadtube.youtube.persistence.PlaylistMetadataDao_Impl;

@SuppressWarnings("unchecked")
public final class SquadTubeDatabase_Impl extends SquadTubeDatabase {
  /**
   * Volatile, so the unlocked first read in authorEntityDao sees either null or a fully built DAO,
   * never a partly constructed one; the same holds for the three fields below.
   */
  private volatile AuthorEntityDao _authorEntityDao;

  private volatile PlaylistMetadataDao _playlistMetadataDao;

  private volatile SquadEntryDao _squadEntryDao;

  private volatile VideoMetadataDao _videoMetadataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version. The two strings passed after the
    // delegate are hashes that RoomOpenHelper compares with the one stored in room_master_table.
    // Any change to the table definitions here therefore needs a new version, new hashes and
    // matching validateMigration checks.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each primary key is a NOT NULL TEXT column; other TEXT columns accept NULL. IF NOT
        // EXISTS lets this run against a file that already has some of the tables without failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistMetadata` (`playlist_id` TEXT NOT NULL, `title` TEXT, `description` TEXT, `thumbnail_url` TEXT, `last_video_published_at` TEXT, PRIMARY KEY(`playlist_id`))");
        // last_time, save_time and version are NOT NULL. An insert that leaves any of them unset
        // is rejected, and validateMigration below expects the same flags.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SquadEntry` (`id` TEXT NOT NULL, `squad_url` TEXT, `last_time` INTEGER NOT NULL, `save_time` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VideoMetadata` (`video_id` TEXT NOT NULL, `video_title` TEXT, `thumbnail_url` TEXT, `videoDescription` TEXT, `channelId` TEXT, `channelTitle` TEXT, `channelThumbnail` TEXT, `publishedAt` TEXT, `publishedAtReadable` TEXT, `liveBroadcastContent` TEXT, `playlistId` TEXT, PRIMARY KEY(`video_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AuthorEntity` (`id` TEXT NOT NULL, `title` TEXT, `thumbnail_url` TEXT, `is_subscribed` INTEGER NOT NULL, `last_video` TEXT, PRIMARY KEY(`id`))");
        // This bookkeeping table is not in dropAllTables or clearAllTables, so it keeps its row
        // when the app tables are dropped or emptied.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row holding the schema hash. The
        // literal must stay equal to the first hash argument passed with the delegate.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"37c887575bc05087a1e2ab088e605598\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // No table declares foreign keys (every foreign key set in validateMigration is empty), so
        // the drop order does not matter.
        _db.execSQL("DROP TABLE IF EXISTS `PlaylistMetadata`");
        _db.execSQL("DROP TABLE IF EXISTS `SquadEntry`");
        _db.execSQL("DROP TABLE IF EXISTS `VideoMetadata`");
        _db.execSQL("DROP TABLE IF EXISTS `AuthorEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before change tracking starts and before the registered
        // callbacks run, so code they trigger finds an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each check builds the expected table shape and compares it with the file. A
        // TableInfo.Column takes the name, declared type, NOT NULL flag and position in the
        // primary key, where 0 means not part of the key. For example, playlist_id is ("TEXT",
        // true, 1): non-null and the first and only key column.
        final HashMap<String, TableInfo.Column> _columnsPlaylistMetadata = new HashMap<String, TableInfo.Column>(5);
        _columnsPlaylistMetadata.put("playlist_id", new TableInfo.Column("playlist_id", "TEXT", true, 1));
        _columnsPlaylistMetadata.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsPlaylistMetadata.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsPlaylistMetadata.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0));
        _columnsPlaylistMetadata.put("last_video_published_at", new TableInfo.Column("last_video_published_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylistMetadata = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaylistMetadata = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaylistMetadata = new TableInfo("PlaylistMetadata", _columnsPlaylistMetadata, _foreignKeysPlaylistMetadata, _indicesPlaylistMetadata);
        // TableInfo.read takes the table's real columns, foreign keys and indices from the open
        // file. If they differ from the expected shape in any way, opening fails with both
        // versions in the message, so these entries must track the CREATE statements above
        // exactly.
        final TableInfo _existingPlaylistMetadata = TableInfo.read(_db, "PlaylistMetadata");
        if (! _infoPlaylistMetadata.equals(_existingPlaylistMetadata)) {
          throw new IllegalStateException("Migration didn't properly handle PlaylistMetadata(ru.lordetro.android.squadtube.youtube.persistence.PlaylistMetadata).\n"
                  + " Expected:\n" + _infoPlaylistMetadata + "\n"
                  + " Found:\n" + _existingPlaylistMetadata);
        }
        final HashMap<String, TableInfo.Column> _columnsSquadEntry = new HashMap<String, TableInfo.Column>(5);
        _columnsSquadEntry.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsSquadEntry.put("squad_url", new TableInfo.Column("squad_url", "TEXT", false, 0));
        // The true flags here correspond to the NOT NULL INTEGER columns in the SquadEntry CREATE
        // statement.
        _columnsSquadEntry.put("last_time", new TableInfo.Column("last_time", "INTEGER", true, 0));
        _columnsSquadEntry.put("save_time", new TableInfo.Column("save_time", "INTEGER", true, 0));
        _columnsSquadEntry.put("version", new TableInfo.Column("version", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSquadEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSquadEntry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSquadEntry = new TableInfo("SquadEntry", _columnsSquadEntry, _foreignKeysSquadEntry, _indicesSquadEntry);
        final TableInfo _existingSquadEntry = TableInfo.read(_db, "SquadEntry");
        if (! _infoSquadEntry.equals(_existingSquadEntry)) {
          throw new IllegalStateException("Migration didn't properly handle SquadEntry(ru.lordetro.android.squadtube.persistence.SquadEntry).\n"
                  + " Expected:\n" + _infoSquadEntry + "\n"
                  + " Found:\n" + _existingSquadEntry);
        }
        // The map capacity of 11 equals the number of VideoMetadata columns, which the insert and
        // the cursor mapping in VideoMetadataDao_Impl also list in full.
        final HashMap<String, TableInfo.Column> _columnsVideoMetadata = new HashMap<String, TableInfo.Column>(11);
        _columnsVideoMetadata.put("video_id", new TableInfo.Column("video_id", "TEXT", true, 1));
        _columnsVideoMetadata.put("video_title", new TableInfo.Column("video_title", "TEXT", false, 0));
        _columnsVideoMetadata.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0));
        _columnsVideoMetadata.put("videoDescription", new TableInfo.Column("videoDescription", "TEXT", false, 0));
        _columnsVideoMetadata.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0));
        _columnsVideoMetadata.put("channelTitle", new TableInfo.Column("channelTitle", "TEXT", false, 0));
        _columnsVideoMetadata.put("channelThumbnail", new TableInfo.Column("channelThumbnail", "TEXT", false, 0));
        _columnsVideoMetadata.put("publishedAt", new TableInfo.Column("publishedAt", "TEXT", false, 0));
        _columnsVideoMetadata.put("publishedAtReadable", new TableInfo.Column("publishedAtReadable", "TEXT", false, 0));
        _columnsVideoMetadata.put("liveBroadcastContent", new TableInfo.Column("liveBroadcastContent", "TEXT", false, 0));
        _columnsVideoMetadata.put("playlistId", new TableInfo.Column("playlistId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoMetadata = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoMetadata = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoMetadata = new TableInfo("VideoMetadata", _columnsVideoMetadata, _foreignKeysVideoMetadata, _indicesVideoMetadata);
        final TableInfo _existingVideoMetadata = TableInfo.read(_db, "VideoMetadata");
        if (! _infoVideoMetadata.equals(_existingVideoMetadata)) {
          throw new IllegalStateException("Migration didn't properly handle VideoMetadata(ru.lordetro.android.squadtube.data.VideoMetadata).\n"
                  + " Expected:\n" + _infoVideoMetadata + "\n"
                  + " Found:\n" + _existingVideoMetadata);
        }
        final HashMap<String, TableInfo.Column> _columnsAuthorEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsAuthorEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsAuthorEntity.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsAuthorEntity.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0));
        // is_subscribed is a NOT NULL INTEGER. A schema in which it allows NULL fails this
        // comparison.
        _columnsAuthorEntity.put("is_subscribed", new TableInfo.Column("is_subscribed", "INTEGER", true, 0));
        _columnsAuthorEntity.put("last_video", new TableInfo.Column("last_video", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAuthorEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAuthorEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAuthorEntity = new TableInfo("AuthorEntity", _columnsAuthorEntity, _foreignKeysAuthorEntity, _indicesAuthorEntity);
        final TableInfo _existingAuthorEntity = TableInfo.read(_db, "AuthorEntity");
        if (! _infoAuthorEntity.equals(_existingAuthorEntity)) {
          throw new IllegalStateException("Migration didn't properly handle AuthorEntity(ru.lordetro.android.squadtube.persistence.AuthorEntity).\n"
                  + " Expected:\n" + _infoAuthorEntity + "\n"
                  + " Found:\n" + _existingAuthorEntity);
        }
      }
    }, "37c887575bc05087a1e2ab088e605598", "7103b61a54c19bbf579c5693417325ea");
    // The helper configuration carries only the context, file name and callback. Version handling
    // comes from the RoomOpenHelper inside the callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SQLite implementation opens the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to any table listed here notify its observers. A table missing from this list would
    // change without notifying anyone.
    return new InvalidationTracker(this, "PlaylistMetadata","SquadEntry","VideoMetadata","AuthorEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four DELETEs commit together. If any of them throws, the transaction ends without
      // being marked successful and the tables keep their rows.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PlaylistMetadata`");
      _db.execSQL("DELETE FROM `SquadEntry`");
      _db.execSQL("DELETE FROM `VideoMetadata`");
      _db.execSQL("DELETE FROM `AuthorEntity`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block ends the transaction, then forces a full WAL checkpoint so the deletions
      // reach the main file. It runs VACUUM only if no transaction is still open, for example an
      // outer one started by the caller, because SQLite refuses VACUUM inside a transaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked creation: the fast path returns the cached DAO without locking. Otherwise the
   * null test is repeated under the lock, so two racing callers still get the same instance. The
   * other three accessors use the same lock and pattern.
   */
  @Override
  public PlaylistMetadataDao playlistMetadataDao() {
    if (_playlistMetadataDao != null) {
      return _playlistMetadataDao;
    } else {
      synchronized(this) {
        if(_playlistMetadataDao == null) {
          _playlistMetadataDao = new PlaylistMetadataDao_Impl(this);
        }
        return _playlistMetadataDao;
      }
    }
  }

  @Override
  public SquadEntryDao squadEntryDao() {
    if (_squadEntryDao != null) {
      return _squadEntryDao;
    } else {
      synchronized(this) {
        if(_squadEntryDao == null) {
          // The DAO receives this database, so its queries and transactions go through the same
          // connection and invalidation tracker.
          _squadEntryDao = new SquadEntryDao_Impl(this);
        }
        return _squadEntryDao;
      }
    }
  }

  @Override
  public AuthorEntityDao authorEntityDao() {
    if (_authorEntityDao != null) {
      return _authorEntityDao;
    } else {
      synchronized(this) {
        if(_authorEntityDao == null) {
          _authorEntityDao = new AuthorEntityDao_Impl(this);
        }
        return _authorEntityDao;
      }
    }
  }

  @Override
  public VideoMetadataDao videoMetadataDao() {
    if (_videoMetadataDao != null) {
      return _videoMetadataDao;
    } else {
      synchronized(this) {
        if(_videoMetadataDao == null) {
          // Creation happens only on first use, so a DAO that is never requested is never built.
          _videoMetadataDao = new VideoMetadataDao_Impl(this);
        }
        return _videoMetadataDao;
      }
    }
  }
}
