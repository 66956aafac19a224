package com.peldato.app.booking;

import android.os.Bundle;
import android.view.MenuItem;

import com.peldato.app.EditBookingRedirectActivity;

/**
 * Hosts EditBookingFragment, which shows the booking held in BookingSession and lets the user
 * change, cancel or check in to it.
 */
public class EditBookingActivity extends EditBookingRedirectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On re-creation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new EditBookingFragment()).commit();
        }
    }

    /**
     * OK on the save result dialog: back to the booking list, which reloads.
     */
    public void onMessageAcknowledged() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent, so the screen below is resumed rather
            // than recreated.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
