/*
 * Text view that paints a 3 dp white bar along the bottom edge of its clip bounds while selected.
 * Selecting it only sets that flag and triggers a redraw and relayout.
 */
package com.peldato.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldato.app.R;
import com.peldato.app.util.AppUtils;

public class UnderlinedTextView extends TextView {

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
    }

    private final Paint underlinePaint = new Paint();
    private boolean underlined;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(underlined){
            underlinePaint.setColor(getResources().getColor(R.color.White));
            // The bar spans the canvas clip width and sits flush with the clip bottom.
            Rect bound = canvas.getClipBounds();
            canvas.drawRect(bound.left,bound.bottom- AppUtils.dpToPx(3), bound.right,bound.bottom, underlinePaint);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so only the underline flag changes, not the view's
        // selected state.
        this.underlined = selected;
        invalidate();
        requestLayout();
    }
}
