/*
 * Shows a number wheel from 0 to MAX_PEOPLE, with 0 labelled "Any", set to FilterManager's current
 * people count. OK writes the chosen value back to FilterManager and asks the hosting
 * FilterActivity to refresh its filters; Cancel changes nothing.
 */
package com.peldato.app.filter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.NumberPicker;

/**
 * Dialog fragment used to pick the number of people a location must hold; 0 means any.
 */
public class NumberPickerFragment extends DialogFragment {

    private static final int MAX_PEOPLE = 50;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(getActivity());
        // The displayed values must cover every value from min to max inclusive, so 0 to 50 needs
        // 51 labels.
        String[] labels = new String[MAX_PEOPLE + 1];
        labels[0] = "Any";
        for (int i = 1; i <= MAX_PEOPLE; i++) {
            labels[i] = String.valueOf(i);
        }
        picker.setMinValue(0);
        picker.setMaxValue(MAX_PEOPLE);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        // Caps the start value, so a stored count of 80 opens the wheel at 50.
        picker.setValue(Math.min(FilterManager.getInstance().getNumberOfPeople(), MAX_PEOPLE));

        return new AlertDialog.Builder(getActivity())
                .setTitle("Number of people")
                .setView(picker)
                .setPositiveButton("OK", (dialog, which) -> {
                    // The cast requires the host activity to be a FilterActivity.
                    FilterManager.getInstance().setNumberOfPeople(picker.getValue());
                    ((FilterActivity) getActivity()).refreshFilters();
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
