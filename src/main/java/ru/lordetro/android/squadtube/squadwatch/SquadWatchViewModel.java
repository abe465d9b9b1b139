/*
 * Keeps the playback state of a set of time-aligned video streams and hands it to observers
 * through LiveData. Each entry gets one VideoStateModel, and one of these is current. Switching
 * streams maps the current position onto a shared zero timeline and then back through the target
 * entry's shift; if the target has not started or has already ended, a message command is posted
 * instead. Player callbacks update the models and drive show-UI and hide-UI commands. Rewind and
 * forward taps build up a total that a private HandlerThread applies once tapping stops, and that
 * thread writes mCurrentVideo as well as the callers.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.googlecast.CastManager;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.utils.TimeUtilities;

public class SquadWatchViewModel extends ViewModel {
    private static final String TAG = "vdnh.SquadWatchViewMdl";
    /**
     * Seconds between playback or a seek and the posting of the hide-UI command.
     */
    private static final int HIDE_UI_DELAY_SEC = 4;
    /**
     * Applied only by setCurrentVideo(String): the new stream is placed 2000 ms earlier on the
     * zero timeline than where the old one stood.
     */
    private static final int REWARD_SEC = 2;
    /**
     * Quiet period after the last seek tap before the built-up seconds are applied; it is also the
     * delay of each tap's runnable.
     */
    private static final int MAX_DURATION = 500; //ms
    public static final String COMMAND_HIDE_UI = "COMMAND_HIDE_UI";
    public static final String COMMAND_SHOW_UI = "COMMAND_SHOW_UI";
    public static final String COMMAND_PLAY = "COMMAND_PLAY";
    public static final String COMMAND_PAUSE = "COMMAND_PAUSE";
    public static final String COMMAND_REWIND = "COMMAND_REWIND";
    public static final String COMMAND_FORWARD = "COMMAND_FORWARD";
    public static final String COMMAND_SHOW_MESSAGE = "COMMAND_SHOW_MESSAGE";
    /**
     * Format arguments are the shortened channel title and then the formatted time.
     */
    public static final String COMMAND_SHOW_MESSAGE_NOT_STARTED_YET = "Стрим %1$s начнётся через %2$s";
    public static final String COMMAND_SHOW_MESSAGE_FINISHED = "Стрим %1$s закончился";
    public static final String COMMAND_SHOW_MESSAGE_FINISHED_TIME_AGO = "Стрим %1$s закончился %2$s назад";
    private final MutableLiveData<VideoEntry[]> mVideoEntriesLiveData = new MutableLiveData<>();
    private final MutableLiveData<VideoStateModel> mCurrentVideoLiveData = new MutableLiveData<>();
    private final MutableLiveData<VideoStateModel> mRemoteVideoLiveData = new MutableLiveData<>();
    private final MutableLiveData<CastManager.PlaybackLocation> mCurrentLocationLiveData = new MutableLiveData<>();
    private CastManager.PlaybackLocation mCurrentLocation;
    /**
     * Stays true until a hide command has actually been posted, and postCommandShowUi sets it
     * back; videoPlaying schedules a hide only while it is true.
     */
    private boolean needHideUICommand = true;

    private VideoStateModel mCurrentVideo;
    /**
     * One model per entry, in the order of the constructor array; models keep their own positions
     * while they are not current.
     */
    private final @NonNull VideoStateModel[] videoModels;

    private final MutableLiveData<Command> mCommandLiveData = new MutableLiveData<>();
    private final Object hideObject = new Object();
    /**
     * Wall-clock deadline after which a pending hide may fire; 0 cancels it.
     */
    private long hideAfterMillis;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Volatile because the tap fields are set on the calling thread and read and cleared on the
     * handler thread.
     */
    private volatile SeekTap mRewindTap;
    private volatile SeekTap mForwardTap;

    public static class VideoStateModel {
        public VideoEntry video;
        public int maxMillis = 0;
        public int currentMillis = 0;
        public PlayerState state = PlayerState.PAUSED;
        public CastManager.PlaybackLocation location;

        /**
         * Copies every field except location; the VideoEntry reference is shared, not duplicated.
         */
        public VideoStateModel getClone() {
            VideoStateModel clone = new VideoStateModel();
            clone.currentMillis = this.currentMillis;
            clone.state = this.state;
            clone.video = this.video;
            clone.maxMillis = this.maxMillis;
            return clone;
        }

        public VideoStateModel() {
        }

        public enum PlayerState{
            PLAY,
            PAUSED
        }

    }

    /**
     * The array must be non-empty, because the first model becomes current. Each model starts at
     * its entry's own shift, and the handler thread is started here, which is why onCleared quits
     * it.
     */
    public SquadWatchViewModel(VideoEntry[] videos){
        mVideoEntriesLiveData.setValue(videos);

        videoModels = new VideoStateModel[videos.length];
        for(int i = 0; i < videos.length; i++){
            videoModels[i] = new VideoStateModel();
            videoModels[i].video = videos[i];
            videoModels[i].currentMillis = videos[i].getShift();

        }

        mCurrentVideo = videoModels[0];
        setLocation(CastManager.PlaybackLocation.LOCAL);

        startHandlerThread();
    }

    public void setLocation(CastManager.PlaybackLocation location) {
        mCurrentLocation = location;
        // The field changes at once, so videoPlaying filters by the new location right away, while
        // observers receive the change asynchronously.
        mCurrentLocationLiveData.postValue(location);
    }

    public LiveData<VideoEntry[]> getVideos() {
        return mVideoEntriesLiveData;
    }

    public LiveData<VideoStateModel> getCurrentVideo() {
        return mCurrentVideoLiveData;
    }

    public LiveData<VideoStateModel> getRemoteVideo() {
        return mRemoteVideoLiveData;
    }

    public LiveData<CastManager.PlaybackLocation> getLocation() {
        return mCurrentLocationLiveData;
    }

    public void setMillis(int millis){
        if (mCurrentVideo == null){ return; }
        mCurrentVideo.currentMillis = millis;
    }

    /**
     * Converts the current position to the zero timeline and subtracts 2000 ms. For example, a
     * zero-timeline position of 60000 is passed on as 58000.
     */
    public void setCurrentVideo(String videoId){
        if (mCurrentVideo.video == null){ return; }
        int newZeroTimeLineMillis = mCurrentVideo.video.getZeroTimeLineMillis(mCurrentVideo.currentMillis);
        newZeroTimeLineMillis -= (REWARD_SEC * 1000);
        setCurrentVideo(videoId, newZeroTimeLineMillis);
    }

    /**
     * When isZeroTime is false, millis is on the target video's own timeline and is converted to
     * the zero timeline first.
     */
    public void setCurrentVideo(String videoId, int millis, boolean isZeroTime){
        VideoStateModel model = findModel(videoId);
        if (model == null){ return; }
        setCurrentVideo(videoId, isZeroTime ? millis : model.video.getZeroTimeLineMillis(millis));
    }

    /**
     * There are three outcomes: the target has not started yet (a message, current unchanged), the
     * target is past its end (a message, current unchanged), or the switch happens.
     */
    public void setCurrentVideo(String videoId, int newZeroTimeLineMillis){
        if (videoModels == null || videoModels.length == 0) {return;}

        VideoStateModel nextVideo = findModel(videoId);
        if (nextVideo == null){ return; }

        // Carries play or pause across the switch; this is written even when the switch is
        // refused.
        nextVideo.state = mCurrentVideo.state;

        int modelShift = nextVideo.video.getShift(newZeroTimeLineMillis);
        // Integer.MIN_VALUE means the stream has not started yet at this point of the timeline
        if (modelShift == Integer.MIN_VALUE){
            String prettyTime = TimeUtilities.formatTime(nextVideo.video.getMillisToStart(newZeroTimeLineMillis) / 1000);
            String message = String.format(COMMAND_SHOW_MESSAGE_NOT_STARTED_YET, Author.optimizeChannelTitle(nextVideo.video.getMetadata().channelTitle), prettyTime);
            Log.d(TAG, message);
            mCommandLiveData.postValue(new Command(COMMAND_SHOW_MESSAGE, message));
        } else {
            // For example, zero-timeline 58000 with a shift of -10000 gives 48000; a negative
            // result is clamped to 0.
            int currentMillis = newZeroTimeLineMillis + modelShift;
            currentMillis = (currentMillis < 0) ? 0 : currentMillis;

            // A maxMillis of 0 means the duration is not yet known, so no end check is made.
            if (nextVideo.maxMillis != 0 && currentMillis > nextVideo.maxMillis){
                String prettyTime = TimeUtilities.formatTime((currentMillis - nextVideo.maxMillis) / 1000);
                String message = String.format(COMMAND_SHOW_MESSAGE_FINISHED_TIME_AGO, Author.optimizeChannelTitle(nextVideo.video.getMetadata().channelTitle), prettyTime);
                Log.d(TAG, message);
                mCommandLiveData.postValue(new Command(COMMAND_SHOW_MESSAGE, message));
            } else {
                nextVideo.currentMillis = currentMillis;
                mCurrentVideo = nextVideo;
                mCurrentVideoLiveData.postValue(mCurrentVideo);
                // Returns early so the fallback post below does not run a second time.
                return;
            }
        }

        // On a refused switch this re-posts the unchanged current model, so observers can stay on
        // or return to the old video.
        mCurrentVideoLiveData.postValue(mCurrentVideo);
    }


    public void videoPlaying(float millis) {
        if (mCurrentVideo == null){ return; }
        // These overloads without a location always report LOCAL.
        videoPlaying(mCurrentVideo.video.getVideoId(), millis, CastManager.PlaybackLocation.LOCAL);
    }

    public void videoPlaying(float errorMillis, CastManager.PlaybackLocation location){
        if (mCurrentVideo == null){ return; }
        videoPlaying(mCurrentVideo.video.getVideoId(), errorMillis, location);
    }

    public void videoPlaying(String videoId, float millis){
        videoPlaying(videoId, millis, CastManager.PlaybackLocation.LOCAL);
    }

    public void videoPlaying(String videoId, float millis, CastManager.PlaybackLocation location) {
        // Updates from a location that is not the current one are dropped, for example local
        // player ticks while casting.
        if (location != mCurrentLocation){ return; }

        VideoStateModel model = findModel(videoId);
        if (model == null){ return; }

        model.state = VideoStateModel.PlayerState.PLAY;
        model.currentMillis = (int) millis;
        model.location = mCurrentLocation;

        // Only remote updates are posted, and the posted object is the live model, not a clone;
        // local updates change the model without notifying anyone.
        if (CastManager.PlaybackLocation.REMOTE == location){
            mRemoteVideoLiveData.postValue(model);
        }

        // While a future deadline is pending no new hide is scheduled, so steady playback ticks
        // schedule at most one hide per window.
        if (needHideUICommand && System.currentTimeMillis() > hideAfterMillis){
            postCommandHideUi(HIDE_UI_DELAY_SEC);
        }
    }

    public void videoPaused(int millis) {
        if (mCurrentVideo == null) {return;}
        videoPaused(mCurrentVideo.video.getVideoId(), millis);
    }

    public void videoPaused(String videoId, int millis) {
        VideoStateModel model = findModel(videoId);
        if (model == null) {return;}
        model.currentMillis = millis;
        model.state = VideoStateModel.PlayerState.PAUSED;
        // Showing the UI also cancels any pending hide, because postCommandShowUi resets
        // hideAfterMillis.
        postCommandShowUi();
    }

    private
    @Nullable
    VideoStateModel findModel(String id) {
        // Linear search that returns the first model whose video id matches; id must be non-null.
        for (VideoStateModel model : videoModels) {
            if (id.equals(model.video.getVideoId())) {
                return model;
            }
        }

        return null;
    }

    /**
     * The current model becomes a copy that is not in videoModels, so later updates made by id
     * change the array entry and not this copy.
     */
    public void setCurrentVideoState(VideoStateModel videoModel){
        if (videoModel == null) { return; }
        VideoStateModel clone = videoModel.getClone();
        if (clone.video == null){
            clone.video = mCurrentVideo.video;
        }
        mCurrentVideo = clone;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Quitting the looper drops any pending tap and hide runnables, so none runs after the
        // model is cleared.
        mHandlerThread.quit();
    }

    public LiveData<Command> getCommands() {
        return mCommandLiveData;
    }

    private void startHandlerThread() {
        mHandlerThread = new HandlerThread("vdnh.SquadWatchViewMdl HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Taps built up within MAX_DURATION of each other become one negative total. For three taps of
     * 10 s each, sec becomes -30. Each runnable fires 500 ms after its own tap, but earlier ones
     * see the later startTime and return, so only the last one applies -30.
     */
    public void rewind(int pressSeconds) {
        Log.d(TAG, "rewind");
        // A rewind discards any forward total that is still building.
        mForwardTap = null;

        if (mRewindTap == null) {
            mRewindTap = new SeekTap();
        }

        mRewindTap.startTime = System.currentTimeMillis();
        mRewindTap.sec -= pressSeconds;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read once, since a forward tap on the UI thread may clear the field meanwhile.
                SeekTap rewindTap = mRewindTap;
                if (rewindTap == null) {
                    return;
                }

                // Allows 1 ms of slack between the delay and the wall-clock check, so the runnable
                // for the latest tap still applies.
                if (System.currentTimeMillis() - rewindTap.startTime < MAX_DURATION - 1) {
                    return;
                }

                int sec = rewindTap.sec;
                mRewindTap = null;
                mCommandLiveData.postValue(new Command(COMMAND_REWIND, sec));
                // sec is negative here; the position is clamped at 0 but not checked against
                // maxMillis.
                mCurrentVideo.currentMillis += sec*1000;
                if (mCurrentVideo.currentMillis < 0) mCurrentVideo.currentMillis = 0;
                // Posts a clone, so observers do not see later changes made to mCurrentVideo.
                mCurrentVideoLiveData.postValue(mCurrentVideo.getClone());
            }
        }, MAX_DURATION);

        if (mCurrentVideo.state == VideoStateModel.PlayerState.PLAY){
            postCommandHideUi(HIDE_UI_DELAY_SEC);
        }
    }

    /**
     * Mirrors rewind with a positive total; the resulting position is not clamped to maxMillis.
     */
    public void forward(int pressSeconds) {
        Log.d(TAG, "forward");
        mRewindTap = null;

        if (mForwardTap == null) {
            mForwardTap = new SeekTap();
        }

        mForwardTap.startTime = System.currentTimeMillis();
        mForwardTap.sec += pressSeconds;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SeekTap forwardTap = mForwardTap;
                if (forwardTap == null) {
                    return;
                }

                if (System.currentTimeMillis() - forwardTap.startTime < MAX_DURATION - 1) {
                    return;
                }

                int sec = forwardTap.sec;
                mForwardTap = null;
                mCommandLiveData.postValue(new Command(COMMAND_FORWARD, sec));
                mCurrentVideo.currentMillis += sec*1000;
                mCurrentVideoLiveData.postValue(mCurrentVideo.getClone());
            }
        }, MAX_DURATION);

        if (mCurrentVideo.state == VideoStateModel.PlayerState.PLAY){
            postCommandHideUi(HIDE_UI_DELAY_SEC);
        }
    }


    /**
     * Only records the position; no command or LiveData update is posted.
     */
    public void seekTo(int currentMillis) {
        if (mCurrentVideo != null) {
            mCurrentVideo.currentMillis = currentMillis;
        }
    }

    public void play() {
        if (mCurrentVideo != null && mCurrentVideo.video != null) {
            mCurrentVideo.state = VideoStateModel.PlayerState.PLAY;
            mCommandLiveData.postValue(new Command(COMMAND_PLAY, mCurrentVideo.video.getVideoId()));
        }
    }

    public void pause() {
        if (mCurrentVideo != null) {
            Log.d(TAG, "paused : " + mCurrentVideo.currentMillis);
            mCurrentVideo.state = VideoStateModel.PlayerState.PAUSED;
            // Unlike play, this reads video without a null check.
            mCommandLiveData.postValue(new Command(COMMAND_PAUSE, mCurrentVideo.video.getVideoId()));
        }
    }

    private void postCommandShowUi(){
        mCommandLiveData.postValue(new Command(COMMAND_SHOW_UI, null));
        // Resetting the deadline to 0 makes any pending hide runnable return without posting.
        needHideUICommand = true;
        hideAfterMillis = 0;
    }

    /**
     * Each call posts a new runnable, but all of them check the one shared deadline, so when calls
     * overlap only the runnable that fires after the latest deadline posts the command. The extra
     * 1 ms makes it fire strictly after its own deadline, so the comparison below passes.
     */
    private void postCommandHideUi(int delaySec){
        int delayMillis = delaySec * 1000;
        hideAfterMillis = System.currentTimeMillis() + delayMillis;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hideAfterMillis == 0) {
                    return;
                }

                if (hideAfterMillis < System.currentTimeMillis()){
                    mCommandLiveData.postValue(new Command(COMMAND_HIDE_UI, null));
                    needHideUICommand = false;
                    hideAfterMillis = 0;
                }
            }
        }, delayMillis + 1);
    }

    public void setShowUI() {
        postCommandShowUi();
    }

    public void hideUIWithDelay(){
        postCommandHideUi(HIDE_UI_DELAY_SEC);
    }

    /**
     * Setting 0 turns off the past-end checks for this model.
     */
    public void setMaxMillis(String videoId, int maxMillis){
        VideoStateModel model = findModel(videoId);
        if (model == null) {return;}
        model.maxMillis = maxMillis;
    }

    public void setMaxMillis(int maxMillis){
        if (mCurrentVideo == null){ return; }
        mCurrentVideo.maxMillis = maxMillis;
    }

    public void videoEnded(String videoId) {
        VideoStateModel model = findModel(videoId);
        if (model == null) {return;}
        // Only posts a message; the model's state is left unchanged.
        String message = String.format(COMMAND_SHOW_MESSAGE_FINISHED, Author.optimizeChannelTitle(model.video.getMetadata().channelTitle));
    Log.d(TAG, message);
        mCommandLiveData.postValue(new Command(COMMAND_SHOW_MESSAGE, message));
    }

    public void videoEnded() {
        if (mCurrentVideo == null || mCurrentVideo.video == null){ return; }
        videoEnded(mCurrentVideo.video.getVideoId());
    }

    /**
     * key is one of the COMMAND_ constants. value is the video id for play and pause, the total
     * seconds for rewind and forward, the message text for messages, and null for show-UI and
     * hide-UI.
     */
    public class Command {
        public String key;
        public Object value;

        Command(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Holds the running seconds total and the time of the latest tap.
     */
    private class SeekTap {
        int sec = 0;
        long startTime;
    }

    /**
     * Passing 0 cancels a pending hide; a future time postpones it.
     */
    public void setHideAfterMillis(long millis) {
        hideAfterMillis = millis;
    }

    /**
     * Returns where the given video stands at the current point of the zero timeline: 0 when it
     * has not started or when the current or given video is unknown, and maxMillis when it is past
     * its end. Unlike setCurrentVideo, it adds no 2000 ms offset.
     */
    public int getVideoEntryTimeMillis(VideoEntry video) {

        if (mCurrentVideo == null || mCurrentVideo.video == null){ return 0; }

        int zeroTimeLineMillis = mCurrentVideo.video.getZeroTimeLineMillis(mCurrentVideo.currentMillis);
        VideoStateModel model = findModel(video.getVideoId());
        if (model == null){ return 0; }

        int shift = model.video.getShift(zeroTimeLineMillis);
        if (shift == Integer.MIN_VALUE){ return 0; }

        int currentMillis = zeroTimeLineMillis + shift;

        currentMillis = (currentMillis < 0) ? 0 : currentMillis;
        if (model.maxMillis != 0 && currentMillis > model.maxMillis){
            return model.maxMillis;
        }

        return currentMillis;
    }
}
