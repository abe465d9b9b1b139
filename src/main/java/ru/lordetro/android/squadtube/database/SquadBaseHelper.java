/*
 * Creates and versions the local SQLite database, which holds three tables: squads, videos and
 * metadata. Their table and column names come from SquadDbSchema. SQLiteOpenHelper calls onCreate
 * when the database is first opened. It calls onUpgrade when the stored version is lower than
 * VERSION.
 */
package ru.lordetro.android.squadtube.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.lordetro.android.squadtube.database.SquadDbSchema.MetadataTable;
import ru.lordetro.android.squadtube.database.SquadDbSchema.SquadTable;
import ru.lordetro.android.squadtube.database.SquadDbSchema.VideoTable;

public class SquadBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "squadBase.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, while new installs
     * get the schema from onCreate alone. Each schema change therefore needs to go in both places.
     */
    private final static int VERSION = 2;

    public SquadBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


        // Columns are declared without types, so SQLite keeps each value in whatever type it is
        // written with. Only _id is typed, as an autoincrement row key.
        db.execSQL("create table " + SquadTable.NAME + "( _id integer primary key autoincrement, " +
                SquadTable.Cols.UUID + ", " + SquadTable.Cols.TITLE + ", " +
                SquadTable.Cols.COMPLETED + ", " + SquadTable.Cols.CURRENT_TIME +


                ")");

        // New installs get position here. Databases created at version 1 get it from onUpgrade
        // instead.
        db.execSQL("create table " + VideoTable.NAME + "( _id integer primary key autoincrement, " +
                VideoTable.Cols.ID + ", " + VideoTable.Cols.TITLE + ", " +
                VideoTable.Cols.SHIFT + ", " + VideoTable.Cols.SQUAD_ID +
                ", " + VideoTable.Cols.POSITION
                + ")");

        db.execSQL("create table "+ MetadataTable.NAME + "( _id integer primary key autoincrement, " +
                MetadataTable.Cols.VIDEO_ID + ", "+
                MetadataTable.Cols.VIDEO_TITLE + ", "+
                MetadataTable.Cols.VIDEO_DESCRIPTION + ", "+
                MetadataTable.Cols.VIDEO_THUMBNAIL + ", "+
                MetadataTable.Cols.CHANNEL_ID + ", "+
                MetadataTable.Cols.CHANNEL_TITLE + ", "+
                MetadataTable.Cols.CHANNEL_THUMBNAIL +
                ")");
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the step from version 1 is handled. Upgrading from 1 to 2 adds position to videos,
        // and rows already there hold null in that column.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE " + VideoTable.NAME + " ADD COLUMN " + VideoTable.Cols.POSITION);
        }
    }
}
