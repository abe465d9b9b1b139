/*
 * Abstract Room database that hands out one shared instance and DAO accessors for its tables.
 */
package ru.lordetro.android.squadtube.persistence;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import ru.lordetro.android.squadtube.youtube.persistence.PlaylistMetadataDao;

public abstract class SquadTubeDatabase extends RoomDatabase {

    private static volatile SquadTubeDatabase INSTANCE;

    public static SquadTubeDatabase getInstance(Context context) {
        // The null check runs both before and inside the lock, so two threads that both saw null
        // build the database only once.
        if (INSTANCE == null) {
            synchronized (SquadTubeDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the database from holding on to the Activity
                    // or Service passed in.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            SquadTubeDatabase.class,
                            "Amway921Database.db").build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract SquadEntryDao squadEntryDao();

    public abstract AuthorEntityDao authorEntityDao();

    public abstract VideoMetadataDao videoMetadataDao();

    public abstract PlaylistMetadataDao playlistMetadataDao();

}
