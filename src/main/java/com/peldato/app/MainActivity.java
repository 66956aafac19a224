/*
 * Entry screen that decides where the user goes. It handles single sign-on deep links by logging
 * in with the token from the URL. On Android 13 and above it sends users without notifications to
 * the push permission screen. Otherwise it shows the booking list when a session cookie exists, or
 * login when it does not. Edit-booking notifications arrive as an intent action plus a
 * "notificationId" extra; on first launch and through onNewIntent these become the
 * "startEditFragment" and "bookingId" arguments of the list fragment. That fragment is saved under
 * "fragment" and restored from the same key.
 */
package com.peldato.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.peldato.app.firebase.FirebaseTokenUploader;
import com.peldato.app.login.LoginActivity;
import com.peldato.app.login.LoginFailedEvent;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.network.MatrixServerError;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * The fragment currently shown in the content view, kept so onSaveInstanceState can store it.
     */
    private Fragment contentFragment;

    /**
     * Completion handler for the asynchronous token fetch. A failed task is dropped with no retry;
     * on success the token and the device id go to the uploader together.
     */
    private void registerDeviceToken(String deviceId, Task<String> task) {
        if (!task.isSuccessful()) {
            /* failed */
            return;
        }

        String token = task.getResult();
        FirebaseTokenUploader.registerDevice(this.getApplicationContext(), token, deviceId);
    }

    /**
     * Finishes this activity, so going back from the permission screen does not return here.
     */
    private void openPushPermissions() {
        Intent intent = new Intent(this, PushNotificationsPermissionActivity.class);
        startActivity(intent);
        finish();
    }

    private void fetchPushToken() {
        // Reads the stored device id, or an empty string when none is saved, before the token
        // request starts; the lambda below captures it.
        String deviceId = this.getApplicationContext().getSharedPreferences("firebase", Context.MODE_PRIVATE).getString("deviceId", "");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> registerDeviceToken(deviceId, task));
    }

    /**
     * With a stored cookie, passes it to DataManager before the list fragment is set up. Without
     * one, opens LoginActivity and finishes.
     */
    private void routeToStartScreen(Bundle savedInstanceState) {
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.hasCookie()) {
            Bundle mainActivityArgs = new Bundle();
            DataManager.getInstance().setCookie(sessionManager.getCookie());
            boolean android12AndAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

            // Only this action carries a booking to edit; any other action leaves the arguments
            // empty, which gives the plain list.
            boolean editBookingAction = Objects.equals("EDIT_BOOKING_FROM_NOTIFICATION", getIntent().getAction());

            // Both branches build the same arguments and differ only in the warning text, which
            // shows which SDK path lost the booking id.
            if (android12AndAbove)
            {
                if (editBookingAction)
                {
                    // getLongExtra returns the default 0 when the extra is absent, so 0 means no
                    // booking id; for example, a notification without "notificationId" logs the
                    // warning and opens the normal list.
                    long bookingId = this.getIntent().getLongExtra("notificationId", 0);
                    if (bookingId != 0) {
                        mainActivityArgs.putBoolean("startEditFragment", true);
                        mainActivityArgs.putLong("bookingId", bookingId);
                    }
                    else
                        Timber.w(new CrashlyticsMessage("Android12AndAbove: Failed to instruct main activity to load edit booking from a push notification because the booking id argument is missing"));
                }
                setUpFragments(savedInstanceState, mainActivityArgs);
            } else {
                if (editBookingAction)
                {
                    long bookingId = this.getIntent().getLongExtra("notificationId", 0);
                    if (bookingId != 0) {
                        mainActivityArgs.putBoolean("startEditFragment", true);
                        mainActivityArgs.putLong("bookingId", bookingId);
                    }
                    else
                        Timber.w(new CrashlyticsMessage("Android11AndBelow: Failed to instruct main activity to load edit booking from a push notification because the booking id argument is missing"));
                }
                setUpFragments(savedInstanceState, mainActivityArgs);
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

    }

    private void setUpFragments(Bundle savedInstanceState, Bundle mainActivityArgs) {
        // A null bundle means a fresh start, or a call from onNewIntent, so a new list fragment
        // with the given arguments replaces whatever is in the content view under the tag "Main".
        if (savedInstanceState == null) {
            // Be careful support with Android FragmentManager vs. AndroidX FragmentManager!
            Timber.d("setUpFragments -> editBookingAction== true");
            contentFragment = new BookingListFragment();
            contentFragment.setArguments(mainActivityArgs);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, contentFragment, "Main")
                    .commit();
        } else {
            // Restores the instance that onSaveInstanceState stored under "fragment"; the
            // mainActivityArgs passed in are not applied on this path.
            contentFragment = getFragmentManager().getFragment(savedInstanceState, "fragment");

            // Only add the fragment if it has been not been re-added
            if (!contentFragment.isAdded()) {
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, contentFragment, "Main")
                        .commit();
            }
        }
    }

    /**
     * Sends the token to the server. On a non-null user result it stores the user, registers for
     * push when Play Services is present, then finishes and restarts this activity with the same
     * intent. A null result does nothing. An error posts LoginFailedEvent on the default EventBus.
     */
    void loginWithToken(String url) {
        DataManager.getInstance().loginWithToken(url, new ServerCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    Timber.d("doLogin() from remote call succeeded");
                    SessionManager.getInstance().setUser((User) result);

                    boolean isPlayServicesAvail = isPlayServicesAvailable(MainActivity.this);
                    if (isPlayServicesAvail) {
                        fetchPushToken();
                    } else {
                        Timber.d("Google Play Services not installed");
                    }

                    finish();
                    try {
                        // Clearing the data means the restarted activity's onCreate finds no deep
                        // link, so the token login does not run a second time.
                        startActivity(getIntent().setData(null));
                    } catch (ActivityNotFoundException e) {
                        Timber.e(e);
                        // If the restart intent cannot be resolved, the activity is recreated in
                        // place instead.
                        recreate();
                    }
                }
            }

            @Override
            public void onError(MatrixServerError error) {
                Timber.e("Login failure with token");
                EventBus.getDefault().post(new LoginFailedEvent());
            }
        });
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; every other status counts as unavailable.
     */
    public boolean isPlayServicesAvailable(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        return resultCode == ConnectionResult.SUCCESS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_main);

        // Login runs asynchronously, so the permission check and routing below still run during
        // this same onCreate.
        Uri data = getIntent().getData();
        if (data != null) {
            final String url = String.valueOf(data);
            boolean isDeepLink = url.contains("peldato://sso?auth_token");
            if (isDeepLink) {
                Timber.d("doLogin() from remote call");
                loginWithToken(url.replace("peldato://sso?auth_token=", ""));
            }
        }

        Timber.w("url -> %s", DataManager.getInstance().getBaseUrl());

        SharedPreferences sharedPreferences = getSharedPreferences("MatrixSharedPreferences", MODE_PRIVATE);
        boolean seenPermissions = sharedPreferences.getBoolean("seen_permissions", false);
        // This is read before the update below, so it holds the value stored by earlier runs or by
        // the permission screen.
        boolean agreedPermissions = sharedPreferences.getBoolean("agreed_permissions", false);

        boolean isAndroid13OrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

        boolean areNotificationsEnabled =
                NotificationManagerCompat.from(this).areNotificationsEnabled();

        // Records consent whenever notifications are on, which also covers users who turned them
        // on in system settings.
        if (areNotificationsEnabled) {
            sharedPreferences.edit().putBoolean("agreed_permissions", true).apply();
        }

        if (isAndroid13OrAbove) {
            // Seen but not agreed means the permission request was shown and refused before, so it
            // is not shown again. With notifications off and seen=false, the permission screen
            // opens; with notifications off, seen=true and agreed=false, the start screen opens.
            boolean hasLoggedInBefore = seenPermissions && !agreedPermissions /* Check if they have disabled notifications */;
            // programmatically show permissions for android version = 33 or ABOVE
            if (!areNotificationsEnabled && !hasLoggedInBefore) {
                openPushPermissions();
            } else {
                routeToStartScreen(savedInstanceState);
            }
        } else {
            // Below Android 13 no runtime notification permission is requested, so routing happens
            // at once.
            routeToStartScreen(savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles intents delivered to a running instance. An edit-booking action rebuilds the
        // list fragment with the booking arguments; any other intent with an SSO deep link starts
        // the token login.
        super.onNewIntent(intent);
        Timber.d("onNewIntent -> %s", intent.toString());
        if (Objects.equals("EDIT_BOOKING_FROM_NOTIFICATION", intent.getAction()))
        {
            long bookingId = intent.getLongExtra("notificationId", 0);
            Bundle newIntentArgs = new Bundle();
            if (bookingId != 0) {
                newIntentArgs.putBoolean("startEditFragment", true);
                newIntentArgs.putLong("bookingId", bookingId);
            }
            else
                Timber.w(new CrashlyticsMessage("onNewIntent: Failed to instruct main activity to load edit booking from a push notification because the booking id argument is missing"));
            // Passing null forces the fresh-fragment path, so the current list is replaced even
            // after a state restore.
            setUpFragments(null, newIntentArgs);


        } else {
            Uri data = intent.getData();
            if (data != null) {
                final String url = String.valueOf(data);

                boolean isDeepLink = url.contains("peldato://sso?auth_token");
                if (isDeepLink) {
                    loginWithToken(url.replace("peldato://sso?auth_token=", ""));
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the fragment has been already instantiated, save its state.
        if (contentFragment != null) {
            // Stored under the same key that setUpFragments reads back on recreation.
            getFragmentManager().putFragment(outState, "fragment", contentFragment);
        }
    }
}
