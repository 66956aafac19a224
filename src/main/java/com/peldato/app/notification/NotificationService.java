/*
 * Handles the intents sent by notification taps and buttons, one at a time on IntentService's
 * worker thread. onHandleIntent reads the action, the notificationId extra (used as the booking
 * id) and environment, then opens the booking list, opens the edit screen or checks in. A check-in
 * calls DataManager, fetches the location named in the response and posts a success notification.
 * Failures post an error notification whose tap leads to the booking list, except a failure
 * reading the location response.
 */
package com.peldato.app.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.android.volley.NetworkResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldato.app.CrashlyticsMessage;
import com.peldato.app.MainActivity;
import com.peldato.app.R;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;

import timber.log.Timber;

import java.util.HashMap;

public class NotificationService extends IntentService {

    NotificationManager notificationManager;

    public NotificationService() {
        super("NotificationService");
    }

    private void checkIn(String environment, long bookingId) {

        Timber.d("DEBUG - check-in called from notification service");
        DataManager.getInstance().getBaseUrl();
        // No request is made without a validated connection; the user gets an error notification
        // instead.
        if (isNetworkAvailable(getApplicationContext())) {
            DataManager.getInstance().checkIn(bookingId, new ServerCallback() {
                @Override
                public void onError(MatrixServerError error) {
                    String errorMessageCrashlytics = String.format("Failed check in for booking with id %d with status code %d and message: %s",
                            bookingId,
                            error.getHttpStatusCode(),
                            error.getMessage());
                    Timber.e(new CrashlyticsMessage(errorMessageCrashlytics));
                    // A 401 gets a login prompt instead of the server message.
                    if (error.getHttpStatusCode() == 401) {
                        showErrorNotification("Error attempting to check in", "Your session has expired, please log in again by clicking on this notification.");
                    } else {
                        showErrorNotification("Error attempting to check in", error.getMessage());
                    }
                }

                @Override
                public void onSuccess(Object response) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        // Jackson reads a JSON object into a LinkedHashMap, which is a HashMap, so
                        // the cast holds for an object body; any other body throws and ends in the
                        // catch below.
                        HashMap<String, Object> map = (HashMap<String, Object>) mapper.readValue(((NetworkResponse) response).data, Object.class);
                        // Passing through String.valueOf accepts either Integer or Long from
                        // Jackson: 42 becomes "42", then 42L. A missing key gives "null", which
                        // throws NumberFormatException and posts the error notification.
                        long locationId = Long.parseLong(String.valueOf(map.get("locationId")));
                        DataManager.getInstance().fetchLocation(locationId, new ServerCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                try {
                                    ObjectMapper mapper = new ObjectMapper();
                                    HashMap<String, Object> map = (HashMap<String, Object>) mapper.readValue(((NetworkResponse) response).data, Object.class);

                                    String locationName = (String) map.get("name");

                                    NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder()
                                            .setContext(getApplicationContext())
                                            .setChannelType(NotificationChannelType.DEFAULT)
                                            .setTitle(locationName + " checked in")
                                            .setIcon(R.drawable.ic_push_notification)
                                            .setContentAction(NotificationAction.BOOKING_LIST)
                                            .setPriority(NotificationPriority.HIGH);
                                    // Posted without an id, so its BOOKING_LIST tap carries
                                    // notificationId 0, which onHandleIntent still accepts for
                                    // that action.
                                    builder.show();
                                } catch (Exception e) {
                                    // A failure reading the location response is only logged; no
                                    // notification is shown.
                                    Timber.e(e);

                                }
                            }

                            @Override
                            public void onError(MatrixServerError error) {
                                showErrorNotification("Error retrieving booking location", error.getMessage());

                            }
                        });

                    } catch (Exception e) {
                        Timber.e(e);
                        showErrorNotification("Error retrieving booking location", e.getMessage());
                    }

                }
            });

        } else {
            showErrorNotification("Error attempting to check in", "No internet connection available. Please try again later.");
        }
    }

    /**
     * Uses the same secondHalfToInt mapping NotificationHelper posts with, so the id from the
     * intent removes the notification that sent it.
     */
    private void cancelNotification(long notificationId) {
        notificationManager.cancel(AppUtils.secondHalfToInt(notificationId));
    }

    /**
     * Starts MainActivity with no action or extras; NEW_TASK is needed to start an activity from a
     * service context. The id is 0 for notifications posted without one, and 0 matches the id
     * those were posted under.
     */
    private void openBookingList(long notificationId) {

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(notificationIntent);

        cancelNotification(notificationId);
    }

    /**
     * True only when an active network exists and the system has validated that it reaches the
     * internet. With no active network the capabilities are null and the answer is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityService = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        NetworkCapabilities networkCapabilities = connectivityService.getNetworkCapabilities(connectivityService.getActiveNetwork());
        if (networkCapabilities != null) {
            return networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
            );
        }
        return false;
    }

    /**
     * Sends the same action and notificationId extra that a tap on Android 12 and up delivers
     * straight to MainActivity.
     */
    private void editBooking(long notificationId) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        notificationIntent.setAction("EDIT_BOOKING_FROM_NOTIFICATION");
        notificationIntent.putExtra("notificationId", notificationId);
        getApplicationContext().startActivity(notificationIntent);

        cancelNotification(notificationId);
    }

    private void showErrorNotification(String title, String message) {
        new NotificationHelper.NotificationBuilder()
                .setContext(getApplicationContext())
                .setChannelType(NotificationChannelType.DEFAULT)
                .setTitle(title)
                .setText(message)
                .setContentAction(NotificationAction.BOOKING_LIST)
                .setIcon(R.drawable.ic_push_notification)
                .setPriority(NotificationPriority.HIGH)
                .show();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String action = intent.getAction();
        // getLongExtra gives 0 when the extra is missing or stored under another type, such as a
        // String.
        long bookingId = intent.getLongExtra("notificationId", 0);
        String environment = intent.getStringExtra("environment");
        // Intents with no action or an unrecognised action are ignored, and so are edit and
        // check-in intents with an id of 0; BOOKING_LIST needs no booking.
        if (action != null && (bookingId != 0 || action.equals("BOOKING_LIST"))) {
            // The case strings must stay equal to the NotificationAction names that
            // createPendingIntent sets as the intent action.
            switch (action) {
                case "EDIT_BOOKING":
                    editBooking(bookingId);
                    break;
                case "CHECK_IN":
                    Timber.d("check in");
                    checkIn(environment, bookingId);
                    break;
                case "BOOKING_LIST":
                    openBookingList(bookingId);
                    break;
            }
        }
    }
}
