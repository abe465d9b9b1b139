/*
 * Turns the current row of a metadata query into a Metadata object by copying seven text columns
 * into its fields.
 */
package ru.lordetro.android.squadtube.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import ru.lordetro.android.squadtube.Metadata;

public class MetadataCursorWrapper extends CursorWrapper {

    public MetadataCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads only the row the cursor is on, so the caller must move to a valid row first. Columns
     * are found by name, so the query must select all seven, because getColumnIndex returns -1 for
     * a column that is not in the result.
     */
    public Metadata getMetadata() {

        Metadata md = new Metadata();

        md.videoId = getString(getColumnIndex(SquadDbSchema.MetadataTable.Cols.VIDEO_ID));
        md.videoTitle = getString(getColumnIndex(SquadDbSchema.MetadataTable.Cols.VIDEO_TITLE));
        md.videoDescription = getString(getColumnIndex(SquadDbSchema.MetadataTable.Cols.VIDEO_DESCRIPTION));
        md.videoThumbnail = getString(getColumnIndex(SquadDbSchema.MetadataTable.Cols.VIDEO_THUMBNAIL));
        md.channelId = getString(getColumnIndex(SquadDbSchema.MetadataTable.Cols.CHANNEL_ID));
        md.channelTitle = getString(getColumnIndex(SquadDbSchema.MetadataTable.Cols.CHANNEL_TITLE));
        md.channelThumbnail = getString(getColumnIndex(SquadDbSchema.MetadataTable.Cols.CHANNEL_THUMBNAIL));

        return md;
    }
}
