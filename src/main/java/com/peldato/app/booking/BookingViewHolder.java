package com.peldato.app.booking;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldato.app.R;

/**
 * Caches a booking row's child views so recycled rows skip the findViewById lookups. It is stored
 * as the row's tag in BookingListAdapter.getView.
 */
public class BookingViewHolder {

    /**
     * May be null, because this is the one id the row layout need not contain; check before use.
     */
    View bottomLine;
    TextView timeText;
    FrameLayout imageLayout;
    TextView specificLocation;
    TextView generalLocation;
    TextView title;
    View pendingView;
    View approvedView;
    View checkInRequiredView;
    View checkedInView;
    View colourStripView;

    /**
     * Every id except the bottom line must exist in the row_booking layout.
     */
    BookingViewHolder(View view) {
        bottomLine = view.findViewById(R.id.booking_row_bottom_line);
        // Each cast throws ClassCastException if the layout's view with that id is of another
        // type.
        timeText = (TextView) view.findViewById(R.id.booking_row_time);
        imageLayout = (FrameLayout) view.findViewById(R.id.booking_row_image_layout);
        specificLocation = (TextView) view.findViewById(R.id.booking_row_location);
        generalLocation = (TextView) view.findViewById(R.id.booking_row_general_location);
        title = (TextView) view.findViewById(R.id.booking_row_title);
        pendingView = view.findViewById(R.id.booking_row_pending);
        approvedView = view.findViewById(R.id.booking_row_approved);
        checkInRequiredView = view.findViewById(R.id.booking_row_check_in_required);
        checkedInView = view.findViewById(R.id.booking_row_checked_in);
        colourStripView = view.findViewById(R.id.booking_row_colour_strip);
    }
}
