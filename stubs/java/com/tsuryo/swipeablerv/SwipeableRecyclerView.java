// Stand-in for Swipeable-RecyclerView's SwipeableRecyclerView: a RecyclerView with an
// ItemTouchHelper attached that reports left/right swipes to the listener set with setListener.
package com.tsuryo.swipeablerv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeableRecyclerView extends RecyclerView {
    private final SwipeLeftRightCallback callback = new SwipeLeftRightCallback();

    public SwipeableRecyclerView(Context context) {
        super(context);
        new ItemTouchHelper(callback).attachToRecyclerView(this);
    }

    public SwipeableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ItemTouchHelper(callback).attachToRecyclerView(this);
    }

    public void setListener(SwipeLeftRightCallback.Listener listener) {
        callback.setListener(listener);
    }
}
