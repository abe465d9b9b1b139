/*
 * Builds a placeholder stream model with a localized title and a single YouTube video. The video
 * id is picked by the device's default language.
 */
package ru.lordetro.android.squadtube;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

public class DummySquad {

    public static final String RU_DUMMY_SQUAD_ID = "9-vwrph9-zo";
    public static final String YOUTUBE_URI = "https://youtu.be/";

    public static SquadStreamModel getDummySquad(Context context) {

        String language = Locale.getDefault().getLanguage();
        String dummySquadID;

        // Every branch picks the same id, so all locales get the same video; a new language needs
        // its own case and id.
        switch(language) {
            case "ru":
                //  Russian language localization
                dummySquadID = RU_DUMMY_SQUAD_ID;
                break;

            default:
                dummySquadID = RU_DUMMY_SQUAD_ID;
                break;
        }

        //  Create empty stream model
        SquadStreamModel streamModel = new SquadStreamModel();

        //  Set title
        streamModel.setTitle(context.getResources().getString(R.string.dummy_squad_title));

        //  Add video
        streamModel.addVideoByUri(Uri.parse(YOUTUBE_URI + dummySquadID));

        return streamModel;
    }
}
