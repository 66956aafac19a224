/*
 * Lets the user pick a time of day and writes it into the shared filter.
 */
package com.peldato.app.filter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 *  Dialog fragment used for the time picker selection.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener  {

    private Calendar calendar = Calendar.getInstance();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Opens on the current hour with minutes at 0, in 24-hour mode.
        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = 0;

        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        FilterManager filterManager = FilterManager.getInstance();

        // Puts the picked hour and minute on the filter's date, which must be non-null; e.g. 18:45
        // gives today at 18:45. The time label then shows "18:45", and the host must be a
        // FilterActivity.
        calendar.setTime(filterManager.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        filterManager.setTime(calendar.getTime());
        filterManager.setTimeSelected(true);

        ((FilterActivity) getActivity()).refreshFilters();
    }
}
