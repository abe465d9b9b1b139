/*
 * A YouTube player fragment that cues one video, whose id comes from its arguments, and keeps a
 * VideoState (position in milliseconds plus PLAY or PAUSED) so the player can be released and
 * later rebuilt at the same point. The host drives it through the InitializeListener from
 * getInitializeListener: showVideo stores a state and starts player initialization, releaseVideo
 * snapshots and frees the player, getVideoState reads without freeing, and seekPlus moves the
 * position. Player callbacks update the shared mVideoState and, through processStatus, ask the
 * host activity to hide system UI while playing and show it otherwise. The isLoaded flag decides
 * whether the position is read from the player or from the stored state.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class VideoFragmentOld extends YouTubePlayerSupportFragment
        implements YouTubePlayer.OnInitializedListener
        , YouTubePlayer.PlayerStateChangeListener
        , YouTubePlayer.PlaybackEventListener {

    private final InitializeListener mInitializeListener = new InitializeListener() {
        @Override
        public void showVideo(VideoState mVideoState) {
            // The state is stored before initializing so that onInitializationSuccess can cue the
            // video at its saved millis.
            VideoFragmentOld.this.mVideoState = mVideoState;
            processStatus(VideoFragmentOld.this.mVideoState);
            // Passing this fragment as listener routes the result to onInitializationSuccess or
            // onInitializationFailure below.
            initialize("YOUR_YOUTUBE_API_KEY", VideoFragmentOld.this);
        }

        @Override
        public VideoState releaseVideo() {
            if (mPlayer != null) {
                VideoState state = new VideoState();
                try {
                    // Until onLoaded has run for the current video, the stored millis is used
                    // instead of asking the player.
                    state.millis = isLoaded ? mPlayer.getCurrentTimeMillis() : mVideoState.millis;
                    if (mPlayer.isPlaying())
                        state.state = VideoState.player.PLAY;
                    else
                        state.state = VideoState.player.PAUSED;
                    mPlayer.release();
                } catch (IllegalStateException exception) {
                    Log.w(TAG, exception.getMessage());
                }
                // With mPlayer null, later calls take the else branch and return the stored state.
                mPlayer = null;
                Log.d(TAG, "state:"+state);
                // Reset so a new player's position is not trusted until its own onLoaded.
                isLoaded = false;
                return state;
            } else {
                Log.d(TAG, "mVideoState:"+mVideoState);
                isLoaded = false;
                return mVideoState;
            }
        }

        @Override
        public VideoState getVideoState() {
            if (mPlayer != null) {
                VideoState state = new VideoState();
                try {
                    state.millis = isLoaded ? mPlayer.getCurrentTimeMillis() : mVideoState.millis;
                    if (mPlayer.isPlaying()) {
                        state.state = VideoState.player.PLAY;
                    } else {
                        state.state = VideoState.player.PAUSED;
                    }
                } catch (IllegalStateException e) {
                    Log.w(TAG, e.getMessage());
                }
                return state;
            } else {
                return mVideoState;
            }
        }

        @Override
        public void seekPlus(int seconds) {
            // Nothing to seek before a player exists or before showVideo has supplied a state.
            if (mPlayer == null  || mVideoState == null) {
                return;
            }
            // Refresh from the player first so the shift is relative to the live position.
            mVideoState = getVideoState();
            mVideoState.millis += seconds * 1000;
            // Example: at 65000 ms, seekPlus(-10) gives 55000; seekPlus(-90) gives -25000, clamped
            // to 0.
            if (mVideoState.millis < 0) {
                mVideoState.millis = 0;
            }
            // cueVideo keeps a paused video paused at the new position, while loadVideo resumes
            // playback from it.
            if (mVideoState.state == VideoState.player.PAUSED)
                mPlayer.cueVideo(mVideoId, mVideoState.millis);
            else
                mPlayer.loadVideo(mVideoId, mVideoState.millis);
        }
    };

    /**
     * Control surface the host uses instead of calling the fragment directly.
     */
    public interface InitializeListener {
        public void showVideo(VideoState videoState);
        public VideoState releaseVideo();
        public VideoState getVideoState();
        public void seekPlus(int seconds);
    }

    public InitializeListener getInitializeListener() {
        return mInitializeListener;
    }

    /**
     * True between onLoaded and the next release or ad start.
     */
    private boolean isLoaded = false;

    String mVideoId;
    /**
     * Bundle key under which newInstance stores the video id and onCreate reads it back.
     */
    public static String VIDEO_ID = "VIDEO_ID";
    public static String TAG = "vdnh.VideoFragment";
    private YouTubePlayer mPlayer;
    VideoState mVideoState;

    /**
     * The id goes into the arguments bundle, so the fragment must be created here for onCreate to
     * find it.
     */
    public static VideoFragmentOld newInstance(String videoId) {
        Bundle bundle = new Bundle();
        bundle.putString(VideoFragmentOld.VIDEO_ID, videoId);
        VideoFragmentOld videoFragment = new VideoFragmentOld();
        videoFragment.setArguments(bundle);
        return videoFragment;
    }

    /**
     * Does nothing once the fragment has no activity or is detached.
     */
    public void processStatus(VideoState videoStatus) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        int orientation = this.getResources().getConfiguration().orientation;
        if (videoStatus.state == VideoState.player.PLAY) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void hideSystemUI() {
        FragmentActivity activity = getActivity();
        // The host activity must be a SquadWatchActivityOld; any other host makes this cast throw.
        if (activity != null && !isDetached())
            ((SquadWatchActivityOld) activity).hideUI();
    }

    private void showSystemUI() {
        FragmentActivity activity = getActivity();
        if (activity != null && !isDetached())
            ((SquadWatchActivityOld) activity).showUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by newInstance; without them getArguments() returns null here.
        mVideoId = getArguments().getString(VIDEO_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();

        }
        super.onDestroy();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        Log.d(TAG, "onInitializationSuccess wasRestored:" + wasRestored);


        // The player is kept so the listener methods and callbacks can reach it.
        mPlayer = player;
        player.setPlayerStateChangeListener(this);
        mPlayer.setPlaybackEventListener(this);
        // With a saved state the video is cued at its position; cueing does not start playback, so
        // onLoaded resumes it if the saved state was PLAY.
        if (mVideoState != null) {
            mPlayer.cueVideo(mVideoId, mVideoState.millis);
        } else {
            player.cueVideo(mVideoId);
        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }

    @Override
    public void onAdStarted() {
        Log.d(TAG, "onAdStarted millis" + mPlayer.getCurrentTimeMillis());
        // Snapshot the position when an ad starts, and clear isLoaded so position reads use this
        // snapshot until the video loads again.
        mVideoState = getInitializeListener().getVideoState();
        isLoaded = false;
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
    }

    @Override
    public void onLoaded(String videoId) {
        Log.d(TAG, "onLoaded mVideoState:" + mVideoState);
        isLoaded = true;
        // Auto-resumes only when the saved state asks for playback.
        if (mPlayer != null && mVideoState != null
            && mVideoState.state.equals(VideoState.player.PLAY))
                mPlayer.play();
    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onVideoEnded() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onBuffering(boolean isBuffering) {
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused()");
        // Pauses reported before the video has loaded are ignored so a saved PLAY state is not
        // overwritten before onLoaded can resume it.
        if (!isLoaded)
            return;
        mVideoState.state = VideoState.player.PAUSED;
        processStatus(mVideoState);
    }

    @Override
    public void onPlaying() {
        // Playback hides the system UI through processStatus.
        mVideoState.state = VideoState.player.PLAY;
        processStatus(mVideoState);
    }

    @Override
    public void onSeekTo(int newPositionMillis) {
    }

    @Override
    public void onStopped() {
        // Same rule as onPaused: stops before loading leave the saved state alone.
        if (!isLoaded)
            return;
        mVideoState.state = VideoState.player.PAUSED;
        processStatus(mVideoState);
    }

    /**
     * Position in milliseconds plus play state; a new instance starts at 0 ms and PAUSED.
     */
    static class VideoState {
        int millis;
        enum player {PLAY, PAUSED};
        player state = player.PAUSED;
    }



}
