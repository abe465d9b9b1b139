/*
 * Room data-access contract for SquadEntry rows: single-row insert, delete and update, and two
 * reads of the whole table.
 */
package ru.lordetro.android.squadtube.persistence;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface SquadEntryDao {

    @Insert
    void insertSquadEntry(SquadEntry squadEntry);

    @Delete
    void deleteSquadEntry(SquadEntry squadEntry);

    @Update
    void updateSquadEntry(SquadEntry squadEntry);

    /**
     * Newest first: rows are sorted by save_time descending and re-emitted after each table
     * change.
     */
    @Query("SELECT * FROM SquadEntry ORDER BY save_time DESC")
    Flowable<List<SquadEntry>> getAllSquadEntries();

    /**
     * One-shot read with no ORDER BY, so SQLite decides the row order.
     */
    @Query("SELECT * FROM SquadEntry")
    List<SquadEntry> getAllSquadEntriesNow();

}
