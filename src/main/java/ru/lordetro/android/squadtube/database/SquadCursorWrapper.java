/*
 * Maps the current row of a squads query to a SquadStreamModel. It builds the model from the uuid,
 * then sets its title, completed flag and current time.
 */
package ru.lordetro.android.squadtube.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import ru.lordetro.android.squadtube.SquadStreamModel;

public class SquadCursorWrapper extends CursorWrapper {

    public SquadCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public SquadStreamModel getSquad() {

        String uuid = getString(getColumnIndex(SquadDbSchema.SquadTable.Cols.UUID));
        String title = getString(getColumnIndex(SquadDbSchema.SquadTable.Cols.TITLE));
        int completed = getInt(getColumnIndex(SquadDbSchema.SquadTable.Cols.COMPLETED));
        int current_time = getInt(getColumnIndex(SquadDbSchema.SquadTable.Cols.CURRENT_TIME));

        SquadStreamModel model = new SquadStreamModel(uuid);
        model.setTitle(title);
        // completed is stored as an integer, and any nonzero value reads as true, not just 1.
        model.setCompleted(completed !=0);
        model.setCurrentSquadTime(current_time);

        return model;
    }

}
