/*
 * A SwipeRefreshLayout that records where each touch went down. Once a move drifts vertically past
 * the system touch slop, it asks its ancestors not to intercept the rest of the gesture. The event
 * is still passed on to the normal swipe-refresh interception.
 */
package com.obvovia.rss.reader.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DrawerSwipeRefreshLayout extends SwipeRefreshLayout {

    // Minimum touch movement for start drag.
    private int touchSlop;
    private float touchDownY;

    public DrawerSwipeRefreshLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Absolute difference, so upward and downward drags both count; e.g. with a slop
                // of 16, a move from y=100 to y=120 exceeds it.
                final float yDiff = Math.abs(event.getY() - touchDownY);

                if(yDiff > touchSlop) {
                    // We're dragging something vertically -> don't let the swipe
                    // refresh intercept it. It's most likely the drawer.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                break;

            default:
                break;
        }

        return super.onInterceptTouchEvent(event);
    }
}
