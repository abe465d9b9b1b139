/*
 * Extends ViewPager so that a touch-down the pager itself does not claim is offered to a listener,
 * split by which horizontal half of the view it lands in. setInterceptTouchListener stores the
 * listener with the view size, and setNewMetrics turns that size into borders.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ExViewPager extends ViewPager {
    private static final String TAG = "vdnh.ViewPager";

    private int mLeftBorder=-1;
    private int mRightBorder=-1;
    private int mTopBorder=-1;
    private int mBottomBorder=-1;
    private int mHeight, mWidth;
    private InterceptTouchListener mInterceptTouchListener;

    public ExViewPager(Context context) {
        super(context);
    }

    public ExViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = super.onInterceptTouchEvent(event);
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Only the first touch of a gesture is routed, and only when ViewPager did not intercept
        // it. The listener's return value then replaces ViewPager's result, so returning true
        // takes the gesture from the children.
        if (!result && action == MotionEvent.ACTION_DOWN) {
            Log.v(TAG, "Down at " + event.getX() + "," + event.getY());
            if (mInterceptTouchListener != null) {
                mInterceptTouchListener.checkParams(mHeight, mWidth);
                float x = event.getX();
                float y = event.getY();
                if (y > mTopBorder && y < mBottomBorder) {
                    if (x < mLeftBorder) {
                        return mInterceptTouchListener.onInterceptTouchEventLeft(event);
                    } else if (mLeftBorder < x && x < mRightBorder) {
                        return mInterceptTouchListener.onInterceptTouchEventCenter(event);
                    } else if (x > mRightBorder) {
                        return mInterceptTouchListener.onInterceptTouchEventRight(event);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setInterceptTouchListener(
            int height, int width,
            InterceptTouchListener interceptTouchListener) {
        setNewMetrics(height, width);
        mInterceptTouchListener = interceptTouchListener;
    }

    /**
     * Example: width 1080 gives borders 540 and 541, so x below 540 goes left and x above 541 goes
     * right. Only x strictly between them reaches the center handler, and x exactly on a border
     * falls through to the ViewPager result. y must lie strictly between 0 and height.
     */
    public void setNewMetrics(int height, int width) {
        Log.d(TAG, "setNewMetrics h:"+height+" w:"+width);
        mHeight = height;
        mWidth = width;
        mLeftBorder = width / 2;
        mRightBorder = mLeftBorder+1;
        mTopBorder = 0;
        mBottomBorder = height;
    }

    public interface InterceptTouchListener {
        void checkParams(int height, int width);
        boolean onInterceptTouchEventLeft(MotionEvent ev);
        boolean onInterceptTouchEventCenter(MotionEvent ev);
        boolean onInterceptTouchEventRight(MotionEvent ev);
    }
}
