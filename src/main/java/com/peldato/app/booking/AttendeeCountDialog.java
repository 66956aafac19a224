/*
 * Builds a NumberPicker dialog from three arguments set by newInstance. It hands the picked number
 * back by calling the target fragment's onActivityResult directly, with RESULT_OK and the target
 * request code. A target fragment must be set before the dialog is shown; cancelling sends
 * nothing.
 */
package com.peldato.app.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.peldato.app.R;

/**
 * Lets the user set the number of attendees. The count is at least the number of attendees
 * listed (and at least one); the location's capacity sets the top of the picker unless the count
 * is already above it. The result goes to the target fragment as "count".
 */
public class AttendeeCountDialog extends DialogFragment {

    private static final int NO_CAPACITY_MAXIMUM = 100;

    public static AttendeeCountDialog newInstance(int listedAttendees, int currentCount, int capacity) {
        AttendeeCountDialog dialog = new AttendeeCountDialog();
        Bundle args = new Bundle();
        args.putInt("listedAttendees", listedAttendees);
        args.putInt("currentCount", currentCount);
        args.putInt("capacity", capacity);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int listedAttendees = getArguments().getInt("listedAttendees");
        int currentCount = getArguments().getInt("currentCount");
        int capacity = getArguments().getInt("capacity");

        int minimum = Math.max(1, listedAttendees);
        // For example, 3 listed, current count 2 and capacity 10 give the range 3 to 10 and a
        // start value of 3. With no capacity (0 or less) the top is 100. A current count of 120
        // against a capacity of 10 raises the top to 120, so the existing value stays reachable.
        int maximum = Math.max(capacity > 0 ? capacity : NO_CAPACITY_MAXIMUM, Math.max(minimum, currentCount));

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_attendee_count, null);
        final NumberPicker picker = view.findViewById(R.id.attendee_count_picker);
        picker.setMinValue(minimum);
        picker.setMaxValue(maximum);
        picker.setValue(Math.min(maximum, Math.max(minimum, currentCount)));
        // Stops at the ends instead of wrapping from the largest count to the smallest.
        picker.setWrapSelectorWheel(false);
        if (capacity > 0) {
            TextView capacityText = view.findViewById(R.id.attendee_count_capacity);
            capacityText.setText(getString(R.string.attendee_count_capacity, capacity));
            capacityText.setVisibility(View.VISIBLE);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.attendee_count_title)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Intent data = new Intent();
                    data.putExtra("count", picker.getValue());
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
