package ru.lordetro.android.squadtube.persistence;

import ru.lordetro.android.squadtube.data.VideoMetadata;

/**
 * Maps SQUAD timeline time to this video's timeline. Slot 0 of the shift arrays always holds the
 * base shift at point 0, and later slots hold points in milliseconds.
 */
public class VideoEntry {

    //region fields

    private final String mVideoId;
    private int mShift;
    private int mStartMillis;

    private VideoMetadata mMetadata;

    private int[] mShiftPoints;
    private int[] mShiftValues;

    //endregion

    //region constructors

    public VideoEntry(String videoId)
    {
        mVideoId = videoId;
    }

    //endregion

    //region getters & setters

    public String getVideoId() {
        return mVideoId;
    }

    public int getShift() {
        return mShift;
    }

    public void setShift(int shift) {
        // If setShiftsInSec already sized the arrays, they are kept and only slot 0 changes, so
        // later points survive.
        if (mShiftPoints == null) {
            mShiftPoints = new int[1];
            mShiftValues = new int[1];
        }
        mShift = shift;
        mShiftPoints[0] = 0;
        mShiftValues[0] = shift;
    }

    public VideoMetadata getMetadata() {
        return mMetadata;
    }

    public void setMetadata(VideoMetadata metadata) {
        mMetadata = metadata;
    }

    //endregion

    //region overrides

    @Override
    public boolean equals(Object obj) {
        if (obj!= null && (obj instanceof VideoEntry)) {
            return mVideoId!= null && mVideoId.equals(((VideoEntry) obj).mVideoId);
        } else
            return super.equals(obj);
    }
    //endregion

    //region methods

    public void setShiftsInSec(int[] shiftPoints, int[] shiftSeconds) {
        // The arrays need one slot more than shiftPoints for the base entry, and an existing array
        // is reused only when it has exactly that length. shiftSeconds must be at least as long as
        // shiftPoints.
        if (mShiftPoints == null || mShiftPoints.length != shiftPoints.length + 1) {
            mShiftPoints = new int[shiftPoints.length + 1];
            mShiftValues = new int[shiftPoints.length + 1];
        }

        mShiftPoints[0] = 0;
        mShiftValues[0] = mShift;
        for (int i = 0; i < shiftPoints.length; ++i) {
            // Seconds become milliseconds, e.g. 60 s gives 60000. Inputs above 2147483 seconds
            // overflow int.
            mShiftPoints[i + 1] = shiftPoints[i]* 1000;
            mShiftValues[i + 1] = shiftSeconds[i]* 1000;
        }
    }

    //a video have timeline from time=0 to time=duration (for example, 01:00:00 - 01:10:00)

    //squadTime-time of SQUAD timeline
    public int getShift(int squadTimeMillis) {
        // Returns the shift of the last slot whose point minus its shift is reached. With points
        // {0, 60000} and shifts {-5000, 10000}: 55000 gives 10000, 40000 gives -5000, and 1000
        // matches no slot, so the result is Integer.MIN_VALUE.
        for (int i = mShiftPoints.length - 1; i >= 0; --i) {
            int point = mShiftPoints[i];
            if (squadTimeMillis >= point - mShiftValues[i]) {
                return mShiftValues[i];
            }
        }

        return Integer.MIN_VALUE;
    }

    //time at which video must start
    public int getMillisToStart(int squadTimeMillis) {
        // Uses only the base shift, e.g. squad time 2000 and base shift -5000 give 3000.
        return (squadTimeMillis + mShiftValues[0]) * -1;
    }

    public int getZeroTimeLineMillis(int squadTimeMillis) {
        // Picks the last point not after squadTimeMillis, e.g. points {0, 60000} and shifts
        // {-5000, 10000} at 70000 give 70000 - 10000 = 60000.
        int i = mShiftPoints.length - 1;
        for (; i >= 0; --i) {
            int point = mShiftPoints[i];
            if (squadTimeMillis >= point) {
                break;
            }
        }

        // before the first point the initial shift applies
        int shift = i >= 0 ? mShiftValues[i] : mShiftValues[0];

        return squadTimeMillis - shift;
    }

    //endregion
}
