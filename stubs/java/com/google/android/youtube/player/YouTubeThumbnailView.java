/*
 * Stand-in for the Google YouTube Android Player API (a renderer that is not served): same names and members
 * as the ones the app calls. Initialization succeeds; a player keeps its video, position and playing state
 * and reports to the listeners the app registers; views show a plain placeholder.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows a plain placeholder for each video: a solid colour taken from the video id. */
public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        this(context, null);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumWidth(160);
        setMinimumHeight(90);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final YouTubeThumbnailView view = this;
        final YouTubeThumbnailLoader loader = new YouTubeThumbnailLoader() {
            private OnThumbnailLoadedListener mListener;
            private boolean mReleased;

            @Override public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener l) { mListener = l; }

            @Override public void setVideo(String videoId) {
                if (mReleased) throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
                handler.post(() -> {
                    float[] hsv = {(videoId.hashCode() & 0xff) * 360f / 256f, 0.5f, 0.8f};
                    ColorDrawable drawable = new ColorDrawable(Color.HSVToColor(hsv));
                    drawable.setBounds(0, 0, 160, 90);
                    view.setImageDrawable(new android.graphics.drawable.InsetDrawable(drawable, 0) {
                        @Override public int getIntrinsicWidth() { return 160; }
                        @Override public int getIntrinsicHeight() { return 90; }
                    });
                    if (mListener != null) mListener.onThumbnailLoaded(view, videoId);
                });
            }

            @Override public void release() { mReleased = true; }
        };
        handler.post(() -> listener.onInitializationSuccess(view, loader));
    }
}
