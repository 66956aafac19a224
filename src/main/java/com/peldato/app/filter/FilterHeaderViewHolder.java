/*
 * Holds the title, icon and layout views of one filter section header row, each looked up by id
 * once when the holder is built.
 */
package com.peldato.app.filter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldato.app.R;

public class FilterHeaderViewHolder {
    TextView title;
    ImageView icon;
    View layout;


    FilterHeaderViewHolder(View view) {
        title = (TextView) view.findViewById(R.id.availability_title);
        icon = (ImageView) view.findViewById(R.id.filter_header_icon);
        layout = view.findViewById(R.id.filter_header_layout);
    }
}
