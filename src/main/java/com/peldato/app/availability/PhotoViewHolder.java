/*
 * Keeps a row's photo ImageView, looked up once by its id.
 */
package com.peldato.app.availability;

import android.view.View;
import android.widget.ImageView;

import com.peldato.app.R;

public class PhotoViewHolder {

    ImageView photo;

    PhotoViewHolder(View view) {
        photo = (ImageView) view.findViewById(R.id.photo);
    }

}
