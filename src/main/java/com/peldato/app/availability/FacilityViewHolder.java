package com.peldato.app.availability;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldato.app.R;

/**
 * Decreases the number of findViewById calls that are expensive.
 *
 */

public class FacilityViewHolder {

    /**
     * Both fields are filled once in the constructor and reused for each bind of the same view.
     */
    ImageView icon;
    TextView name;

    FacilityViewHolder(View vi) {
        this.icon = (ImageView) vi.findViewById(R.id.facility_icon);
        this.name = (TextView) vi.findViewById(R.id.facility_name);
    }
}
