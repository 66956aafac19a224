/*
 * Opens the details screen for one location. It closes at once when the session or data singletons
 * are missing. Otherwise it reads the location from the saved booking session when the
 * "fromSavedBooking" extra is set, and from the current AvailabilitySelection when it isn't. It
 * titles the action bar with that location's name, or with the "locationName" extra if no location
 * was found. On first creation it adds an AvailabilityDetailsFragment that receives the intent's
 * extras as its arguments.
 */
package com.peldato.app.availability;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.peldato.app.EditBookingRedirectActivity;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Location;
import com.peldato.app.network.DataManager;

public class AvailabilityDetailsActivity extends EditBookingRedirectActivity {

    private Location location;
    private boolean fromSavedBooking;
    private String locationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With either singleton missing nothing can be resolved, so the activity finishes; the
        // else branch keeps the rest of setup from running.
        if(SessionManager.isInstanceMissing() || DataManager.isInstanceNull()){
            finish();
        }else {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // With no extras, fromSavedBooking stays false and locationName stays null, so the
                // selection path below is taken.
                fromSavedBooking = bundle.getBoolean("fromSavedBooking", false);
                locationName = bundle.getString("locationName", null);
            }


            if (fromSavedBooking) {

                if (BookingSession.isInstanceNull()) {
                    // Just in case we get here with null booking session, go back
                    finish();
                    return;
                }

                BookingSession bookingSession = BookingSession.getInstance();
                // This can be null when the session's location id is not among the available
                // locations; the title then falls back to the locationName extra.
                location = DataManager.getInstance().getAvailableLocationById(bookingSession.getLocationId());

            } else {

                if (AvailabilitySelection.isUninitialized()) {
                    // Just in case we get here with null selected item, go back
                    finish();
                    return;
                }

                // The selection is filled when an availability row is tapped in
                // ExpandingTimeSlotListView, which stores the location there before starting the
                // booking screen.
                location = AvailabilitySelection.getInstance().getLocation();

            }

            if (getSupportActionBar() != null) {
                if (location != null)
                    getSupportActionBar().setTitle(location.getName());
                else if (!TextUtils.isEmpty(locationName))
                    getSupportActionBar().setTitle(locationName);
            }

            // On recreation the fragment manager restores the fragment it already added, so adding
            // it again here would put a second copy on screen.
            if (savedInstanceState == null) {
                // During initial setup, plug in the details fragment.
                Fragment details = AvailabilityDetailsFragment.newInstance();
                if (getIntent() != null)
                    details.setArguments(getIntent().getExtras());
                // The fragment fills the activity's content area directly, so no content view is
                // set.
                getFragmentManager().beginTransaction().add(android.R.id.content, details, "AvailabilityDetail").commit();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // There is no break: after finishing, home still falls through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
