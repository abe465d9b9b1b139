/*
 * Holds the table and column names shared by SquadBaseHelper, which creates the tables, and by the
 * cursor wrappers, which read rows by these names. Grouping them by table keeps same-named
 * columns, such as title, apart.
 */
package ru.lordetro.android.squadtube.database;

public class SquadDbSchema {

    public static final class VideoTable {
        public static final String NAME = "videos";

        public static final class Cols {
            /**
             * A video's own identifier, separate from the _id row key that SquadBaseHelper adds to
             * every table.
             */
            public static final String ID = "id";
            public static final String TITLE = "title";
            public static final String SHIFT = "shift";
            /**
             * Links a video row to its squad. The schema declares no foreign key, so the database
             * does not enforce the link.
             */
            public static final String SQUAD_ID = "squad_id";
            /**
             * Added in database version 2. Version-1 databases get it through
             * SquadBaseHelper.onUpgrade.
             */
            public static final String POSITION = "position";
        }
    }
    public static final class SquadTable {
        public static final String NAME = "squads";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String TITLE = "title";
            public static final String COMPLETED = "completed";
            public static final String CURRENT_TIME = "current_time";
        }
    }

    public static final class MetadataTable {
        public static final String NAME = "metadata";

        public static final class Cols {

            public static final String VIDEO_ID = "video_id";
            public static final String VIDEO_TITLE = "video_title";
            public static final String VIDEO_DESCRIPTION = "video_description";
            public static final String VIDEO_THUMBNAIL = "video_thumbnail";
            public static final String CHANNEL_ID = "channel_id";
            public static final String CHANNEL_TITLE = "channel_title";
            public static final String CHANNEL_THUMBNAIL = "channel_thumbnail";

        }
    }
}
