/*
 * Shows a date picker that opens on tomorrow and cannot go earlier, then sends the chosen date
 * back to the target fragment as year, month and day extras; a target fragment must be set before
 * it is shown.
 */
package com.peldato.app.booking;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog UI element, which pops up and allows checking the User's date selection.
 */
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar c = Calendar.getInstance();
        // The lower limit is tomorrow at the current time of day, so today cannot be picked.
        c.add(Calendar.DATE, 1);

        int day = c.get(Calendar.DATE);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);


        DatePickerDialog dpd = new DatePickerDialog(getActivity(), this , year, month, day);
        dpd.getDatePicker().setMinDate( c.getTime().getTime() );
        return dpd;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        Intent data = new Intent();

        // Activity finished ok, return the data
        data.putExtra("year", year);
        // The month is zero-based, as the DatePicker supplies it.
        data.putExtra("month", month);
        data.putExtra("day", day);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
