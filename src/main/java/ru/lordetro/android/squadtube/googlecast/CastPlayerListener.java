/*
 * Receives position updates from the YouTube player on the cast device and passes them, throttled,
 * to SquadWatchViewModel as REMOTE playback.
 */
package ru.lordetro.android.squadtube.googlecast;

import android.util.Log;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel;

public class CastPlayerListener extends AbstractYouTubePlayerListener {

    /**
     * Both fields start at zero, so the first update passes the time check. A first position of
     * exactly 0.0 is still skipped, because it equals lastSecondSent.
     */
    private long lastTimePlayingCalled = 0;
    private float lastSecondSent = 0;
    private SquadWatchViewModel mModel;

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {

        // Updates that arrive before setModel are dropped, and they leave the throttle fields
        // unchanged.
        if (mModel == null) {
            return;
        }

        long now =  System.currentTimeMillis();

        // report at most once a second and only when the position changed
        if ((now - lastTimePlayingCalled) > 1000 && second != lastSecondSent ) {
            lastTimePlayingCalled = now;
            // Seconds are converted to milliseconds; for example, 12.5 becomes 12500.0.
            mModel.videoPlaying(second*1000.0f, CastManager.PlaybackLocation.REMOTE);
            lastSecondSent = second;
            Log.d("REMOTE", "onCurrentSecond:" + second);
        }
    }

    public void setModel(SquadWatchViewModel mModel) {
        this.mModel = mModel;
    }
}
