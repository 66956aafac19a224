package com.github.twocoffeesoneteam.glidetovectoryou;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

/**
 * Stand-in for GlideToVectorYou, an SVG image loader that no registry here serves. An SVG
 * renderer is not rebuilt here: with only the members the app calls, init().with(context)
 * .load(uri, imageView), it shows a plain grey placeholder in the ImageView where the SVG would be.
 */
public class GlideToVectorYou {

    private static final String TAG = "GlideToVectorYou";

    public static GlideToVectorYou init() {
        return new GlideToVectorYou();
    }

    public GlideToVectorYou with(Context context) {
        return this;
    }

    public void load(Uri uri, ImageView imageView) {
        Log.i(TAG, "placeholder for " + uri);
        // Shows grey instead of the SVG that the library renders.
        imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
    }
}
