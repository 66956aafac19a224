/*
 * Holds the linear layout of a location list row, found by id once.
 */
package com.peldato.app.filter;

import android.view.View;
import android.widget.LinearLayout;

import com.peldato.app.R;

public class LocationListViewHolder {

    LinearLayout layout;

    LocationListViewHolder(View view) {
        layout = (LinearLayout) view.findViewById(R.id.location_list_layout);
    }
}
