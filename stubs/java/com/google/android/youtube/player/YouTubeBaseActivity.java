/*
 * Stand-in for the Google YouTube Android Player API (a renderer that is not served): same names and members
 * as the ones the app calls. Initialization succeeds; a player keeps its video, position and playing state
 * and reports to the listeners the app registers; views show a plain placeholder.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity that hosts YouTubePlayerView. */
public class YouTubeBaseActivity extends Activity {
}
