/*
 * Makes the swipe-to-refresh layout stop intercepting a touch stream once the finger has moved
 * sideways past the system touch slop, so horizontal drags reach child views instead of starting a
 * pull-to-refresh. The down position is recorded first, and each later move is compared against
 * it.
 */
package com.peldato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private float downX;
    private int touchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        // Slop is in pixels, already scaled for screen density.
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = MotionEvent.obtain(event).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float newX = event.getX();
                // With a slop of 16 px, a sideways move of 20 px returns false so the child keeps
                // the event, while a 10 px move falls through to the normal refresh handling.
                if (Math.abs(newX-downX)>touchSlop){
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
