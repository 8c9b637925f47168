/*
 * Finds row taps by passing each intercepted touch to a GestureDetector whose only override
 * reports single tap up. On a tap it maps the row view under the touch to its adapter position and
 * calls the callback. It never claims the touch, so scrolling and the rows' own clicks still get
 * their events.
 */
package com.belritro.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a row of the RecyclerView it is added to.
 */
public class ItemTouchListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickCallback callback;
    private GestureDetector gestureDetector;

    public interface OnItemClickCallback {
        void onItemClick(View view, int position);
    }

    public ItemTouchListener(Context context, OnItemClickCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent return true for the up event that ends a tap.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            // Skips a row whose adapter position is not known at the moment, as while the adapter
            // is changing.
            if (position != RecyclerView.NO_POSITION) {
                callback.onItemClick(child, position);
            }
        }
        // Returning false leaves every event to the RecyclerView.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
