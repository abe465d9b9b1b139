/*
 * Moves a YouTube player's position with the D-pad. The wrapper view holds the focus, and the
 * arrow keys shift the inner SeekBar's progress in seconds and report it through seekTo. The
 * centre or Enter key reports the current position through userSelect.
 */
package ru.lordetro.android.squadtube.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import ru.lordetro.android.squadtube.squadwatch.MySeekBar;

/**
 * The TV player's seek bar: it takes the focus itself; D-pad left and right move it by STEP_SECONDS and
 * seek, the centre key confirms the position.
 */
public class TvSeekBar extends MySeekBar {
    private static final int STEP_SECONDS = 10;
    private YouTubePlayerSeekBarListener mTvListener;

    public TvSeekBar(Context context) {
        this(context, null);
    }

    public TvSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        // The inner SeekBar must not take the focus, or it would get the arrow keys and move by
        // its own step.
        getSeekBar().setFocusable(false);
    }

    public void setYoutubePlayerSeekBarListener(YouTubePlayerSeekBarListener listener) {
        mTvListener = listener;
    }

    public void setInitalSeekBar(int currentSec, int endSec) {
        // Max is set first because setProgress clamps to the current max, so a small old max would
        // cut down currentSec.
        getSeekBar().setMax(endSec);
        getSeekBar().setProgress(currentSec);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SeekBar bar = getSeekBar();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // SeekBar clamps the progress to 0..max, so at 5 s a left press lands on 0, and 0 is
            // what seekTo gets.
            bar.setProgress(bar.getProgress() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? STEP_SECONDS : -STEP_SECONDS));
            if (mTvListener != null) mTvListener.seekTo(bar.getProgress());
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (mTvListener != null) mTvListener.userSelect(bar.getProgress());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
