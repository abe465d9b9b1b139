/*
 * Pads each row's sides and bottom by 8 dp and only the first row's top, so neighbouring rows sit
 * 8 dp apart rather than 16.
 */
package ru.lordetro.android.squadtube.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps 8 dp between the rows of a list and around them.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACE_DP = 8;

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // At density 2.625, 8 dp becomes 21 px.
        int space = (int) (SPACE_DP * view.getResources().getDisplayMetrics().density);
        outRect.set(space, parent.getChildAdapterPosition(view) == 0 ? space : 0, space, space);
    }
}
