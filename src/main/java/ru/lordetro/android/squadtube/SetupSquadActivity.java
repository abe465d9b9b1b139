/*
 * Hosts a SetupSquadFragment in fragment_container and chooses its constructor from the intent
 * extras: squad id first, then URI, otherwise a blank fragment. The static factories build
 * matching intents, and newIntentForNewSquad first saves a new squad as incomplete.
 * ThumbnailLoader is given a fresh Handler in onCreate and onResume and released in onPause.
 */
package ru.lordetro.android.squadtube;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class SetupSquadActivity extends AppCompatActivity {

    private static final String TAG = "SetupSquadActivity";
    public static final String  EXTRA_SQUAD_ID  = "EXTRA_SQUAD_ID";
    public static final String  EXTRA_URI       = "EXTRA_URI";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_squad);

        ThumbnailLoader.init(new Handler());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment, so a second one is not
        // added.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        if (fragment == null) {
            fragment = createFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThumbnailLoader.init(new Handler());
    }

    @Override
    protected void onPause() {
        // Pairs with the init in onResume, so the loader is released whenever the activity leaves
        // the foreground.
        ThumbnailLoader.getInstance(null).release();
        super.onPause();
    }

    /**
     * Each extra is removed once used, so a later call on the same intent falls through to the
     * blank fragment.
     */
    private Fragment createFragment(){

        String squadId = getIntent().getStringExtra(EXTRA_SQUAD_ID);
        String squadUri = getIntent().getStringExtra(EXTRA_URI);
        Fragment fragment;

        if(squadId != null){
            fragment = SetupSquadFragment.newInstance(squadId);
            getIntent().removeExtra(EXTRA_SQUAD_ID);
        } else if(squadUri != null){
            fragment = SetupSquadFragment.newInstanceByUri(squadUri);
            getIntent().removeExtra(EXTRA_URI);
        } else {
            fragment = new SetupSquadFragment();
            Log.w(TAG, "Create setup fragment without squadId or uriString!");
        }
        return fragment;
    }

    public static Intent newIntentById(Context context, String squadId){
        Intent intent = new Intent(context, SetupSquadActivity.class);
        intent.putExtra(EXTRA_SQUAD_ID, squadId);
        return intent;
    }

    public static Intent newIntentByUri(Context context, String uri){
        Intent intent = new Intent(context, SetupSquadActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        return intent;
    }

    /**
     * The squad is added and marked incomplete before the intent exists; its id travels as
     * EXTRA_SQUAD_ID, so the activity opens it through the id path.
     */
    public static Intent newIntentForNewSquad(Context context){
        SquadStreamModel squadStreamModel = new SquadStreamModel();
        SquadsStorage squadsStorage = SquadsStorage.getInstance(context);
        squadsStorage.addSquad(squadStreamModel);
        squadsStorage.setIncompleteSquad(squadStreamModel);
        Intent intent = new Intent(context, SetupSquadActivity.class);
        intent.putExtra(EXTRA_SQUAD_ID, squadStreamModel.getID());
        return intent;
    }

}
