/*
 * Implements SquadEntryDao over a RoomDatabase. Three adapters built in the constructor bind
 * SquadEntry fields to INSERT, DELETE and UPDATE statements, and each write method runs one of
 * them inside its own transaction. Reads map cursor rows back through the two-argument SquadEntry
 * constructor, then fill in the numeric fields. getAllSquadEntries returns a Flowable that RxRoom
 * re-runs on each table change, while getAllSquadEntriesNow reads once.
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
public final class SquadEntryDao_Impl implements SquadEntryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSquadEntry;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSquadEntry;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSquadEntry;

  public SquadEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSquadEntry = new EntityInsertionAdapter<SquadEntry>(__db) {
      @Override
      public String createQuery() {
        // A duplicate id aborts the insert with an exception, and the transaction rolls back.
        return "INSERT OR ABORT INTO `SquadEntry`(`id`,`squad_url`,`last_time`,`save_time`,`version`) VALUES (?,?,?,?,?)";
      }

      // Indices 1 to 5 follow the INSERT column list; numeric fields are bound directly because
      // they cannot be null.
      @Override
      public void bind(SupportSQLiteStatement stmt, SquadEntry value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.squadUrl == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.squadUrl);
        }
        // The int lastTimeMillis widens to long for bindLong; reading it back uses getInt.
        stmt.bindLong(3, value.lastTimeMillis);
        stmt.bindLong(4, value.saveTimeMillis);
        stmt.bindLong(5, value.version);
      }
    };
    this.__deletionAdapterOfSquadEntry = new EntityDeletionOrUpdateAdapter<SquadEntry>(__db) {
      @Override
      public String createQuery() {
        // Only the id of the passed entry matters for deletion.
        return "DELETE FROM `SquadEntry` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SquadEntry value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }
    };
    this.__updateAdapterOfSquadEntry = new EntityDeletionOrUpdateAdapter<SquadEntry>(__db) {
      @Override
      public String createQuery() {
        // Parameter 6 repeats the id for WHERE, so the row is matched by the id it already has.
        return "UPDATE OR ABORT `SquadEntry` SET `id` = ?,`squad_url` = ?,`last_time` = ?,`save_time` = ?,`version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SquadEntry value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.squadUrl == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.squadUrl);
        }
        stmt.bindLong(3, value.lastTimeMillis);
        stmt.bindLong(4, value.saveTimeMillis);
        stmt.bindLong(5, value.version);
        if (value.id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.id);
        }
      }
    };
  }

  @Override
  public void insertSquadEntry(SquadEntry squadEntry) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // change back; the exception still reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSquadEntry.insert(squadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSquadEntry(SquadEntry squadEntry) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle is ignored, so an unknown id changes nothing and raises
      // no error.
      __deletionAdapterOfSquadEntry.handle(squadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSquadEntry(SquadEntry squadEntry) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSquadEntry.handle(squadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<List<SquadEntry>> getAllSquadEntries() {
    final String _sql = "SELECT * FROM SquadEntry ORDER BY save_time DESC";
    // Pooled statement with no arguments, shared by every re-run of the Flowable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom watches the SquadEntry table and calls this Callable on subscribe and after each
    // change.
    return RxRoom.createFlowable(__db, new String[]{"SquadEntry"}, new Callable<List<SquadEntry>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<SquadEntry> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSquadUrl = _cursor.getColumnIndexOrThrow("squad_url");
          final int _cursorIndexOfLastTimeMillis = _cursor.getColumnIndexOrThrow("last_time");
          final int _cursorIndexOfSaveTimeMillis = _cursor.getColumnIndexOrThrow("save_time");
          final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
          // Capacity comes from the row count; an empty table gives an empty list.
          final List<SquadEntry> _result = new ArrayList<SquadEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SquadEntry _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpSquadUrl;
            _tmpSquadUrl = _cursor.getString(_cursorIndexOfSquadUrl);
            // The constructor takes id and URL, so these two are read first. For example, a row
            // ("a", "u", 5, 100, 2) becomes new SquadEntry("a", "u"), then gets lastTimeMillis 5,
            // saveTimeMillis 100 and version 2.
            _item = new SquadEntry(_tmpId,_tmpSquadUrl);
            _item.lastTimeMillis = _cursor.getInt(_cursorIndexOfLastTimeMillis);
            _item.saveTimeMillis = _cursor.getLong(_cursorIndexOfSaveTimeMillis);
            _item.version = _cursor.getInt(_cursorIndexOfVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement lives on for the next emission.
          _cursor.close();
        }
      }
    });
  }

  @Override
  public List<SquadEntry> getAllSquadEntriesNow() {
    final String _sql = "SELECT * FROM SquadEntry";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Blocks the calling thread for the whole read.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSquadUrl = _cursor.getColumnIndexOrThrow("squad_url");
      final int _cursorIndexOfLastTimeMillis = _cursor.getColumnIndexOrThrow("last_time");
      final int _cursorIndexOfSaveTimeMillis = _cursor.getColumnIndexOrThrow("save_time");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final List<SquadEntry> _result = new ArrayList<SquadEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SquadEntry _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpSquadUrl;
        _tmpSquadUrl = _cursor.getString(_cursorIndexOfSquadUrl);
        _item = new SquadEntry(_tmpId,_tmpSquadUrl);
        _item.lastTimeMillis = _cursor.getInt(_cursorIndexOfLastTimeMillis);
        _item.saveTimeMillis = _cursor.getLong(_cursorIndexOfSaveTimeMillis);
        _item.version = _cursor.getInt(_cursorIndexOfVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and statement are both released after this single read.
      _cursor.close();
      _statement.release();
    }
  }
}
