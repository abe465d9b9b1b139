/*
 * Maps the current row of a videos query to a VideoEntryOld built from its title, id and shift
 * columns.
 */
package ru.lordetro.android.squadtube.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import ru.lordetro.android.squadtube.VideoEntryOld;

public class VideoCursorWrapper extends CursorWrapper {

    public VideoCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * squad_id and position are not read, so the result carries neither its squad link nor its
     * order.
     */
    public VideoEntryOld getVideo() {

        String id = getString(getColumnIndex(SquadDbSchema.VideoTable.Cols.ID));
        String title = getString(getColumnIndex(SquadDbSchema.VideoTable.Cols.TITLE));
        int shift = getInt(getColumnIndex(SquadDbSchema.VideoTable.Cols.SHIFT));

        return new VideoEntryOld(title, id, shift );
    }
}
