/*
 * Runs a full SquadListSyncTask.syncData on the IntentService worker thread for each start
 * request, ignoring the intent's contents; startImmediateSync starts it.
 */
package ru.lordetro.android.squadtube.sync;

import android.app.IntentService;
import android.content.Intent;

public class SquadTubeSyncIntentService extends IntentService {

    public SquadTubeSyncIntentService() {
        super("SquadTubeSyncIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SquadListSyncTask.syncData(this);
    }
}
