package com.peldato.app.filter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.peldato.app.R;

/**
 * Dialog fragment used to pick the length of the slots searched for, from duration_names.
 */
public class DurationPickerFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Picking an item closes the dialog; the host must be FilterActivity, because of the cast
        // used to redraw.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Duration")
                .setItems(R.array.duration_names, (dialog, which) -> {
                    // duration_names and duration_values must list durations in the same order,
                    // since FilterActivity shows duration_names at this index.
                    FilterManager filterManager = FilterManager.getInstance();
                    // The index is read against duration_values; the flag makes DataManager send it.
                    filterManager.setInterval(which);
                    filterManager.setDateSelected(true);
                    ((FilterActivity) getActivity()).refreshFilters();
                })
                .create();
    }
}
