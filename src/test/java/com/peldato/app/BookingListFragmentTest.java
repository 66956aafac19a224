/*
 * Drives MainActivity's booking list under Robolectric against the BookingServer that Backend
 * starts, with each test signed in as Alice by the @Before method and the server shut down by the
 * @After method. Tests open the list, find rows by booking id through the adapter and press row or
 * menu buttons. Backend.idleUntil then runs the main looper until Volley's answer has been
 * applied. Results are checked both on screen and in the server's own records, so a test passes
 * only when the app both sent the change and drew it. The helpers share the activity and list
 * fields, so openList must run before positionOf or menuButton.
 */
package com.peldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.booking.EditBookingActivity;
import com.peldato.app.login.LoginActivity;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Booking;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationKind;
import com.peldato.app.network.DataManager;
import com.peldato.app.settings.SettingsActivity;
import com.peldato.app.widget.FabItemButton;
import com.peldato.stub.BookingServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

/** The booking list's jobs, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookingListFragmentTest {
    private Backend backend;
    private BookingServer server;
    private MainActivity activity;
    private ListView list;

    /**
     * Each test starts signed in. The expired-session test overwrites the cookie afterwards.
     */
    @Before
    public void signIn() {
        backend = Backend.start();
        server = backend.server;
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    /**
     * setup() runs the activity through create, start and resume. The list mixes day headers with
     * bookings, so waiting for more than one item means at least a header and a booking have
     * loaded.
     */
    private void openList() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.list_view);
        Backend.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 1);
    }

    /**
     * Headers are Strings, so the instanceof check skips them. The method returns -1 when the
     * booking is not in the list, which the tests use to see a row disappear.
     */
    private int positionOf(long bookingId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Booking && ((Booking) adapter.getItem(i)).getId() == bookingId)
                return i;
        return -1;
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the string.
     * contentEquals is used because getText returns a CharSequence, not a String.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The swipe menu button of a booking's row. */
    private View menuButton(long bookingId, String title) {
        // Passing a null convertView builds a fresh row, so the button reflects the booking's
        // current state.
        View row = list.getAdapter().getView(positionOf(bookingId), null, list);
        View button = findText(row, title);
        assertNotNull(title + " of " + bookingId, button);
        return button;
    }

    /**
     * Reads the server's own record rather than the app's copy, and gives null when no booking has
     * that id.
     */
    private JSONObject serverBooking(long id) {
        return server.bookings().stream().filter(b -> b.optLong("id") == id).findFirst().orElse(null);
    }

    /**
     * Assumes the dialog shown last is an AlertDialog.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheBookingsUnderTheirDaysAndOpensOne() {
        openList();

        assertEquals("Alice Archer", ((TextView) activity.findViewById(R.id.title_bar_user_name)).getText().toString());
        assertEquals("Peldato Demo", ((TextView) activity.findViewById(R.id.title_bar_company_name)).getText().toString());
        // Each header must read like the start day of the bookings under it, for example "Mon 3
        // March 2025" in the UK locale.
        SimpleDateFormat day = new SimpleDateFormat("EEE d MMMM yyyy", Locale.UK);
        ListAdapter adapter = list.getAdapter();
        String header = null;
        int bookings = 0;
        // header always holds the latest header seen, so each booking is checked against the day
        // heading its group.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof String) {
                header = (String) item;
            } else if (item instanceof Booking) {
                bookings++;
                assertEquals(day.format(((Booking) item).getTimeFrom()), header);
            }
        }
        assertTrue(positionOf(1001) >= 0 && positionOf(1002) >= 0 && positionOf(1003) >= 0);
        // Every booking DataManager loaded must appear as a row, with none lost or duplicated.
        assertEquals(DataManager.getInstance().getBookings().size(), bookings);

        View row = adapter.getView(positionOf(1002), null, list);
        assertNotNull(findText(row, "Team stand-up"));
        assertNotNull(findText(row, "Atrium Room"));
        String time = ((TextView) row.findViewById(R.id.booking_row_time)).getText().toString();
        // The row time must be a 12-hour clock time with AM or PM.
        assertTrue(time, time.matches("(0\\d|1[0-2]):\\d\\d [AP]M"));

        // Tapping the row must start EditBookingActivity and put that booking into BookingSession.
        list.performItemClick(row, positionOf(1002), 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditBookingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1002, BookingSession.getInstance().getBooking().getId());
    }

    @Test
    public void aBookingWhoseLocationIsUnknownOrWithoutSettingsStillGetsARow() throws Exception {
        openList();
        // The map is edited in place and the rows are then rebuilt, so the checks cover how a row
        // is drawn from that map's current contents.
        Map<Long, Location> locations = DataManager.getInstance().getBookingLocationsById();
        locations.remove(10L);                              // booking 1001's desk
        assertNotNull(findText(list.getAdapter().getView(positionOf(1001), null, list), "This booking's location could not be loaded."));

        // Booking 1003 has no label; its desk comes without booking settings.
        locations.put(13L, new Location(new JSONObject().put("id", 13).put("kind", "DESK").put("name", "Desk 1.01")));
        // With no label, the row falls back to the location's name.
        assertNotNull(findText(list.getAdapter().getView(positionOf(1003), null, list), "Desk 1.01"));
    }

    @Test
    public void pullToRefreshReloads() {
        openList();
        // The booking is deleted directly on the server, and the list still shows it because
        // nothing has reloaded yet.
        Backend.call(r -> DataManager.getInstance().deleteBooking(1002, r));
        assertTrue(positionOf(1002) >= 0);

        BookingListFragment fragment = (BookingListFragment) activity.getFragmentManager().findFragmentByTag("Main");
        fragment.onRefresh();
        // The refresh must drop 1002 while 1001 stays, showing that the list reloaded rather than
        // emptied.
        Backend.idleUntil(() -> positionOf(1002) < 0 && positionOf(1001) >= 0);
    }

    @Test
    public void aRefreshAnsweredWithAWebPageShowsAServerError() throws Exception {
        openList();
        // From here on, every request gets an HTML page with status 200 instead of JSON.
        HttpServer proxy = Backend.pointAtAWebPage();
        ((BookingListFragment) activity.getFragmentManager().findFragmentByTag("Main")).onRefresh();
        Backend.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("Dialog") != null);
        // The proxy is stopped only after the error dialog has appeared.
        proxy.stop(0);

        assertEquals("Server Error", activity.getFragmentManager().findFragmentByTag("Dialog").getArguments().getString("Title"));
    }

    @Test
    public void deletesABookingAndAWholeRepeatSeries() {
        openList();

        // 1006 is one the server does not let Alice delete, so the app refuses it with a message.
        menuButton(1006, "Delete").performClick();
        // Running the main looper lets the dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You are not allowed to delete this booking.", shadowOf(latestAlert()).getMessage().toString());
        latestAlert().dismiss();

        menuButton(1002, "Delete").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(() -> positionOf(1002) < 0);
        // The server keeps a deleted booking and marks it CANCELLED.
        assertEquals("CANCELLED", serverBooking(1002).optString("status"));

        // The bookings that carry a booking group form one repeat series of exactly three.
        long[] series = DataManager.getInstance().getBookings().stream()
                .filter(b -> b.getBookingGroup() != null).mapToLong(Booking::getId).toArray();
        assertEquals(3, series.length);
        menuButton(series[0], "Delete").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing delete-all on one booking of the series must cancel all three, while the
        // unrelated 1001 stays.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_all_button).performClick();
        Backend.idleUntil(() -> positionOf(series[0]) < 0 && positionOf(series[1]) < 0 && positionOf(series[2]) < 0);
        for (long id : series)
            assertEquals("CANCELLED", serverBooking(id).optString("status"));
        assertTrue(positionOf(1001) >= 0);
    }

    @Test
    public void checksInABooking() {
        openList();

        menuButton(1001, "Start").performClick();
        // First waits for the server to record the check-in, then for the list to be visible again
        // with the booking carrying the new status.
        Backend.idleUntil(() -> "CHECKED_IN".equals(serverBooking(1001).optString("checkInStatus")));
        Backend.idleUntil(() -> list.getVisibility() == View.VISIBLE
                && "CHECKED_IN".equals(((Booking) list.getAdapter().getItem(positionOf(1001))).getCheckInStatus()));
    }

    @Test
    public void checksInWithProximityOnlyAfterABeaconMatches() throws Exception {
        // Location permission and an enabled adapter must exist before the list opens, so that the
        // beacon scan is registered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        openList();

        // Without a matching beacon, Start for 1002 is grey and refuses to check in, and the
        // server's status stays ALLOWED.
        View greyStart = menuButton(1002, "Start");
        assertEquals(activity.getResources().getColor(R.color.matrix_booking_swipebutton_grey),
                ((ColorDrawable) greyStart.getBackground()).getColor());
        greyStart.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Unable to start, proximity information required.", shadowOf((AlertDialog) refused).getMessage().toString());
        refused.dismiss();
        assertEquals("ALLOWED", serverBooking(1002).optString("checkInStatus"));

        // An Eddystone UID frame: namespace EDD1EBEAC04E5DEFA017, instance 0000000000A1.
        byte[] record = {
                3, 0x03, (byte) 0xAA, (byte) 0xFE,
                23, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEE,
                (byte) 0xED, (byte) 0xD1, (byte) 0xEB, (byte) 0xEA, (byte) 0xC0, 0x4E, 0x5D, (byte) 0xEF, (byte) 0xA0, 0x17,
                0, 0, 0, 0, 0, (byte) 0xA1, 0, 0};
        ScanResult result = new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -60, 0);
        // Another device's advertisement whose name field runs past its end is passed over.
        ScanResult garbled = new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:66"),
                ScanRecord.parseFromBytes(new byte[]{9, 0x09, 'P'}), -70, 0);
        // Every scan callback that was registered gets the garbled result first, so a bad record
        // must not stop the matching one that follows.
        for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, garbled);
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Once the beacon is matched, the booking is flagged, its Start button turns green and a
        // tap checks it in.
        Backend.idleUntil(() -> ((Booking) list.getAdapter().getItem(positionOf(1002))).hasFoundProximityBeacon());

        View start = menuButton(1002, "Start");
        assertEquals(activity.getResources().getColor(R.color.matrix_booking_swipebutton_green),
                ((ColorDrawable) start.getBackground()).getColor());
        start.performClick();
        Backend.idleUntil(() -> "CHECKED_IN".equals(serverBooking(1002).optString("checkInStatus")));
    }

    @Test
    public void anExpiredSessionGoesBackToLogin() {
        // The expired cookie makes the first load fail, so the activity must finish, open
        // LoginActivity and clear the cookie.
        SessionManager.getInstance().setCookie("MatrixAuthToken=expired");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.idleUntil(() -> activity.isFinishing());

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(SessionManager.getInstance().hasCookie());
    }

    @Test
    public void categoryMenuRaisesTheCurrentCategoriesAndOneOpensTheSearch() {
        openList();

        ViewGroup menu = activity.findViewById(R.id.floating_menu);
        // The refresh is expected to add menu buttons, so the child count must grow past its count
        // after the first load.
        int loaded = menu.getChildCount();
        ((BookingListFragment) activity.getFragmentManager().findFragmentByTag("Main")).onRefresh();
        Backend.idleUntil(() -> menu.getChildCount() > loaded);

        // The last child is taken to be the button that opens the menu. Idling for a second lets
        // the buttons finish moving.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int raised = 0;
        // The count leaves out the last child, and a button counts as raised when its translationY
        // is negative. One must rise for each category.
        for (int i = 0; i < menu.getChildCount() - 1; i++)
            if (menu.getChildAt(i) instanceof FabItemButton && menu.getChildAt(i).getTranslationY() < 0)
                raised++;
        assertEquals(DataManager.getInstance().getCategories().size(), raised);

        FabItemButton desks = null;
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof FabItemButton && "Desks".equals(((FabItemButton) menu.getChildAt(i)).getTitle()))
                desks = (FabItemButton) menu.getChildAt(i);
        assertNotNull(desks);
        // The Desks button must open the availability search for category 1, with its kind label
        // and "MAIN" as the source.
        desks.performClick();

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AvailabilityActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1L, search.getLongExtra("category_key", 0));
        assertEquals(LocationKind.DESK.label(), search.getStringExtra("category_kind"));
        assertEquals("MAIN", search.getStringExtra("source"));
    }

    @Test
    public void settingsSavesTheProfileAndLogsOut() {
        openList();

        activity.findViewById(R.id.title_bar_settings_button).performClick();
        // Settings is started for a result, and Robolectric only records that intent, so the test
        // builds SettingsActivity from it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        EditText firstName = settings.findViewById(R.id.settings_first_name);
        assertEquals("Alice", firstName.getText().toString());
        firstName.setText("Alicia");
        ((EditText) settings.findViewById(R.id.settings_contact_number)).setText("+44 20 7946 0999");
        settings.findViewById(R.id.settings_save_button).performClick();
        Backend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Your details have been saved.", shadowOf(latestAlert()).getMessage().toString());
        // The edits must reach the server's record of person 101.
        assertTrue(server.persons().stream().anyMatch(p -> p.optLong("id") == 101
                && "Alicia".equals(p.optString("firstName")) && "+44 20 7946 0999".equals(p.optString("contactNumber"))));
        TextView userName = activity.findViewById(R.id.title_bar_user_name);
        ((BookingListFragment) activity.getFragmentManager().findFragmentByTag("Main")).onRefresh();
        Backend.idleUntil(() -> "Alicia Archer".equals(userName.getText().toString()));

        settings.findViewById(R.id.settings_logout_button).performClick();
        // Log out only finishes with RESULT_OK; the sign-out itself happens in MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        // The result is delivered to MainActivity by hand. It must then open LoginActivity and
        // clear the cookie in both SessionManager and DataManager.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(SessionManager.getInstance().hasCookie());
        assertFalse(DataManager.getInstance().hasCookie());
    }
}
