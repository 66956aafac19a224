/*
 * Image button used as a menu item: its icon is drawn as the background, and the view is sized to
 * that icon's intrinsic size. The owning menu may store a TextView label as the view's untagged
 * tag. Title and visibility changes are copied onto that label when it is present. The icon is
 * taken from an explicit drawable first, then from a resource id, and otherwise it is a
 * transparent fill.
 */
package com.peldato.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

public class FabItemButton extends ImageButton {
    /**
     * The tag is assumed to be a TextView or null; a tag of any other type throws
     * ClassCastException.
     */
    private TextView getLabelView(){
        return (TextView) getTag();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setBackgroundCompat(Drawable drawable){
        // setBackground exists only from API 16, so older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    private Drawable iconDrawable;
    private int iconRes;
    String title;

    public FabItemButton(Context context) {
        this(context,null);
    }

    public FabItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    void init(Context context, AttributeSet attrs) {

        updateBackground();
    }

    void updateBackground() {
        setBackgroundCompat(getIconDrawable());
    }

    /**
     * A resource id of 0 means no icon. A resource drawable is loaded again on every call rather
     * than cached.
     */
    Drawable getIconDrawable() {
        if(iconDrawable != null){
            return iconDrawable;
        } else if(iconRes != 0){
            return getResources().getDrawable(iconRes);
        } else{
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    public String getTitle(){return title;}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This replaces whatever the measure spec allowed with the icon's intrinsic pixel size.
        setMeasuredDimension(getIconDrawable().getIntrinsicWidth(),getIconDrawable().getIntrinsicHeight());
    }

    public void setIcon(int iconResId){
        // Passing the id that is already set skips the reload and the background update.
        if(this.iconRes != iconResId){
            this.iconDrawable = null;
            this.iconRes = iconResId;
            updateBackground();
        }
    }

    public void setTitle(String title){
        this.title = title;
        TextView label = getLabelView();
        if (label != null){
            label.setText(title);
        }
    }


    @Override
    public void setVisibility(int visibility) {
        TextView label = getLabelView();
        if (label != null){
            label.setVisibility(visibility);
        }
        // The label is updated before the button, so both change together.
        super.setVisibility(visibility);
    }
}
