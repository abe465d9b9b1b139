/*
 * Stand-in for the Google YouTube Android Player API (a renderer that is not served): same names and members
 * as the ones the app calls. Initialization succeeds; a player keeps its video, position and playing state
 * and reports to the listeners the app registers; views show a plain placeholder.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** What the stand-in shows where a video would play: a dark panel with the video id. */
class Placeholder {
    static TextView create(Context context) {
        TextView view = new TextView(context);
        view.setBackgroundColor(Color.rgb(40, 40, 40));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("YouTube");
        return view;
    }

    /** Reports success on the main thread with the provider's player, made on first use; returns it. */
    static StandInPlayer initialize(StandInPlayer player, YouTubePlayer.Provider provider,
                                    YouTubePlayer.OnInitializedListener listener) {
        boolean restored = player != null && player.getVideoId() != null;
        StandInPlayer result = player != null ? player : new StandInPlayer();
        new android.os.Handler(android.os.Looper.getMainLooper()).post(
                () -> listener.onInitializationSuccess(provider, result, restored));
        return result;
    }
}
