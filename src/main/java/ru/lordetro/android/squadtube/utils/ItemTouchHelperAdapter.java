package ru.lordetro.android.squadtube.utils;

/**
 * A list adapter whose rows can be dragged to another place and swiped away.
 */
public interface ItemTouchHelperAdapter {
    /** Returns whether the row moved. */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
