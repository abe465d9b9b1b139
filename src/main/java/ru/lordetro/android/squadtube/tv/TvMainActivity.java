package ru.lordetro.android.squadtube.tv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ru.lordetro.android.squadtube.sync.SquadTubeSyncUtils;

/**
 * The TV start screen: hosts the squad grid and starts the sync as the phone's main screen does.
 */
public class TvMainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new TvMainFragment()).commit();
        }
        SquadTubeSyncUtils.initialize(this);
    }
}
