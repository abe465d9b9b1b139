/*
 * Serializes YouTube player initialization through one shared dispatcher so that a new player
 * replaces the one currently active. The first request runs at once; each later request becomes a
 * Task that sleeps briefly and is kept only if no newer request arrived meanwhile. A background
 * TaskProcessor polls for that kept task and starts it once the state is READY again. Starting
 * releases the previous player on the handler thread, marks the state INITIALIZATION and posts
 * initialize() with the dispatcher as callback. The success and failure callbacks set READY and
 * forward the result to the listener stored for the active id.
 */
package ru.lordetro.android.squadtube;

import android.os.Handler;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.HashMap;

public class PlayerDispatcher implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener  {
private static final String TAG = "PlayerDispatcher";
    /**
     * Replaced on every getInstance(handler) call, so release() and initialize() are posted to the
     * most recently supplied handler.
     */
    private static Handler sHandler;
    private static PlayerDispatcher dispatcher;
/**
 * Keyed by youtube id, but the callbacks look up mActiveYoutubeId, so a result goes to the
 * listener of whichever id is active when it arrives.
 */
private HashMap<String, YouTubePlayer.OnInitializedListener> mInitListeners;
private HashMap<String, YouTubePlayer> mPlayers;

private String mActiveYoutubeId;
/**
 * Volatile because the TaskProcessor thread reads it while callbacks on the handler thread write
 * it.
 */
private volatile State mActiveState;

private TaskProcessor taskProcessor;

/**
 * Single slots: a newer request overwrites delayedTask, and only the task still held there after
 * its sleep moves into waitingTask.
 */
private volatile Task delayedTask;
private volatile Task waitingTask;
private static volatile boolean stopTaskProcessor;

    private PlayerDispatcher(Handler handler){
        sHandler = handler;
        mInitListeners = new HashMap<String, YouTubePlayer.OnInitializedListener>();
        mPlayers = new HashMap<String, YouTubePlayer>();
        mActiveState = State.READY;

        taskProcessor = new TaskProcessor();
        new Thread(taskProcessor).start();
    }

/**
 * Creates the instance and its processor thread only while dispatcher is null; the handler is
 * swapped in every time.
 */
public static PlayerDispatcher getInstance(Handler handler){
        if(dispatcher == null){
            dispatcher = new PlayerDispatcher(handler);
        }
        sHandler = handler;
        return dispatcher;
}

/**
 * Returns null until getInstance(handler) has run once.
 */
public static PlayerDispatcher getInstance(){
        return dispatcher;
}

    public void initPlayer(YouTubePlayerView playerView, String youtubeId, YouTubePlayer.OnInitializedListener initListener) {
        // mActiveYoutubeId is null only before the first init, so every later request takes the
        // delayed path.
        if (mActiveYoutubeId == null) {
            initNow(playerView, youtubeId, initListener);
        } else {
            synchronized (mActiveYoutubeId) {
                initLater(playerView, youtubeId, initListener);
            }
        }

    }

    /**
     * Example: requests A, B and C arrive within 50 ms; each overwrites delayedTask, so when A and
     * B wake it holds C and only C becomes waitingTask.
     */
    private void initLater(YouTubePlayerView playerView, String youtubeId, YouTubePlayer.OnInitializedListener initListener){
        Log.d(TAG, "initLater:" + ((VideoEntryOld) initListener).getChanelTitle());
        Task task = new Task();
        task.whatToDo = task.INIT;
        task.playerView = playerView;
        task.youtubeId = youtubeId;
        task.initListener = initListener;
        delayedTask = task;
        new Thread(task).start();

}

/**
 * Returns false and changes nothing while an initialization is still pending.
 */
private boolean initNow(final YouTubePlayerView playerView, final String youtubeId, YouTubePlayer.OnInitializedListener initListener){
    Log.d(TAG, "initNow:" + ((VideoEntryOld) initListener).getChanelTitle());
    if( mActiveState == State.READY){
        final YouTubePlayer activePlayer = mPlayers.get(mActiveYoutubeId);
        if (activePlayer != null){
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activePlayer.release();
                        }
                    });
            // Removed from the map right away, while the release itself runs later on the handler
            // thread.
            mPlayers.remove(mActiveYoutubeId);
        }
        mActiveYoutubeId =youtubeId;
        // Stored before initialize is posted so the callback can find the listener.
        mInitListeners.put(youtubeId,initListener);
        // Stays INITIALIZATION until onInitializationSuccess or onInitializationFailure sets READY,
        // which holds back the task processor meanwhile.
        mActiveState = State.INITIALIZATION;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                playerView.initialize(youtubeId, dispatcher);
            }
        });
        return true;
    } else {
        Log.d(TAG, "Can't initNow active player not ready.");
        return false;
    }

}

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
        Log.d(TAG, "onInitializationSuccess");
        // The player is stored under the id that is active when the callback fires.
        mPlayers.put(mActiveYoutubeId, youTubePlayer);
        mActiveState = State.READY;
        mInitListeners.get(mActiveYoutubeId).onInitializationSuccess(provider, youTubePlayer, b);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Log.d(TAG, "onInitializationFailure");
        mActiveState = State.READY;
        mInitListeners.get(mActiveYoutubeId).onInitializationFailure(provider,youTubeInitializationResult);
    }

    /**
     * These playback and state callbacks only log.
     */
    @Override
    public void onPlaying() {
        Log.d(TAG, "onPlaying");
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped");
    }

    @Override
    public void onBuffering(boolean b) {
        Log.d(TAG, "onBuffering");
    }

    @Override
    public void onSeekTo(int i) {
        Log.d(TAG, "onSeekTo");
    }

    @Override
    public void onLoading() {
        Log.d(TAG, "onLoading");
    }

    @Override
    public void onLoaded(String s) {
        Log.d(TAG, "onLoaded");
    }

    @Override
    public void onAdStarted() {
        Log.d(TAG, "onAdStarted");
    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted");
    }

    @Override
    public void onVideoEnded() {
        Log.d(TAG, "onVideoEnded");
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        Log.d(TAG, "onError");
    }

    /**
     * Polls every 500 ms, so a waiting request can sit up to that long after READY before it
     * starts.
     */
    class  TaskProcessor implements Runnable {

        private static final long TIME_TO_SLEEP = 500L;

        @Override
        public void run() {
            while(!stopTaskProcessor){
                try {
                    Thread.sleep(TIME_TO_SLEEP);
                } catch (InterruptedException e) {
                    Log.e(TAG, "TaskProcessor", e);
                }

                if( waitingTask != null ){
                    if(mActiveState == State.READY){
                        // The slot is cleared before processing so the same task is not run twice.
                        Task tmpTask = waitingTask;
                        waitingTask = null;
                        processTask(tmpTask);
                    }
                }

            }

        }

        /**
         * Only INIT acts; any other whatToDo value does nothing.
         */
        private void processTask(Task task){
            if (task.whatToDo == task.INIT){
                initNow(task.playerView,task.youtubeId,task.initListener);
            }
        }
    }

    class Task implements Runnable{

        private static final long TIME_TO_SLEEP = 50L;
        private int INIT = 0;
        private int LOAD = 1;
        public int whatToDo;
        public YouTubePlayerView playerView;
        public String youtubeId;
        public YouTubePlayer.OnInitializedListener initListener;

        @Override
        public void run() {
            try {
                Thread.sleep(TIME_TO_SLEEP);
            } catch (InterruptedException e) {
                Log.e(TAG, "Task", e);
            }
            // only the most recently delayed task gets queued for processing
            if(equals(delayedTask)){
                waitingTask = this;
                delayedTask = null;
            }
        }
    }


    enum State {
        INITIALIZATION,
        READY;
    }

}
