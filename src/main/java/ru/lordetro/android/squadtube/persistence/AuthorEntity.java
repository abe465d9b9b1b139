/*
 * Room entity for table AuthorEntity holding one author per row: id, title, thumbnail URL,
 * subscription flag and a text column of recent videos.
 */
package ru.lordetro.android.squadtube.persistence;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "AuthorEntity")
public class AuthorEntity {

    /**
     * Key the DAO uses to match rows on update and delete; inserting a repeated id makes the
     * insert fail.
     */
    @NonNull
    @PrimaryKey
    public String id;

    /**
     * Автор.
     */
    @ColumnInfo(name = "title")
    public String title;

    /**
     * URL превью автора.
     */
    @ColumnInfo(name = "thumbnail_url")
    public String thumbnailUrl;

    /**
     * Подписан ли пользователь на автора.
     */
    @ColumnInfo(name = "is_subscribed")
    public boolean isSubscribed;

    /**
     * Три последних видео.
     */
    @ColumnInfo(name = "last_video")
    public String lastThreeVideos;

}
