package ru.lordetro.android.squadtube.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the status and navigation bars of an activity, as the older watch screens' hideUI did.
 */
public class FullScreenHelper {
    private final Activity mActivity;

    public FullScreenHelper(Activity activity) {
        mActivity = activity;
    }

    public void enterFullScreen() {
        enterFullScreen(false);
    }

    /**
     * With sticky, the bars that a swipe brings back hide again by themselves.
     */
    public void enterFullScreen(boolean sticky) {
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | (sticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
        mActivity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
