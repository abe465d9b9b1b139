/*
 * Stand-in for the Google YouTube Android Player API (a renderer that is not served): same names and members
 * as the ones the app calls. Initialization succeeds; a player keeps its video, position and playing state
 * and reports to the listeners the app registers; views show a plain placeholder.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** The stand-in's player: its position runs with the clock while it plays; events reach listeners on the main thread. */
class StandInPlayer implements YouTubePlayer {
    /** Every video lasts three hours here. */
    static final int DURATION_MILLIS = 3 * 60 * 60 * 1000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mVideoId;
    private int mPositionMillis;
    private long mPlayingSince = -1;
    private PlaybackEventListener mPlaybackListener;
    private PlayerStateChangeListener mStateListener;
    private OnFullscreenListener mFullscreenListener;

    String getVideoId() {
        return mVideoId;
    }

    @Override public void cueVideo(String videoId) { cueVideo(videoId, 0); }

    @Override public void cueVideo(String videoId, int timeMillis) {
        mPositionMillis = Math.max(0, timeMillis);
        mPlayingSince = -1;
        mVideoId = videoId;
        mHandler.post(() -> {
            if (mStateListener != null) mStateListener.onLoading();
            if (mStateListener != null) mStateListener.onLoaded(videoId);
        });
    }

    @Override public void loadVideo(String videoId) { loadVideo(videoId, 0); }

    @Override public void loadVideo(String videoId, int timeMillis) {
        cueVideo(videoId, timeMillis);
        mHandler.post(() -> {
            if (mStateListener != null) mStateListener.onVideoStarted();
        });
        play();
    }

    @Override public void play() {
        if (mVideoId == null || isPlaying()) return;
        mPlayingSince = SystemClock.uptimeMillis();
        mHandler.post(() -> {
            if (mPlaybackListener != null) mPlaybackListener.onPlaying();
        });
    }

    @Override public void pause() {
        if (!isPlaying()) return;
        mPositionMillis = getCurrentTimeMillis();
        mPlayingSince = -1;
        mHandler.post(() -> {
            if (mPlaybackListener != null) mPlaybackListener.onPaused();
        });
    }

    @Override public boolean isPlaying() {
        return mPlayingSince >= 0;
    }

    @Override public void seekToMillis(int millis) {
        mPositionMillis = Math.max(0, Math.min(millis, DURATION_MILLIS));
        if (isPlaying()) mPlayingSince = SystemClock.uptimeMillis();
        mHandler.post(() -> {
            if (mPlaybackListener != null) mPlaybackListener.onSeekTo(mPositionMillis);
        });
    }

    @Override public void seekRelativeMillis(int millis) { seekToMillis(getCurrentTimeMillis() + millis); }

    @Override public int getCurrentTimeMillis() {
        long played = isPlaying() ? SystemClock.uptimeMillis() - mPlayingSince : 0;
        return (int) Math.min(DURATION_MILLIS, mPositionMillis + played);
    }

    @Override public int getDurationMillis() { return mVideoId == null ? 0 : DURATION_MILLIS; }

    @Override public void release() {
        mPlayingSince = -1;
        mPlaybackListener = null;
        mStateListener = null;
        mFullscreenListener = null;
    }

    @Override public void setPlayerStyle(PlayerStyle style) { }

    @Override public void setFullscreen(boolean fullscreen) {
        mHandler.post(() -> {
            if (mFullscreenListener != null) mFullscreenListener.onFullscreen(fullscreen);
        });
    }

    @Override public void addFullscreenControlFlag(int flag) { }

    @Override public void setOnFullscreenListener(OnFullscreenListener listener) { mFullscreenListener = listener; }

    @Override public void setPlaybackEventListener(PlaybackEventListener listener) { mPlaybackListener = listener; }

    @Override public void setPlayerStateChangeListener(PlayerStateChangeListener listener) { mStateListener = listener; }
}
