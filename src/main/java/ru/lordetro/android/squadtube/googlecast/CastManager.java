/*
 * Keeps one process-wide holder of Google Cast state and connects it to the watch screen. The host
 * activity calls onCreate, which registers the session listener and sets up the cast button. Once
 * Google Play services passes its check, onCreate also builds a ChromecastYouTubePlayerContext
 * around a SimpleChromecastConnectionListener. Video states and commands given to process go to
 * that listener. Session outcomes set the playback location to REMOTE or LOCAL and push it to the
 * view model given through setModel.
 */
package ru.lordetro.android.squadtube.googlecast;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.chromecast.chromecastsender.ChromecastYouTubePlayerContext;
import com.pierfrancescosoffritti.androidyoutubeplayer.chromecast.chromecastsender.utils.PlayServicesUtils;

import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel;

public class CastManager {

    public enum PlaybackState {PLAYING, PAUSED, BUFFERING, IDLE}

    public enum PlaybackLocation {LOCAL, REMOTE}

    private static final String TAG = "vdnh.CastManager";
    private CastSession mCastSession;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private PlaybackState mPlaybackState;
    private PlaybackLocation mLocation;
    private CastContext mCastContext;
    private CastPlayerListener mPlayerListener;
    private SquadWatchViewModel mModel;


    private ChromecastYouTubePlayerContext mPierContext;
    private SimpleChromecastConnectionListener mPierListener;

    /**
     * onActivityResult compares the incoming request code against this value before it retries the
     * availability check.
     */
    private static final int GOOGLE_PLAY_SERVICES_AVAILABILITY_REQUEST_CODE = 1;

    private static CastManager INSTANCE;

    public static CastManager getInstance() {
        if ( INSTANCE == null) {

            INSTANCE = new CastManager();
            // The listener is built here, on the first getInstance call, because onCreate
            // registers it with the session manager and it must already exist.
            INSTANCE.setupSessionListener();
        }
        return INSTANCE;
    }

    /**
     * Registers mSessionManagerListener on the shared CastContext. initChromecast runs only from
     * the check's callback, so until then mPierListener stays null and process calls are dropped.
     */
    public void onCreate(final Activity activity, MediaRouteButton googleCastButton, View samsungCastButton) {

        mCastContext = CastContext.getSharedInstance(activity);
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), googleCastButton);

        PlayServicesUtils.checkGooglePlayServicesAvailability(activity,
                GOOGLE_PLAY_SERVICES_AVAILABILITY_REQUEST_CODE, new Runnable() {
                    @Override
                    public void run() {
                        initChromecast(activity);
                    }
                });

    }

    /**
     * When the request code matches, repeats the availability check, so casting can start once the
     * user has resolved the Play services problem.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode == GOOGLE_PLAY_SERVICES_AVAILABILITY_REQUEST_CODE) {

            PlayServicesUtils.checkGooglePlayServicesAvailability(activity,
                    GOOGLE_PLAY_SERVICES_AVAILABILITY_REQUEST_CODE, new Runnable() {
                        @Override
                        public void run() {
                            initChromecast(activity);
                        }
                    });
        }
    }

    public void onPause(Context context) {

        //NOP
    }

    public void onResume(Context context) {

        //NOP

    }

    /**
     * The null check covers a call made before onCreate has set mCastContext.
     */
    public void onDestroy() {
        if (mCastContext != null) {
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

    }

    /**
     * Both process overloads drop their input while mPierListener is null, which is the case until
     * initChromecast has run.
     */
    public void process(SquadWatchViewModel.VideoStateModel vsm) {

        if ( mPierListener != null) {
            mPierListener.process(vsm);
        }
    }

    public void process(SquadWatchViewModel.Command command) {

        if ( mPierListener != null) {
            mPierListener.process(command);
        }
    }

    /**
     * Releases any earlier context first. Checks that pass from both onCreate and onActivityResult
     * therefore leave only one player context, tied to a fresh listener.
     */
    private void initChromecast(Context context) {

        if (mPierContext != null) {
            mPierContext.release();
        }

        mPierListener = new SimpleChromecastConnectionListener();

        CastContext castContext = CastContext.getSharedInstance(context);
        mPierContext = new ChromecastYouTubePlayerContext(
                castContext.getSessionManager(),
                mPierListener
        );
    }


    /**
     * Returns null until setModel has been called.
     */
    CastPlayerListener getPlayerListener() {
        return mPlayerListener;
    }

    /**
     * Stores the location and copies it into the view model when one is set.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {

        mLocation = location;
        if (mModel != null) {

            mModel.setLocation(location);
        }

        Log.d(TAG, "Location:" + mLocation);
    }

    /**
     * Creates a new player listener on every call, so a listener fetched earlier keeps pointing at
     * the previous model.
     */
    public void setModel(SquadWatchViewModel mModel) {

        this.mModel = mModel;
        mPlayerListener = new CastPlayerListener();
        mPlayerListener.setModel(mModel);
    }

    private void setupSessionListener() {

        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession castSession, int i) {
                Log.d(TAG, "onSessionEnded error:" + i + " " + CastManager.this);
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession castSession, boolean b) {
                Log.d(TAG, "onSessionResumed wasSuspended:" + b);
                onApplicationConnected(castSession);
            }

            @Override
            public void onSessionResumeFailed(CastSession castSession, int i) {
                Log.d(TAG, "onSessionResumeFailed error:" + i);
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession castSession, String s) {
                Log.d(TAG, "onSessionStarted sessionId:" + s + " " + CastManager.this);
                onApplicationConnected(castSession);
            }

            @Override
            public void onSessionStartFailed(CastSession castSession, int i) {
                Log.d(TAG, "onSessionStartFailed error:" + i);
                onApplicationDisconnected();

            }

            // The starting, ending, resuming and suspended events are only logged. State changes
            // come from the outcome callbacks: started, resumed, ended and the two failures.
            @Override
            public void onSessionStarting(CastSession castSession) {
                Log.d(TAG, "onSessionStarting session:" + castSession + " " + CastManager.this);
            }

            @Override
            public void onSessionEnding(CastSession castSession) {
                Log.d(TAG, "onSessionEnding session:" + castSession);
            }

            @Override
            public void onSessionResuming(CastSession castSession, String s) {
                Log.d(TAG, "onSessionResuming session:" + castSession);
            }

            @Override
            public void onSessionSuspended(CastSession castSession, int i) {
                Log.d(TAG, "onSessionSuspended reason:" + i + " session:" + castSession);
            }

            // If the state is already PLAYING, the new session is stored but the location stays as
            // it is. Otherwise the state resets to IDLE and the location becomes REMOTE.
            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                if (mPlaybackState == PlaybackState.PLAYING) {
                    return;
                } else {
                    mPlaybackState = PlaybackState.IDLE;
                    updatePlaybackLocation(PlaybackLocation.REMOTE);
                }

            }

            // Shared by session end and both failure callbacks. It resets the state to IDLE and
            // the location to LOCAL, and mCastSession keeps the last session it held.
            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                mPlaybackState = PlaybackState.IDLE;
                mLocation = PlaybackLocation.LOCAL;
            }

        };
    }

}
