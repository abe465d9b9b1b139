/*
 * Stand-in for the Google YouTube Android Player API (a renderer that is not served): same names and members
 * as the ones the app calls. Initialization succeeds; a player keeps its video, position and playing state
 * and reports to the listeners the app registers; views show a plain placeholder.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private StandInPlayer mPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return Placeholder.create(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mPlayer = Placeholder.initialize(mPlayer, this, listener);
    }
}
