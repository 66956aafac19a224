package com.peldato.app.filter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.peldato.app.availability.DateSelectedEvent;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

/**
 * Date picker dialog of the search screens. It opens on the filter date (or today), lets today be
 * picked, and posts the picked date as a DateSelectedEvent on the event bus.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Without a filter date the picker opens on today.
        if (FilterManager.getInstance().getDate() != null) {
            c.setTime(FilterManager.getInstance().getDate());
        }

        // Calendar months are zero-based, as DatePickerDialog expects. The minimum date is set a
        // second before now, so today stays selectable.
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        // The earliest selectable day is today.
        dpd.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        return dpd;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month stays zero-based; FilterActivity passes it straight into Calendar.set.
        EventBus.getDefault().post(new DateSelectedEvent(year, month, day));
    }
}
