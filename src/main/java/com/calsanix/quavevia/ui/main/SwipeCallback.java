package com.calsanix.quavevia.ui.main;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.RelativeLayout;

import com.calsanix.quavevia.otp.list.RequestViewHolder;

/**
 * Swipes move only the foreground layout of each row, leaving the row's other views in place;
 * every holder must be a RequestViewHolder or the casts fail.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private SwipeListener swipeListener;

    public SwipeCallback(int paramInt1, int paramInt2, SwipeListener paramSwipeListener) {
        super(paramInt1, paramInt2);
        this.swipeListener = paramSwipeListener;
    }

    public void clearView(RecyclerView paramRecyclerView, RecyclerView.ViewHolder paramViewHolder) {
        RelativeLayout localRelativeLayout = ((RequestViewHolder) paramViewHolder).foreground;
        getDefaultUIUtil().clearView(localRelativeLayout);
    }

    public int convertToAbsoluteDirection(int paramInt1, int paramInt2) {
        return super.convertToAbsoluteDirection(paramInt1, paramInt2);
    }

    public void onChildDraw(Canvas paramCanvas, RecyclerView paramRecyclerView, RecyclerView.ViewHolder paramViewHolder, float paramFloat1, float paramFloat2, int paramInt, boolean paramBoolean) {
        RelativeLayout localRelativeLayout = ((RequestViewHolder) paramViewHolder).foreground;
        getDefaultUIUtil().onDraw(paramCanvas, paramRecyclerView, localRelativeLayout, paramFloat1, paramFloat2, paramInt, paramBoolean);
    }

    public void onChildDrawOver(Canvas paramCanvas, RecyclerView paramRecyclerView, RecyclerView.ViewHolder paramViewHolder, float paramFloat1, float paramFloat2, int paramInt, boolean paramBoolean) {
        RelativeLayout localRelativeLayout = ((RequestViewHolder) paramViewHolder).foreground;
        getDefaultUIUtil().onDrawOver(paramCanvas, paramRecyclerView, localRelativeLayout, paramFloat1, paramFloat2, paramInt, paramBoolean);
    }

    /**
     * Returns true but nothing is reordered.
     */
    public boolean onMove(RecyclerView paramRecyclerView, RecyclerView.ViewHolder paramViewHolder1, RecyclerView.ViewHolder paramViewHolder2) {
        return true;
    }

    public void onSelectedChanged(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
        // The holder is null when a drag or swipe ends, so there is nothing to mark.
        if (paramViewHolder != null) {
            RelativeLayout localRelativeLayout = ((RequestViewHolder) paramViewHolder).foreground;
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(localRelativeLayout);
        }
    }

    public void onSwiped(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
        // Adapter position can be NO_POSITION if the item was already removed; listeners must
        // handle it.
        this.swipeListener.onItemSwiped(paramViewHolder, paramInt, paramViewHolder.getAdapterPosition());
    }
}
