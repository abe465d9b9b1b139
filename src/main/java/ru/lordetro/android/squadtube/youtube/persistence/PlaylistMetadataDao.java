/*
 * Declares the playlist metadata operations: single-row insert and update, a one-shot lookup by
 * id, and two list queries returned as Flowables that re-emit as the table changes.
 */
package ru.lordetro.android.squadtube.youtube.persistence;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface PlaylistMetadataDao {
    @Insert
    void insertPlaylistMetadata(PlaylistMetadata playlistMetadata);

    @Update
    void updatePlaylistMetadata(PlaylistMetadata playlistMetadata);

    @Query("SELECT * FROM PlaylistMetadata WHERE playlist_id = :playlistId")
    Single<PlaylistMetadata> getPlaylistMetadata(String playlistId);

    @Query("SELECT * FROM PlaylistMetadata")
    Flowable<List<PlaylistMetadata>> getAllPlaylistMetadata();

    /**
     * The array is expanded into one placeholder per id.
     */
    @Query("SELECT * FROM PlaylistMetadata WHERE playlist_id IN (:ids)")
    Flowable<List<PlaylistMetadata>> getAllPlaylistMetadata(String[] ids);
}
