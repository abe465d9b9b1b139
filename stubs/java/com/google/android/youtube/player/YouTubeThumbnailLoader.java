/*
 * Stand-in for the Google YouTube Android Player API (a renderer that is not served): same names and members
 * as the ones the app calls. Initialization succeeds; a player keeps its video, position and playing state
 * and reports to the listeners the app registers; views show a plain placeholder.
 */
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    enum ErrorReason { NETWORK_ERROR, UNKNOWN }

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
    }

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void setVideo(String videoId);

    void release();
}
