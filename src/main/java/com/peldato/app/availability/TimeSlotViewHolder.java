/*
 * Holds the views of one row_timeslot row, looked up once when the row is inflated.
 * TimeSlotAdapter keeps the holder as the row's tag and reads it back when the row is recycled, so
 * rebinding skips repeated lookups. Its package-private fields are read by the adapter and by
 * ExpandToggleListener and its runnables.
 */
package com.peldato.app.availability;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldato.app.R;

public class TimeSlotViewHolder {

    TextView timeText;
    LinearLayout header;
    TextView moreNumber;
    TextView moreText;
    ImageView moreImage;
    TextView title;
    TextView location;
    LinearLayout firstAvailability;
    TextView timeView;
    TextView capacityView;
    ImageView typeImage;
    FrameLayout imageLayout;
    /**
     * Its visibility acts as the row's open or closed state: ExpandToggleListener reads it to pick
     * the action, and getView resets it on reuse.
     */
    LinearLayout expandingLayout;
    /**
     * Passed to the list view's populateExpandedSlots and collapseItem when a row opens or closes.
     */
    LinearLayout parentLayout;
    TextView duration;
    /**
     * getView casts its layout params to FrameLayout.LayoutParams, so its parent in the layout
     * must be a FrameLayout.
     */
    View approvalRequired;
    View alertView;
    View emptyView;
    TextView emptyMessage;

    /**
     * Each cast assumes the view with that id in the inflated layout has the stated type; a
     * different type throws ClassCastException here.
     */
    TimeSlotViewHolder(View view) {
        timeText = (TextView) view.findViewById(R.id.timeslot_text);
        header = (LinearLayout) view.findViewById(R.id.timeslot_header);
        moreNumber = (TextView) view.findViewById(R.id.timeslot_more_number);
        moreText = (TextView) view.findViewById(R.id.timeslot_more_text);
        moreImage = (ImageView) view.findViewById(R.id.timeslot_more_image);
        title = (TextView) view.findViewById(R.id.availability_title);
        location = (TextView) view.findViewById(R.id.booking_location);
        firstAvailability = (LinearLayout) view.findViewById(R.id.first_availability);
        timeView = (TextView) view.findViewById(R.id.availability_time);
        capacityView = (TextView) view.findViewById(R.id.availability_capacity);
        typeImage = (ImageView) view.findViewById(R.id.availability_image_type);
        imageLayout = (FrameLayout) view.findViewById(R.id.availability_image_layout);
        expandingLayout = (LinearLayout) view.findViewById(R.id.expanding_layout);
        parentLayout = (LinearLayout) view.findViewById(R.id.availability_parent);
        duration = (TextView) view.findViewById(R.id.availability_duration);
        approvalRequired = view.findViewById(R.id.availability_approval_required);
        alertView = view.findViewById(R.id.availability_alert);
        emptyView = view.findViewById(R.id.empty_availability);
        emptyMessage = (TextView) view.findViewById(R.id.availability_empty_message);
    }
}
