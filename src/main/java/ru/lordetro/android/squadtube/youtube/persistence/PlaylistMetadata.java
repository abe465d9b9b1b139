/*
 * Room entity for one playlist's cached metadata, stored as a single row keyed by playlist_id,
 * with every value held as text.
 */
package ru.lordetro.android.squadtube.youtube.persistence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class PlaylistMetadata {
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "playlist_id")
    public String playlistId;

    @NonNull
    @ColumnInfo
    public String title;

    @NonNull
    @ColumnInfo
    public String description;

    @NonNull
    @ColumnInfo(name = "thumbnail_url")
    public String thumbnailUrl;

    /**
     * The only nullable column; the other four are annotated NonNull.
     */
    @Nullable
    @ColumnInfo(name = "last_video_published_at")
    public String lastVideoPublishedAt;
}
