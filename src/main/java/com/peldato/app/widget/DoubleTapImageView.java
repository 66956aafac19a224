/*
 * Image view that sends every touch to a gesture detector and forwards each detected double tap to
 * an optional listener set through setOnDoubleTapEventListener.
 */
package com.peldato.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DoubleTapImageView extends ImageView {
    GestureDetector gestureDetector;

    public DoubleTapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handler is not called, so this view handles touches only as far as the
        // detector reports them.
        return gestureDetector.onTouchEvent(event);
    }

    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // The listener may be unset; the double tap is still consumed.
            if(doubleTapListener!=null){
                doubleTapListener.onDoubleTap();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
    OnDoubleTapListener doubleTapListener;

    public interface OnDoubleTapListener {
        void onDoubleTap();
    }

    public void setOnDoubleTapEventListener(OnDoubleTapListener doubleTapListener){
        this.doubleTapListener = doubleTapListener;
    }
}
