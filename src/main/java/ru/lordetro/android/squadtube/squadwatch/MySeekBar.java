/*
 * A horizontal LinearLayout built in code: current-time label, then the seek bar filling the
 * remaining width, then the duration label. Attached to a player as a YouTubePlayerListener, it
 * uses only three callbacks: duration sets the bar's max, each current-second tick sets its
 * progress, and the loaded fraction sets its secondary progress. All values are whole seconds.
 * Touch start and stop on the bar set and clear mSeeking, which keeps ticks from moving the thumb
 * during a drag, and the drop position is reported to the listener.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

import ru.lordetro.android.squadtube.utils.TimeUtilities;

/**
 * The player's seek bar in seconds, with the current time and the duration beside it. It follows the
 * player's ticks except while the user drags it; the dropped position goes to the listener.
 */
public class MySeekBar extends LinearLayout implements YouTubePlayerListener {
    private final TextView mCurrentTime;
    private final TextView mDuration;
    private final SeekBar mSeekBar;
    /**
     * True from touch start to touch stop; while true, player ticks leave the thumb alone.
     */
    private boolean mSeeking = false;
    /**
     * Optional; while null, a drop is not reported anywhere.
     */
    private YouTubePlayerSeekBarListener mListener;

    public MySeekBar(Context context) {
        this(context, null);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Centers the two labels vertically against the taller seek bar.
        setGravity(Gravity.CENTER_VERTICAL);
        mCurrentTime = new TextView(context);
        mDuration = new TextView(context);
        mSeekBar = new SeekBar(context);
        // The current time starts at formatted 0; the duration label stays empty until
        // onVideoDuration.
        mCurrentTime.setText(TimeUtilities.formatTime(0));
        addView(mCurrentTime);
        // Width 0 with weight 1 gives the bar all the width the two labels leave free.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mDuration);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for player ticks and for drags alike, so during a drag the label shows the
                // target time.
                mCurrentTime.setText(TimeUtilities.formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared before notifying, so the next tick can move the thumb again.
                mSeeking = false;
                // The listener gets the drop position in whole seconds.
                if (mListener != null) mListener.seekTo(seekBar.getProgress());
            }
        });
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    public void setYoutubePlayerSeekBarListener(YouTubePlayerSeekBarListener listener) {
        mListener = listener;
    }

    @Override
    public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float second) {
        // The cast truncates, so 12.9 s shows as 12, and ticks are skipped during a drag.
        if (!mSeeking) mSeekBar.setProgress((int) second);
    }

    @Override
    public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float duration) {
        // A duration of 125.7 s gives max 125 and a label formatted from 125.
        mSeekBar.setMax((int) duration);
        mDuration.setText(TimeUtilities.formatTime((int) duration));
    }

    @Override
    public void onVideoLoadedFraction(@NonNull YouTubePlayer youTubePlayer, float loadedFraction) {
        // The fraction scales by the current max: 0.4 of 125 gives 50. Before any duration
        // arrives, the SeekBar's default max of 100 gives 40.
        mSeekBar.setSecondaryProgress((int) (loadedFraction * mSeekBar.getMax()));
    }

    /**
     * The remaining callbacks are required by the interface and do nothing here.
     */
    @Override public void onReady(@NonNull YouTubePlayer youTubePlayer) { }

    @Override public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) { }

    @Override public void onPlaybackQualityChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackQuality quality) { }

    @Override public void onPlaybackRateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackRate rate) { }

    @Override public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) { }

    @Override public void onVideoId(@NonNull YouTubePlayer youTubePlayer, @NonNull String videoId) { }

    @Override public void onApiChange(@NonNull YouTubePlayer youTubePlayer) { }
}
