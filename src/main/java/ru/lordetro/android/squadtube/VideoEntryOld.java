/*
 * Manages one video of a squad stream, where several channels are kept on a shared timeline
 * through a per-video millisecond shift. initialize inflates the page, shows a cached or freshly
 * queued thumbnail and fills in metadata. setActive records the requested playback state and a
 * time converted to this video's timeline, then asks the model to initialize the player, or defers
 * that until initialize has built the player view. Player callbacks load or cue the video at that
 * time and report play and pause changes to both the model and the activity. setInactive pauses
 * and releases the player and shows the thumbnail view again.
 */
package ru.lordetro.android.squadtube;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

/**
 * One object receives the player, thumbnail and playback callbacks for its video, so all the
 * fields below are shared between those callbacks and the activity-driven calls.
 */
public class VideoEntryOld implements YouTubePlayer.OnInitializedListener,
        YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener,
        YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener {

    private final static String TAG = "VideoEntry";

    /**
     * Request code passed to getErrorDialog when player or thumbnail initialization fails with a
     * user-recoverable error.
     */
    private final static int RECOVERY_DIALOG_REQUEST = 1;

    ViewGroup mLayoutView;

    View mLoadingView;

    YouTubeThumbnailView mYouTubeThumbnailView;

    Drawable mThumbnailDrawable;

    ImageView mThumbnailImageView;

    YouTubePlayerView mYouTubePlayerView;

    YouTubeThumbnailLoader mYouTubeThumbnailLoader;

    YouTubePlayer mYouTubePlayer;

    TextView mMetadataTextView;

    TextView mMetadataVideoTitleTextView;

    /**
     * This class never assigns it; getPosition returns whatever callers stored here.
     */
    public int mPosition;

    public String mChanelTitle;

    public final String youtubeId;

    /**
     * Milliseconds between the squad timeline and this video's timeline: player time = squad time
     * + shift, e.g. squad 10000 with shift 5000 means player position 15000.
     */
    public int mShift;

    /**
     * Final and set to UNINITIALIZED in the constructor, so it keeps that value for the object's
     * lifetime.
     */
    private final State mState;

    private WatchSquadActivityOld mActivity;

    private SquadStreamModel mModel;

    private Metadata mMetadata;

    /**
     * Start position on this player's timeline; reset to -1 once passed to loadVideo or cueVideo.
     */
    private int requestedTime;

    /**
     * Null until setActive, then VIDEO_PAUSED or VIDEO_PLAYING until onLoaded clears it.
     */
    private State requestedState;

    /**
     * True when setActive ran before initialize created the player view; initialize consumes it
     * and setInactive cancels it.
     */
    private boolean isDelayedPlayerInitialisation = false;

    public VideoEntryOld(String chanelTitle, String youtubeId, int shift) {
        this.mChanelTitle = chanelTitle;
        this.youtubeId = youtubeId;
        this.mShift = shift;
        this.mState = State.UNINITIALIZED;
    }

    public int getPosition(){
        return this.mPosition;
    }

    public ViewGroup initialize(Activity activity, SquadStreamModel squadStreamModel) {

        // The activity must be a WatchSquadActivityOld, otherwise this cast throws
        // ClassCastException.
        this.mActivity = (WatchSquadActivityOld)activity;
        this.mModel = squadStreamModel;
        ViewGroup container = this.mActivity.getVideoContainer();

        // Inflated with attachToRoot false: the container only supplies layout params, and the
        // caller attaches the returned view.
        this.mLayoutView = (ViewGroup)LayoutInflater.from(activity).inflate(
                R.layout.page_video, container, false);
        mLoadingView = mLayoutView
                .findViewById(R.id.loading_progressBar);
        this.mYouTubeThumbnailView =
                this.mLayoutView.findViewById(R.id.youtubeThumbnailView);
        this.mYouTubePlayerView =
                this.mLayoutView.findViewById(R.id.youtubeView);

        // initialize the player if setActive was called before the layout existed
        if(this.isDelayedPlayerInitialisation){
            // Cleared before the call so the deferred initialization runs only once.
            this.isDelayedPlayerInitialisation = false;
            this.mModel.initializePlayer(this);
        }

        this.mThumbnailImageView = this.mLayoutView.findViewById(R.id.thumbnail_ImageView);
        // A drawable cached by onThumbnailLoaded or setThumbnailDrawable is reused; only when none
        // exists is a load queued for this video.
        if(this.mThumbnailDrawable != null ){
            this.mThumbnailImageView.setImageDrawable(mThumbnailDrawable);
        }else if (this.mYouTubeThumbnailView != null) {
            ThumbnailLoader thumbnailLoader = ThumbnailLoader.getInstance(
                    this.mYouTubeThumbnailView, this.mActivity.getHandler());

            thumbnailLoader.queueThumbnail(this, this.youtubeId);
            Log.d(TAG, "ThumbnailView mChanelTitle:" + this.mChanelTitle + " initialization...");
        }

        View view = this.mLayoutView.findViewById(R.id.page_video_metadata_description_TextView);
        // The metadata views are optional in the layout, so they stay null when absent and
        // fillMetadataText skips them.
        if(view != null) this.mMetadataTextView = (TextView)view;

        view = this.mLayoutView.findViewById(R.id.page_video_metadata_video_title_TextView);
        if(view != null) this.mMetadataVideoTitleTextView = (TextView)view;

        // Applies metadata that arrived before the layout existed.
        this.fillMetadataText();

        return this.mLayoutView;
    }

    public void fillMetadataText(){
        // Does nothing without metadata; each view is filled only if the layout provided it.
        if(this.mMetadata != null){
            if(this.mMetadataVideoTitleTextView != null)
                this.mMetadataVideoTitleTextView.setText(this.mMetadata.videoTitle);
            if(this.mMetadataTextView != null)
                this.mMetadataTextView.setText(this.mMetadata.videoDescription);
        }
    }

    /**
     * Releases both the loader and the player, then clears the player, player view and layout so
     * getSquadTime returns -1 and setActive takes the deferred path.
     */
    public void release() {
        if(this.mYouTubeThumbnailLoader != null) this.mYouTubeThumbnailLoader.release();
        if(this.mYouTubePlayer != null) this.mYouTubePlayer.release();
        this.mYouTubePlayer = null;
        this.mYouTubePlayerView = null;
        this.mLayoutView = null;
    }

    /**
     * Maps player time back to squad time by subtracting the shift, e.g. 15000 - 5000 = 10000;
     * returns -1 with no player, a negative player time, or an IllegalStateException from the
     * player.
     */
    public int getSquadTime(){
        if(this.mYouTubePlayer == null) return -1;

        int playerTime;
        try{
            playerTime = this.mYouTubePlayer.getCurrentTimeMillis();
            Log.d(TAG, "currentEntry:" + this.mChanelTitle + " playerTime:" + playerTime);

        }catch (IllegalStateException e){
            return -1;
        }

        if(playerTime < 0) return -1;
        return playerTime - this.mShift;
    }

    public void setInactive() {
        Log.d(TAG, "setInactive player:" + this.mYouTubePlayer
                + "activity :" + this.mActivity);
        // Cancels any initialization still waiting for initialize.
        this.isDelayedPlayerInitialisation = false;
        if(this.mYouTubePlayer != null) {
            // The player may already be released; an IllegalStateException is logged and the
            // reference is still dropped.
            try {
                if(this.mYouTubePlayer.isPlaying()) {
                    this.mYouTubePlayer.pause();
                }
                this.mYouTubePlayer.release();
            } catch (IllegalStateException e){
                Log.w(TAG, "setInactive on isPlaying");
            }
            this.mYouTubePlayer = null;
        }
        // Swaps visibility so the thumbnail stands in for the player.
        if(this.mYouTubePlayerView != null) this.mYouTubePlayerView.setVisibility(View.INVISIBLE);
        if(this.mYouTubeThumbnailView != null) this.mYouTubeThumbnailView.setVisibility(View.VISIBLE);
    }

    public void setActive(State requestedState, int progress) {
        Log.d(TAG, "setActive onCl player:" + this.mYouTubePlayer + " activity:" + this.mActivity);
        // Only the two playback states can be requested; anything else, null included, throws.
        if ( !(requestedState == State.VIDEO_PAUSED || requestedState == State.VIDEO_PLAYING) ){
            throw new IllegalStateException("Illegal requested state for setActive : " + requestedState);
        }
        this.requestedState = requestedState;
        // Converts squad progress to this player's timeline, e.g. progress 10000 with shift 5000
        // gives 15000.
        this.requestedTime = progress + this.mShift;

        // wait until layout initialisation
        if(this.mYouTubePlayerView != null) {
            // A non-null player view means initialize has already run.
            this.mModel.initializePlayer(this);
        }else {
            this.isDelayedPlayerInitialisation = true;
        }
    }

    /**
     * Hides the player and shows the thumbnail together with the loading spinner.
     */
    private void showThumbnails(){
        if(this.mYouTubePlayerView != null) this.mYouTubePlayerView.setVisibility(View.INVISIBLE);
        if(this.mYouTubeThumbnailView != null) this.mYouTubeThumbnailView.setVisibility(View.VISIBLE);
        if(this.mLoadingView != null) this.mLoadingView.setVisibility(View.VISIBLE);
    }

    public SquadStreamModel getSquad() {
        return this.mModel;
    }

    public void setSquad(SquadStreamModel squad) {
        this.mModel = squad;
    }

    public String getYoutubeId() {
        return this.youtubeId;
    }

    public YouTubePlayerView getPlayerView(){
        return this.mYouTubePlayerView;
    }

    public String getChanelTitle() {
        return this.mChanelTitle;
    }

    public void setChanelTitle(String chanelTitle) {
        this.mChanelTitle = chanelTitle;
    }

    public int getShift() {
        return this.mShift;
    }

    /**
     * Shift and player move by the same offset, so squad time stays the same: shift 5000 to 5200
     * with the player 200 ms further on leaves (p+200)-5200 = p-5000.
     */
    public void shiftVideo(int offset) {
        this.mShift += offset;
        if(this.mYouTubePlayer != null)
            this.mYouTubePlayer.seekRelativeMillis(offset);
    }

    public void setMetadata(Metadata metadata) {
        // Null or equal metadata is ignored; a new value overwrites the channel title and flags
        // the model, but the text views are updated only when fillMetadataText runs.
        if( metadata != null && !metadata.equals(mMetadata) ) {
            this.mChanelTitle = metadata.channelTitle;
            mMetadata = metadata;
            if(this.mModel != null ) this.mModel.isMetaChanged = true;
        }
    }

    public Metadata getMetadata(){
        return this.mMetadata;
    }

    public void setThumbnailDrawable(Drawable thumbnailDrawable) {
        this.mThumbnailDrawable = thumbnailDrawable;
    }

    public Drawable getThumbnailDrawable(){
        return this.mThumbnailDrawable;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        Log.d(TAG, "YouTubePlayer.onInitializationSuccess mChanelTitle=" + mChanelTitle +
                " wasRestored=" + wasRestored + " provider=" + provider + " youTubePlayer=" + player);

        try {
            this.mYouTubePlayer = player;
            // Listeners are registered before any load so onLoaded, onPlaying and onPaused reach
            // this entry.
            this.mYouTubePlayer.setPlayerStateChangeListener(this);
            this.mYouTubePlayer.setPlaybackEventListener(this);
            this.mModel.onInitializationPlayer(this, true);

            // Start buffering
            if (!wasRestored) {
                if(this.requestedState == State.VIDEO_PLAYING){
                    if(this.requestedTime < 0 ) this.requestedTime = 0;
                    this.mYouTubePlayer.loadVideo(this.youtubeId, this.requestedTime);
                    this.requestedTime = -1;
                }else if(this.requestedState == State.VIDEO_PAUSED){
                    if(this.requestedTime < 0 ) this.requestedTime = 0;
                    this.mYouTubePlayer.cueVideo(this.youtubeId, this.requestedTime);
                    this.requestedTime = -1;
                }
            }
        } catch (IllegalStateException e) {
            // The player reference is already stored when an IllegalStateException is caught and
            // logged.
            Log.w(TAG, e.getMessage());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider youTubePlayer,
        YouTubeInitializationResult result) {
        // The model hears about the failure first; a recoverable error then shows the library's
        // dialog, any other error a toast built from the error_player format string.
        this.mModel.onInitializationPlayer(this, false);
        if (result.isUserRecoverableError()) {
            Dialog dialog = result.getErrorDialog(this.mActivity, RECOVERY_DIALOG_REQUEST);
            dialog.show();
        } else {
            String errorMessage =
                    String.format(this.mActivity.getString(R.string.error_player), result.toString());
            Toast.makeText(this.mActivity, errorMessage, Toast.LENGTH_LONG).show();
            Log.e(TAG, "YouTubePlayer onInitializationFailure : " + result);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView thumbnailView,
                                        YouTubeThumbnailLoader thumbnailLoader) {
        Log.d(TAG, "YouTubeThumbnailView.onInitializationSuccess youtubeId=" + youtubeId +
                " youTubeThumbnailView=" + thumbnailView + " thumbnailLoader=" + thumbnailLoader);
        // Kept so release can free the loader.
        this.mYouTubeThumbnailLoader = thumbnailLoader;

        thumbnailLoader.setVideo(this.youtubeId);
        thumbnailLoader.setOnThumbnailLoadedListener(this);
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView thumbnailView,
        YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            Dialog dialog = result.getErrorDialog(this.mActivity, RECOVERY_DIALOG_REQUEST);
            dialog.show();
        } else {
            String errorMessage =
                    String.format(this.mActivity.getString(R.string.error_player), result.toString());
            Toast.makeText(this.mActivity, errorMessage, Toast.LENGTH_LONG).show();
            Log.e(TAG, "YouTubeThumbnail onInitializationFailure : " + result);
        }
    }

    private static void setVisibilityAnimated(final View v, int visibility) {

        if( visibility == View.INVISIBLE ) {
            v.setAlpha(0f);
            v.animate().alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(View.INVISIBLE);
                            v.setAlpha(0f);
                        }
                    });
        }else if (visibility == View.VISIBLE) {
            v.setAlpha(1f);
            v.animate().alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(View.VISIBLE);
                            v.setAlpha(1f);
                        }
                    });
        }

        v.invalidate();
    }

    @Override
    public void onThumbnailLoaded(YouTubeThumbnailView thumbnail, String videoId) {
        // mThumbnailImageView must already exist, so this relies on initialize having run; the
        // drawable is cached so a later initialize reuses it without another load.
        this.mYouTubeThumbnailView = thumbnail;

        this.mThumbnailDrawable = this.mYouTubeThumbnailView.getDrawable();
        this.mThumbnailImageView.setImageDrawable(this.mThumbnailDrawable);

        // Only logs; the player is started through setActive, not from here.
        if(this.requestedState == State.VIDEO_PLAYING || this.requestedState == State.VIDEO_PAUSED) {
            if(this.mYouTubePlayerView != null) {
                Log.d(TAG, "onThumbnailLoaded mChanelTitle:" + this.mChanelTitle + " player:" + this.mYouTubePlayer);
            }
        }
    }

    @Override
    public void onThumbnailError(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
        Log.d(TAG, "onThumbnailError mChanelTitle:" + this.mChanelTitle + " player:" + this.mYouTubePlayer);
    }

    @Override
    public void onLoading() {
        Log.d(TAG, "onLoading mChanelTitle=" + this.mChanelTitle);
    }

    @Override
    public void onLoaded(String videoId) {
        Log.d(TAG, "onLoaded mChanelTitle=" + this.mChanelTitle);
        // For a paused request the position is moved back by one millisecond after the video
        // loads; requestedState is then cleared so later loads don't repeat this. mYouTubePlayer
        // is used without a null check.
        if (this.requestedState == State.VIDEO_PAUSED){
            this.mYouTubePlayer.seekRelativeMillis(-1);
        }
        this.requestedState = null;
        if (this.mYouTubePlayerView != null) {
            this.mYouTubePlayerView.setVisibility(View.VISIBLE);
        }else {
            Log.w(TAG, "onLoaded mChanelTitle:" + this.mChanelTitle + " id:" + videoId + " ,but playerView is null!");
        }
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted mChanelTitle=" + this.mChanelTitle);
    }

    @Override
    public void onVideoEnded() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "onPlaying mChanelTitle=" + this.mChanelTitle);
        // Each playback change is reported to both the model and the activity status.
        this.mModel.setState(State.VIDEO_PLAYING);
        this.mActivity.setStatus(State.VIDEO_PLAYING);
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused mChanelTitle=" + this.mChanelTitle);
        this.mModel.setState(State.VIDEO_PAUSED);
        this.mActivity.setStatus(State.VIDEO_PAUSED);

    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped mChanelTitle=" + this.mChanelTitle);
        // Only mModel is checked here, unlike onPlaying and onPaused.
        if(this.mModel != null ){
            this.mModel.setState(State.VIDEO_PAUSED);
            this.mActivity.setStatus(State.VIDEO_PAUSED);
        }
    }

    @Override
    public void onBuffering(boolean b) {
    }

    @Override
    public void onSeekTo(int i) {
    }

    /**
     * setActive accepts only VIDEO_PAUSED and VIDEO_PLAYING; UNINITIALIZED is the value mState
     * keeps.
     */
    public enum State {
        UNINITIALIZED,
        THUMBNAIL_LOADED,
        VIDEO_PAUSED,
        VIDEO_PLAYING
    }
}
