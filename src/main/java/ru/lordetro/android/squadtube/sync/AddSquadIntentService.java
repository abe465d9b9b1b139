/*
 * Handles incoming intents on a worker thread and adds the URI from the intent's data as a squad
 * through SquadListSyncTask.
 */
package ru.lordetro.android.squadtube.sync;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import ru.lordetro.android.squadtube.R;

public class AddSquadIntentService extends IntentService {

    public static String EXTRA_SQUAD_ID = "EXTRA_SQUAD_ID";

    public AddSquadIntentService() {
        super("AddSquadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri = intent.getData();
        // Intents with no data, or whose host differs from the app_hostname string resource, are
        // ignored.
        if (uri != null && getString(R.string.app_hostname).equals(uri.getHost())) {
            SquadListSyncTask.addSquadIfNotExists(this, uri.toString());
        }
    }
}
