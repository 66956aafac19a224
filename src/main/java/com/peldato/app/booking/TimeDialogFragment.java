/*
 * Shows a 24-hour time picker set to the time in the date argument, or to now, and sends the
 * chosen hour and minute to the target fragment, which must be set before the dialog is shown.
 */
package com.peldato.app.booking;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import timber.log.Timber;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time picker dialog that returns the chosen hour and minute to the target fragment.
 */
public class TimeDialogFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Reused to split the starting date into hour and minute.
     */
    private Calendar calendar;

    public TimeDialogFragment()
    {
        this.calendar = Calendar.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments() ;
        Date date = null;
        try {
             // The string must be in the default locale's date-time format; a missing argument
             // bundle, a missing string or unparsable text is logged and falls back to the current
             // time.
             date= DateFormat.getDateTimeInstance().parse(args.getString("date"));
        } catch( Exception e ) {
            Timber.e( e, "Non Fatal Exception" );
        }

        if( date == null )
            date = new Date() ;

        calendar.setTime( date );

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Create the AlertDialog object and return it
        TimePickerDialog tpd ;

        // The true flag selects 24-hour mode, so the returned hour runs from 0 to 23.
        tpd = new TimePickerDialog( getActivity() , this, hour, minute, true );

        return tpd;
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        Intent data = new Intent();

        // Activity finished ok, return the data
        data.putExtra( "hour", hour );
        data.putExtra( "minute", minute );

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
