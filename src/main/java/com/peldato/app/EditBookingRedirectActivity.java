/*
 * When launched while either the session singleton or the data singleton is missing, records the
 * edit-booking pending action and restarts the main activity so the app can set itself up again;
 * otherwise it does nothing.
 */
package com.peldato.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.peldato.app.login.SessionManager;
import com.peldato.app.network.DataManager;
import com.peldato.app.util.AppUtils;

public class EditBookingRedirectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull()) {
            AppUtils.setPendingAction("EDIT_BOOKING_FROM_NOTIFICATION");
            AppUtils.restartMainActivity(this);
        }
    }
}
