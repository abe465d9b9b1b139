/*
 * Shows SquadListFragmentOld and, on every resume, routes the activity's intent. Links to the app
 * host and a squad id extra open WatchSquadActivityOld; youtu.be links and shared plain text open
 * SetupSquadActivity; other launches show ads when allowed. ThumbnailLoader is initialized with a
 * new Handler on create and on resume and released on pause. Routing writes back into the
 * activity's own intent: the watch path sets a boolean extra and the setup path clears the data or
 * the text, so a later resume does not repeat the launch.
 */
package ru.lordetro.android.squadtube;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Set;

import ru.lordetro.android.squadtube.ads.Ads;

public class MainActivityOld extends AppCompatActivity {

    public static String EXTRA_SQUAD_ID = "EXTRA_SQUAD_ID";

    private static final String TAG = "MainActivity";
    private static final String EXTRA_PREVIOUSLY_PROCESSED = "EXTRA_PREVIOUSLY_PROCESSED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_old);

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate.
        ThumbnailLoader.init(new Handler());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // A fragment is added only on first creation; after recreation the manager has already
        // restored it.
        if (null == fragment) {
            fragment = new SquadListFragmentOld();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initialized again because onPause releases the loader.
        ThumbnailLoader.init(new Handler());

        Intent intent = getIntent();

        String action = intent.getAction();
        Uri data = intent.getData();
        String type = intent.getType();
        String squadId = intent.getStringExtra(EXTRA_SQUAD_ID);

        Log.d(TAG, "Intent type:" + type + " data:" + data + " action:" + action);

        // Links to app_hostname and squad ids open a squad once per intent, while youtu.be links and
        // shared plain text go to setup. ACTION_VIEW links to other hosts are ignored.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            if (getString(R.string.app_hostname).equals(data.getHost())) {
                startWatchSquadActivity(intent);
            } else {
                if ("youtu.be".equals(data.getHost())) {
                    startSetupSquadActivity(intent);
                }
            }
        } else if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            startSetupSquadActivity(intent);
        } else if (squadId != null) {
            startWatchSquadActivity(intent);
        } else {
            // A plain launch with nothing to route shows ads when allowed.
            Ads ads = Ads.getInstance(MainActivityOld.this);
            ads.showAdsIfAllowed();
        }
    }

    private boolean isPreviouslyProcessed() {
        return getIntent().getBooleanExtra(EXTRA_PREVIOUSLY_PROCESSED, false);
    }

    @Override
    protected void onPause() {
        ThumbnailLoader thumbnailLoader = ThumbnailLoader.getInstance(null);
        // Release is skipped when no loader instance exists.
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
        }
        super.onPause();
    }

    private void startWatchSquadActivity(Intent intent) {
        // Returns without starting anything when this intent was already handled, for example when
        // the user comes back from the watch screen.
        if (isPreviouslyProcessed()) return;
        Ads ads = Ads.getInstance(MainActivityOld.this);
        ads.showAdsIfAllowed();

        // The mark is written before the activity starts, so the resume that follows its return
        // hits the guard above.
        markAsPreviouslyProcessed();
        String squadId = intent.getStringExtra(EXTRA_SQUAD_ID);
        if (squadId != null) {
            startActivity(WatchSquadActivityOld.newIntent(MainActivityOld.this, squadId));
        } else {
            Uri data = intent.getData();
            // Every query parameter is copied as a string; for a repeated name getQueryParameter
            // keeps the first value. Example: ?a=1&b=2 gives a bundle {a:"1", b:"2"}.
            Set<String> queryParameterNames = data.getQueryParameterNames();
            Bundle params = new Bundle();
            for (String paramName : queryParameterNames) {
                String paramValue = data.getQueryParameter(paramName);
                params.putString(paramName, paramValue);
            }
            startActivity(WatchSquadActivityOld.newIntent(MainActivityOld.this, params));
        }
    }

    private void markAsPreviouslyProcessed() {
        getIntent().putExtra(EXTRA_PREVIOUSLY_PROCESSED, true);
    }

    private void startSetupSquadActivity(Intent intent) {
        Uri data = intent.getData();
        String action = intent.getAction();
        String type = intent.getType();
        String url = null;
        if (data != null) {
            url = data.toString();
            // Uri.EMPTY has no host, so a later onResume matches neither host and starts nothing.
            intent.setData(Uri.EMPTY);
        } else if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
            intent.removeExtra(Intent.EXTRA_TEXT);
            // Without the action, a later onResume does not take this intent as shared text again.
            intent.setAction(null);
        }
        Log.d(TAG, "Start setupSquadActivity uri:" + url);
        // url stays null when the intent has neither data nor shared text.
        startActivity(SetupSquadActivity.newIntentByUri(MainActivityOld.this, url));
    }
}
