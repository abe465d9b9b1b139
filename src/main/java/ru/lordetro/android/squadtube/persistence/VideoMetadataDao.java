/*
 * Declares the cached-video operations: an insert that fails on an existing video_id, and a
 * synchronous lookup by id that yields one row or null.
 */
package ru.lordetro.android.squadtube.persistence;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import ru.lordetro.android.squadtube.data.VideoMetadata;

@Dao
public interface VideoMetadataDao {

    @Insert(onConflict= OnConflictStrategy.ABORT)
    public void insertVideoMetadata(VideoMetadata videoMetadata);

    @Query("SELECT * FROM VideoMetadata WHERE video_id = :videoId")
    public VideoMetadata getVideoMetadataNow(String videoId);
}
