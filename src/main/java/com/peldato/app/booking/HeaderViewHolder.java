package com.peldato.app.booking;

import android.view.View;
import android.widget.TextView;

import com.peldato.app.R;

/**
 * Caches the day header's text view. It is stored as the header row's tag in
 * BookingListAdapter.createHeaderView.
 */
public class HeaderViewHolder {

    TextView headerText;

    HeaderViewHolder(View view) {
        // The cast fails if the header layout's view with this id is not a TextView.
        headerText = (TextView) view.findViewById(R.id.booking_header_text);
    }
}
