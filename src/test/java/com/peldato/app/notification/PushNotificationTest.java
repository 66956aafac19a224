/*
 * Checks the app's push handling end to end under Robolectric. Each test builds a data Bundle as a
 * push arrives and hands it to FirebaseMessagingService.onMessageReceived. It then inspects the
 * NotificationManager shadow, the intents saved in notifications and their actions, and the
 * bookings on the test server. Setup runs in a fixed order: first a device id and a validated
 * network, then signIn, then the service is built. Notifications are found by the id
 * AppUtils.secondHalfToInt derives from a booking id, or by title. Taps are replayed by starting
 * MainActivity or NotificationService with the saved intents.
 */
package com.peldato.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.peldato.app.Backend;
import com.peldato.app.BookingListFragment;
import com.peldato.app.MainActivity;
import com.peldato.app.R;
import com.peldato.app.StartBase;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.booking.EditBookingActivity;
import com.peldato.app.firebase.FirebaseMessagingService;
import com.peldato.app.network.DataManager;
import com.peldato.app.util.AppUtils;
import com.peldato.app.util.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/** Pushes handed to FirebaseMessagingService as the messaging service would, for seeded bookings. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends StartBase {
    private FirebaseMessagingService messaging;
    private NotificationManager notifications;

    @Before
    public void signInAndStartTheService() {
        // A fixed device id, which aNewTokenIsRegisteredForTheSignedInUser expects the server to
        // record as deviceId.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0a11ce");
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The active network gets the VALIDATED capability. The Android 11 test replaces these
        // capabilities with ones that lack it and expects a check-in error.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        signIn("alice@peldato.example", "alice-pass");
        messaging = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        notifications = app().getSystemService(NotificationManager.class);
    }

    /**
     * Searches server.bookings() on every call, so checkInStatus is read after the app has acted.
     * An unknown id throws AssertionError rather than returning null, so the test fails at that
     * line.
     */
    private JSONObject booking(long id) throws Exception {
        for (JSONObject b : server.bookings())
            if (b.getLong("id") == id)
                return b;
        throw new AssertionError("no booking " + id);
    }

    /** A booking time as the server pushes it: UTC. */
    private String utc(long id, String field) throws Exception {
        // Reads the stored local date-time in the device's default zone and converts it to UTC.
        // With a zone two hours ahead of UTC, a stored 10:00 becomes 08:00 on the same day.
        // LocalDateTime.toString drops seconds that are zero, so the result ends in T08:00.
        return LocalDateTime.parse(booking(id).getString(field)).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().toString();
    }

    private void push(String type, long id, String title, String body) throws Exception {
        // Every value is put as a String, the id included, because RemoteMessage.getData keeps
        // only the bundle's String values.
        Bundle data = new Bundle();
        data.putString("NOTIFICATION_TYPE", type);
        data.putString("BOOKING_ID", String.valueOf(id));
        data.putString("TITLE", title);
        data.putString("BODY", body);
        // The two times are the booking's own times in UTC. The body's $BOOKING_START and
        // $BOOKING_END placeholders are replaced with them.
        data.putString("VERSION", "1");
        data.putString("ENVIRONMENT", "production");
        data.putString("BOOKING_START", utc(id, "timeFrom"));
        data.putString("BOOKING_END", utc(id, "timeTo"));
        messaging.onMessageReceived(new RemoteMessage(data));
    }

    /** The intent that a tap on the booking's notification starts. */
    private Intent tap(long id) {
        // The notification's id comes from AppUtils.secondHalfToInt of the booking id. The saved
        // intent is the one that its content PendingIntent would start.
        return shadowOf(shadowOf(notifications).getNotification(AppUtils.secondHalfToInt(id)).contentIntent).getSavedIntent();
    }

    private Notification titled(String title) {
        // Returns the first posted notification whose EXTRA_TITLE equals title, or null if none
        // does. String.valueOf turns a missing title into "null" instead of throwing.
        for (Notification n : shadowOf(notifications).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                return n;
        return null;
    }

    @Test
    public void checkInAllowedPushShowsTheTimesAndItsActionChecksIn() throws Exception {
        push("BOOKING_CHECK_IN_ALLOWED", 1001, "Time to check in", "Your booking $BOOKING_START - $BOOKING_END is open");
        Notification n = shadowOf(notifications).getNotification(AppUtils.secondHalfToInt(1001));
        String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The expected text is built with DateUtils.toLocalDisplayDate from the pushed UTC times
        // rather than written out, so it holds in any default zone.
        assertEquals("Your booking " + DateUtils.toLocalDisplayDate(utc(1001, "timeFrom")) + " - "
                + DateUtils.toLocalDisplayDate(utc(1001, "timeTo")) + " is open", text);
        assertEquals("Check in", n.actions[0].title.toString());

        Intent checkIn = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The action's saved intent is replayed by building NotificationService with it and
        // calling onHandleIntent directly with the same intent.
        NotificationService service = Robolectric.buildService(NotificationService.class, checkIn).create().get();
        service.onHandleIntent(checkIn);
        // The check-in finishes asynchronously. The test idles until the confirmation for desk
        // G.01 is posted and only then reads the server's checkInStatus.
        idleUntil(() -> titled("Desk G.01 checked in") != null);
        assertEquals("CHECKED_IN", booking(1001).getString("checkInStatus"));
    }

    @Test
    public void cancelledPushReplacesTheBookingsNotification() throws Exception {
        push("BOOKING_CHECK_IN_ALLOWED", 1002, "Time to check in", "$BOOKING_START");
        push("BOOKING_CANCELLED", 1002, "Booking cancelled", "Your booking was cancelled");
        // The cancel push removes the booking's check-in notification, and a notification titled
        // Booking cancelled is found by its title instead.
        assertNull(shadowOf(notifications).getNotification(AppUtils.secondHalfToInt(1002)));
        assertTrue(titled("Booking cancelled") != null);

        push("BOOKING_CHECK_IN_ALLOWED", 1001, "Time to check in", "$BOOKING_START");
        push("BOOKING_CHECKED_IN", 1001, "Checked in", "");
        // A checked-in push clears the booking's notification and posts nothing titled Checked in.
        assertNull(shadowOf(notifications).getNotification(AppUtils.secondHalfToInt(1001)));
        assertNull(titled("Checked in"));
    }

    @Test
    public void aPushWithoutATypeIsIgnored() throws Exception {
        // putString with a null type stores null. getData keeps only String values, so
        // NOTIFICATION_TYPE is absent from the data and nothing is posted.
        push(null, 1001, "Time to check in", "$BOOKING_START");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void belowAndroid12TappingACheckInErrorOpensTheBookingList() throws Exception {
        // Android 11 (R), so this test takes the path for devices below Android 12 (S).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Capabilities without VALIDATED replace those from setup, so the check-in attempt ends in
        // the Error attempting to check in notification read below.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        push("BOOKING_CHECK_IN_ALLOWED", 1001, "Time to check in", "$BOOKING_START");
        Intent checkIn = shadowOf(shadowOf(notifications).getNotification(AppUtils.secondHalfToInt(1001)).actions[0].actionIntent).getSavedIntent();
        NotificationService service = Robolectric.buildService(NotificationService.class, checkIn).create().get();
        service.onHandleIntent(checkIn);

        // The error notification's tap intent is handed back to the service, and the next activity
        // started is expected to be MainActivity.
        service.onHandleIntent(shadowOf(titled("Error attempting to check in").contentIntent).getSavedIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheNotificationOpensTheBookingsEditScreen() throws Exception {
        push("BOOKING_CHECK_IN_ALLOWED", 1001, "Time to check in", "$BOOKING_START");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(1001)).setup().get();
        // peekNextStartedActivity leaves the intent in the queue, so the assertion below can still
        // take it with getNextStartedActivity.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(EditBookingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The tap also leaves booking 1001 in the shared BookingSession.
        assertEquals(1001, BookingSession.getInstance().getBooking().getId());
    }

    /** Whether the edit screen was among the screens started since the last call. */
    private static boolean editOpened(MainActivity main) {
        boolean edit = false;
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // a later call sees only screens started after this one. |= keeps draining after a match,
        // and intents without a component are skipped.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            edit |= i.getComponent() != null && i.getComponent().getClassName().equals(EditBookingActivity.class.getName());
        return edit;
    }

    private static void idleUntilListed(MainActivity main) {
        ListView list = main.findViewById(R.id.list_view);
        // The list counts as shown once list_view is visible and has an adapter.
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
    }

    private static long lists(MainActivity main) {
        // More than one BookingListFragment would mean that the recreate or the second tap added
        // another list.
        return main.getFragmentManager().getFragments().stream().filter(f -> f instanceof BookingListFragment).count();
    }

    @Test
    public void tapsOnARunningOrTurnedListKeepOneList() throws Exception {
        push("BOOKING_CHECK_IN_ALLOWED", 1001, "Time to check in", "$BOOKING_START");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap(1001)).setup();
        idleUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertTrue(editOpened(controller.get()));

        // After the activity is rebuilt, the edit screen must not open again for the earlier tap.
        controller.recreate();
        idleUntilListed(controller.get());
        assertEquals(1, lists(controller.get()));
        assertFalse(editOpened(controller.get()));

        push("BOOKING_CHECK_IN_ALLOWED", 1006, "Time to check in", "$BOOKING_START");
        // newIntent delivers a second tap to the running activity. It must switch the session to
        // booking 1006 and open the edit screen while still keeping one list.
        controller.newIntent(tap(1006));
        idleUntil(() -> BookingSession.getInstance().getBooking().getId() == 1006);
        assertEquals(1, lists(controller.get()));
        assertTrue(editOpened(controller.get()));
    }

    @Test
    public void aTapForABookingNoLongerListedStaysOnTheList() throws Exception {
        push("BOOKING_CHECK_IN_ALLOWED", 1002, "Time to check in", "$BOOKING_START");
        // The tap intent is taken before the booking is deleted on the server, so the activity
        // starts for a booking that the list no longer has.
        Intent tap = tap(1002);
        Backend.call(r -> DataManager.getInstance().deleteBooking(1002, r));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idleUntilListed(main);
        assertFalse(editOpened(main));
    }

    @Test
    public void aNewTokenIsRegisteredForTheSignedInUser() {
        messaging.onNewToken("token-2");
        // Registration runs asynchronously, so the test waits until the server lists token-2.
        // get(0) then assumes this is the only registered device.
        idleUntil(() -> server.devices().stream().anyMatch(d -> d.optString("deviceToken").equals("token-2")));
        JSONObject device = server.devices().get(0);
        // 101 is the id of the user signed in during setup.
        assertEquals(101, device.optLong("userId"));
        assertEquals("5eed0a11ce", device.optString("deviceId"));
        assertFalse(device.optString("deviceModel").isEmpty());
    }
}
