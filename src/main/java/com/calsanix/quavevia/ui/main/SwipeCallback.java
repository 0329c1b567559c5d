/*
 * ItemTouchHelper callback for request list rows. It draws drag and swipe movement on each row's
 * foreground layout only, so the row's other content stays in place behind the moving part.
 * Completed swipes are handed to a SwipeListener along with the direction and adapter position.
 * Every hook casts the holder to RequestViewHolder, so the callback only suits adapters whose
 * holders are of that type.
 */
package com.calsanix.quavevia.ui.main;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.RelativeLayout;

import com.calsanix.quavevia.otp.list.RequestViewHolder;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private SwipeListener swipeListener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener swipeListener) {
        super(dragDirs, swipeDirs);
        this.swipeListener = swipeListener;
    }

    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets the translation that onChildDraw applied to the foreground when the interaction
        // ends.
        RelativeLayout relativeLayout = ((RequestViewHolder) viewHolder).foreground;
        getDefaultUIUtil().clearView(relativeLayout);
    }

    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        RelativeLayout relativeLayout = ((RequestViewHolder) viewHolder).foreground;
        getDefaultUIUtil().onDraw(canvas, recyclerView, relativeLayout, dX, dY, actionState, isCurrentlyActive);
    }

    public void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        RelativeLayout relativeLayout = ((RequestViewHolder) viewHolder).foreground;
        getDefaultUIUtil().onDrawOver(canvas, recyclerView, relativeLayout, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Accepts any drag target without reordering anything itself.
     */
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }

    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null when the interaction becomes idle, so only a newly selected
        // row's foreground is marked.
        if (viewHolder != null) {
            RelativeLayout relativeLayout = ((RequestViewHolder) viewHolder).foreground;
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(relativeLayout);
        }
    }

    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time and can be RecyclerView.NO_POSITION if the holder is
        // no longer bound.
        this.swipeListener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
