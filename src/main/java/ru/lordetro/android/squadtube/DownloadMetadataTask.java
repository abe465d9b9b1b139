/*
 * Fetches YouTube metadata for every video entry of a stream model on a background thread. Then,
 * on the main thread, it tells the model's listeners that the model has changed.
 */
package ru.lordetro.android.squadtube;

import android.os.AsyncTask;

import ru.lordetro.android.squadtube.youtube.SimpleYouTubeHelper;

public class DownloadMetadataTask extends AsyncTask<SquadStreamModel, SquadStreamModel, SquadStreamModel> {

    @Override
    protected SquadStreamModel doInBackground(SquadStreamModel... videos) {

        // Only the first model passed to execute is processed; any further arguments are ignored.
        SquadStreamModel videosToEnrich = videos[0];

        for (VideoEntryOld videoEntry : videosToEnrich.mVideoEntries) {
            //  Add YouTube Video metadata
            videoEntry.setMetadata(SimpleYouTubeHelper.getMetaData(videoEntry.youtubeId));

        }

        return videosToEnrich;
    }

    @Override
    protected void onPostExecute(SquadStreamModel squadStreamModel) {
        super.onPostExecute(squadStreamModel);
        squadStreamModel.notifyOnModelChangeListeners();
    }

}
