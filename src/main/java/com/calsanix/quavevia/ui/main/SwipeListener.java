package com.calsanix.quavevia.ui.main;

import android.support.v7.widget.RecyclerView;

/**
 * Receives swipes from SwipeCallback.
 */
public interface SwipeListener {
    /**
     * Callback for when the user has swiped an item.
     */
    void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
}
