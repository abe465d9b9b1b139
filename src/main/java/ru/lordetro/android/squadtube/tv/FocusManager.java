/*
 * Keeps one shared, lazily created list of views that should take part in focus navigation, and
 * sends their focus changes to a single listener that only logs them. Views are registered in
 * order with addView, and setDefaultFocus requests focus on whichever was registered first that is
 * still in the list.
 */
package ru.lordetro.android.squadtube.tv;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class FocusManager implements View.OnFocusChangeListener {
    final private static String TAG = "vdnh.FocusManager";

    final private ArrayList<View> mViews = new ArrayList<>();

    private static FocusManager INSTANCE = null;

    private FocusManager() {

    }

    public static FocusManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FocusManager();
        }

        return INSTANCE;
    }

    /**
     * Forces the view to be focusable and replaces any focus listener it already had. Adding the
     * same view twice stores it twice, and a single removeView call drops only one copy.
     */
    public void addView(View view) {
        if (view == null) {
            return;
        }

        if (!view.isFocusable()) {
            view.setFocusable(true);
        }

        view.setOnFocusChangeListener(this);
        mViews.add(view);
    }

    public void removeView(View view) {
        mViews.remove(view);
    }

    public void clear() {
        mViews.clear();
    }

    public void setDefaultFocus() {
        if (mViews.isEmpty()) {
            return;
        }
        View view = mViews.get(0);
        if (view != null) {
            view.requestFocus();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Log.d(TAG, view + ":" + hasFocus);
    }

}
