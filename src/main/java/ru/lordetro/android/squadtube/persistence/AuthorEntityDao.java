/*
 * Room data-access contract for AuthorEntity rows: insert, delete and update one row, read all
 * rows reactively or at once, and read only subscribed authors.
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
public interface AuthorEntityDao {

    @Insert
    void insertAuthorEntity(AuthorEntity squadEntry);

    @Delete
    void deleteAuthorEntity(AuthorEntity squadEntry);

    @Update
    void updateAuthorEntity(AuthorEntity squadEntry);

    /**
     * Emits the full list again each time the AuthorEntity table changes.
     */
    @Query("SELECT * FROM AuthorEntity")
    Flowable<List<AuthorEntity>> getAllAuthorEntities();

    @Query("SELECT * FROM AuthorEntity")
    List<AuthorEntity> getAllAuthorEntitiesNow();

    /**
     * is_subscribed holds 1 for true and 0 for false.
     */
    @Query("SELECT * FROM AuthorEntity WHERE is_subscribed = 1")
    List<AuthorEntity> getSubscribedAuthorEntitiesNow();

}
