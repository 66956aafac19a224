package com.peldato.app.booking;

import android.os.Bundle;
import android.view.MenuItem;

import com.peldato.app.EditBookingRedirectActivity;

/**
 * Hosts BookingFragment, the form for a new booking of the space and time chosen on the
 * availability screens (AvailabilitySelection).
 */
public class NewBookingActivity extends EditBookingRedirectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            // On re-creation the fragment manager restores the fragment itself, so adding it again
            // would stack a second copy.
            getFragmentManager().beginTransaction().add(android.R.id.content, new BookingFragment()).commit();
        }
    }

    /**
     * OK on the booking result dialog: back to the search, which reloads.
     */
    public void onMessageAcknowledged() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent, so the search screen below is resumed
            // as it was.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
