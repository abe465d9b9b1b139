/*
 * Room entity for table SquadEntry: an id key, a video-batch URL, two time columns and a version
 * number.
 */
package ru.lordetro.android.squadtube.persistence;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "SquadEntry")
public class SquadEntry {

    @NonNull
    @PrimaryKey
    public String id;

    /**
     * URL пачки видео.
     */
    @ColumnInfo(name = "squad_url")
    public String squadUrl;

    @ColumnInfo(name = "last_time")
    public int lastTimeMillis;

    /**
     * Время сохранения.
     */
    @ColumnInfo(name = "save_time")
    public long saveTimeMillis;

    @ColumnInfo(name = "version")
    public int version;

    /**
     * Sets only id and URL; last_time, save_time and version start at 0 until assigned. The DAO's
     * read path rebuilds entries through this constructor.
     */
    public SquadEntry(@NonNull String id, String squadUrl) {
        this.id = id;
        this.squadUrl = squadUrl;
    }

}
