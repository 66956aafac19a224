/*
 * Drives the new-booking screen against a Backend that is started and signed in before each test
 * and stopped after it. Each test first calls open, which fills the shared filter and selection
 * singletons from a real availability search and only then builds the activity. The test then
 * works the screen's fields, menu and sub-screens. Sub-screens opened for a result go through
 * runForResult, which pauses the booking screen, runs the other screen, delivers its result and
 * resumes the booking screen. Outcomes are checked either on the screen itself or on the bookings
 * the server stored, read back through stored, which drops cancelled ones.
 */
package com.peldato.app.booking;

import static com.peldato.app.Backend.call;
import static com.peldato.app.Backend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldato.app.Backend;
import com.peldato.app.R;
import com.peldato.app.attendee.AttendeeActivity;
import com.peldato.app.attendee.AttendeeCache;
import com.peldato.app.availability.AvailabilitySelection;
import com.peldato.app.extra.ExtraActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Attendee;
import com.peldato.app.model.Availability;
import com.peldato.app.model.Booking;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.network.DataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Issue 10: making a booking, from the chosen slot to the server (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class NewBookingTest {

    /**
     * Started fresh in signIn for every test and stopped in stop; stored reads the bookings held
     * by its server.
     */
    private Backend backend;
    /**
     * JUnit makes a new test instance per test, so this starts at the current moment. open moves
     * it forward one day and sets 10:00, and the repeat tests derive their end dates from it after
     * that.
     */
    private final Calendar tomorrow = Calendar.getInstance();
    /**
     * Set by open and used by runForResult to pause and resume the booking screen around a
     * sub-screen.
     */
    private ActivityController<NewBookingActivity> controller;

    @Before
    public void signIn() {
        backend = Backend.start();
        // The session gets the data manager's user before any request. refreshData is then waited
        // on, so the organisation's data is loaded before open searches.
        SessionManager.getInstance().setUser(DataManager.getInstance().getUser());
        call(r -> DataManager.getInstance().refreshData(r));
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * As a search for tomorrow at 10:00 for an hour and a tap on the location's free slot: the
     * selection, then the booking screen.
     */
    private NewBookingActivity open(long categoryId, long locationId) {
        // The add works on the shared field, so calling open twice in one test would move tomorrow
        // by a second day.
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        FilterManager filter = FilterManager.getInstance();
        // clearAll comes first so that no filter left by an earlier test narrows the search. Date
        // and time are both set from the same instant and marked as selected.
        filter.clearAll();
        filter.setDate(tomorrow.getTime());
        filter.setTime(tomorrow.getTime());
        filter.setTimeSelected(true);
        filter.setDateSelected(true);
        filter.setInterval(3);
        // call waits for the callback's answer, so slots is the category's full free-slot list.
        // The nested loops stop at the first availability whose location id matches.
        List<TimeSlot> slots = call(r -> DataManager.getInstance().requestAvailabilityForDate(categoryId, r));
        for (TimeSlot slot : slots) {
            for (Object a : slot.getAvailabilities()) {
                Availability availability = (Availability) a;
                if (availability.getLocationId() == locationId) {
                    // The selection singleton gets availability, location and slot before the
                    // activity is built, so the screen opens on this slot.
                    AvailabilitySelection selection = AvailabilitySelection.getInstance();
                    selection.setAvailability(availability);
                    selection.setLocation(DataManager.getInstance().getAvailableLocationById(locationId));
                    selection.setTimeSlot(slot);
                    controller = Robolectric.buildActivity(NewBookingActivity.class).setup();
                    idleUntil(() -> true);
                    return controller.get();
                }
            }
        }
        // Reached only when no slot of the category lists the location. The test then fails naming
        // the location id instead of going on with a null activity.
        throw new AssertionError("No free slot for location " + locationId);
    }

    private static void confirm(Activity activity) {
        // Presses the options menu's confirm item through the shadow, which runs the activity's
        // menu handler.
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        // Waits for the tagged fragment to exist, because dialogs are shown through fragment
        // transactions that complete later. The cast fails if that fragment is not a
        // DialogFragment holding an AlertDialog.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private List<JSONObject> stored(long locationId) {
        List<JSONObject> list = new ArrayList<>();
        // A booking with no locationId reads as 0 and is left out. One with no status is kept,
        // since only CANCELLED is filtered.
        for (JSONObject b : backend.server.bookings())
            if (b.optLong("locationId") == locationId && !b.optString("status").equals("CANCELLED"))
                list.add(b);
        return list;
    }

    /** Runs the screen the booking screen started for a result and hands its result back. */
    private Activity runForResult(Activity activity, Class<? extends Activity> type, java.util.function.Consumer<Activity> use) {
        // Must follow the tap that started the sub-screen, because it takes the next
        // start-for-result the booking screen made. The component check then makes sure it is the
        // expected screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The booking screen is paused and stopped as if covered. It is restarted and resumed only
        // after the result is delivered, so its resume work sees the returned state.
        controller.pause().stop();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The sub-screen is built from the very intent the booking screen sent, so it sees the
        // same extras.
        Activity other = Robolectric.buildActivity(type, started.intent).setup().get();
        use.accept(other);
        idleUntil(() -> true);
        // The result code and intent the sub-screen set while use ran are handed to the booking
        // screen's result handler, together with the original request intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        controller.restart().resume();
        idleUntil(() -> true);
        return other;
    }

    @Test
    public void aFreeDeskIsBookedAndThenListed() {
        NewBookingActivity activity = open(1, 11);
        confirm(activity);
        AlertDialog success = dialog(activity, "BookingSuccessfulDialog");
        assertEquals("Your booking is confirmed", shadowOf(success).getMessage().toString());
        success.onBackPressed();                        // only OK leaves it
        assertTrue(success.isShowing());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the screen to finish after OK before reading the list back.
        idleUntil(activity::isFinishing);

        // The bookings are refreshed from the server, so the check sees what the server stored and
        // not the screen's own state. The |= keeps listed true once any booking at location 11 is
        // found.
        call(r -> DataManager.getInstance().refreshData(r));
        boolean listed = false;
        for (Booking b : DataManager.getInstance().getBookings())
            listed |= b.getLocationId() == 11;
        assertTrue(listed);
    }

    @Test
    public void aRoomBookingKeepsEverythingChosen() {
        NewBookingActivity activity = open(2, 20);
        ((EditText) activity.findViewById(R.id.booking_title)).setText("Planning");
        // The layout is picked by its button text, and every child with that text is clicked.
        RadioGroup layouts = activity.findViewById(R.id.booking_layouts_radiogroup);
        for (int i = 0; i < layouts.getChildCount(); i++)
            if (((RadioButton) layouts.getChildAt(i)).getText().toString().equals("Theatre"))
                layouts.getChildAt(i).performClick();
        ((EditText) activity.findViewById(R.id.booking_notes)).setText("Projector please");
        // Tapping the online-meeting title is expected to add a meeting, whose provider name is
        // checked on the stored booking below.
        activity.findViewById(R.id.booking_online_meeting_body_title).performClick();

        // Two searches are run, one internal and one external. Their results are put in the
        // attendee cache inside the sub-screen before its add button is pressed, so the list
        // returned to the booking screen holds all of them; two attendees are expected in the end.
        List<Attendee> people = new ArrayList<>();
        people.addAll(call(r -> DataManager.getInstance().searchAttendees("Bob", "INTERNAL", r)));
        people.addAll(call(r -> DataManager.getInstance().searchAttendees("Vera", "EXTERNAL", r)));
        activity.findViewById(R.id.booking_attendees_add_button).performClick();
        runForResult(activity, AttendeeActivity.class, attendees -> {
            for (Attendee person : people)
                AttendeeCache.getInstance().add(person);
            attendees.findViewById(R.id.add_attendees).performClick();
        });

        addExtra(activity, "Sandwich lunch");
        // The lunch needs a cost code, so the field shows.
        EditText costCode = activity.findViewById(R.id.booking_cost_code_value);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.booking_cost_code_layout).getVisibility());
        costCode.setText("CC200");

        // Confirming waits only for the success dialog; the server's copy is read back after that.
        confirm(activity);
        dialog(activity, "BookingSuccessfulDialog");
        // The last non-cancelled booking at location 20 on the server is taken as the one just
        // made. Each stored call reads the server's current list again.
        JSONObject b = stored(20).get(stored(20).size() - 1);
        assertEquals("Planning", b.optString("label"));
        assertEquals(32, b.optLong("layoutId"));
        assertEquals("CC200", b.optString("costCode"));
        assertEquals("Projector please", b.optString("notes"));
        assertEquals(2, b.optJSONArray("attendees").length());
        assertEquals("Teams", b.optJSONObject("onlineMeeting").optJSONObject("conferenceProvider").optString("name"));
        assertEquals(1, b.optJSONArray("extraRequests").length());
        JSONObject lunch = b.optJSONArray("extraRequests").optJSONObject(0);
        assertEquals(2, lunch.optJSONObject("extra").optLong("id"));
        assertEquals(3, lunch.optInt("quantity"));
    }

    @Test
    public void anOverlappingTimeShowsTheServersErrorBeforeSubmit() {
        NewBookingActivity activity = open(2, 21);
        // The start-time tap shows the picker fragment. onTimeSet is then called on it directly,
        // with a null picker and 14:30, which falls inside the hour already booked from 14:00.
        activity.findViewById(R.id.booking_start_time_layout).performClick();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("TimePickerDialogFragment") != null);
        ((TimeDialogFragment) activity.getFragmentManager().findFragmentByTag("TimePickerDialogFragment")).onTimeSet(null, 14, 30);
        // The alert text comes from the server's answer, so the test waits until it has any text.
        // It then checks the message and that the alert block is shown.
        TextView alert = activity.findViewById(R.id.dialog_alert_text0);
        idleUntil(() -> alert.getText().length() > 0);
        assertTrue(alert.getText().toString().startsWith("Board Room is already booked from 14:00 to 15:00"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog_alert_layout0).getVisibility());
        assertTrue(activity.findViewById(R.id.booking_alerts).isShown());
    }

    /** Picks a repeat kind and a repeat end date the way the dialogs answer. */
    private static void repeat(Activity activity, int kind, Calendar end) {
        // The repeat row shows a list dialog, and clickOnItem picks the entry at the index given
        // as kind.
        activity.findViewById(R.id.booking_repeat_layout).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        // The end-date picker is found under the tag TimePickerDialogFragment and answered through
        // onDateSet with a null picker. Calendar months are 0-based, which is the form onDateSet
        // takes.
        activity.findViewById(R.id.booking_repeat_end_date_layout).performClick();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("TimePickerDialogFragment") != null);
        ((DatePickerFragment) activity.getFragmentManager().findFragmentByTag("TimePickerDialogFragment"))
                .onDateSet(null, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        idleUntil(() -> true);
    }

    @Test
    public void aWeeklyRepeatMakesAGroupOfBookings() {
        NewBookingActivity activity = open(1, 15);
        // clone leaves tomorrow itself unchanged. With weekly repeats, tomorrow, +7 and +14 days
        // all fall on or before the end at +15, while +21 does not, which gives the three bookings
        // counted below.
        Calendar end = (Calendar) tomorrow.clone();
        end.add(Calendar.DATE, 15);
        repeat(activity, 3, end);
        confirm(activity);
        dialog(activity, "BookingSuccessfulDialog");
        List<JSONObject> made = stored(15);
        assertEquals(3, made.size());
        // Every booking of a repeat shares one group, so the first booking's group id is compared
        // with each one's.
        long group = made.get(0).optJSONObject("bookingGroup").optLong("id");
        for (JSONObject b : made) {
            assertEquals(group, b.optJSONObject("bookingGroup").optLong("id"));
            assertEquals("WEEKLY", b.optJSONObject("bookingGroup").optString("repeatKind"));
        }
    }

    @Test
    public void aRejectedRepeatEndDateIsNotSubmitted() {
        NewBookingActivity activity = open(1, 15);
        // The end date is set to the booking's own day. The test expects the RepeatEndDateError
        // dialog at once, then the field error on confirm, and no booking on the server.
        repeat(activity, 3, tomorrow);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("RepeatEndDateError"));
        confirm(activity);
        idleUntil(() -> true);
        assertEquals("Repeat end date required", ((TextView) activity.findViewById(R.id.booking_repeat_end_date_value)).getError());
        assertTrue(stored(15).isEmpty());
    }

    @Test
    public void aRequiredTitleLeftEmptyIsRefused() {
        NewBookingActivity activity = open(2, 22);
        confirm(activity);
        idleUntil(() -> true);
        // The refusal comes before any request: no LoadingDialog was added, nothing is stored and
        // the screen stays open.
        assertEquals("A title is required", ((EditText) activity.findViewById(R.id.booking_title)).getError().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("LoadingDialog"));
        assertTrue(stored(22).isEmpty());
        assertFalse(activity.isFinishing());
    }
    /**
     * Opens the extra screen from the catering add button, clicks every option whose text equals
     * name, and saves. This all runs inside runForResult, so the result reaches the booking
     * screen.
     */
    private void addExtra(NewBookingActivity activity, String name) {
        activity.findViewById(R.id.booking_catering_add_button).performClick();
        runForResult(activity, ExtraActivity.class, extra -> {
            RadioGroup options = extra.findViewById(R.id.extra_options);
            for (int i = 0; i < options.getChildCount(); i++)
                if (((RadioButton) options.getChildAt(i)).getText().toString().equals(name))
                    options.getChildAt(i).performClick();
            extra.findViewById(R.id.extra_save_button).performClick();
        });
    }

    @Test
    public void theSameExtraTwiceIsAddedOnce() {
        NewBookingActivity activity = open(2, 20);
        addExtra(activity, "Tea and coffee");
        // A second add of the same option shows ExtraExistsDialog and leaves both the session's
        // requests and the rows on screen at one.
        addExtra(activity, "Tea and coffee");
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ExtraExistsDialog"));
        assertEquals(1, BookingSession.getInstance().getExtraRequests().size());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.booking_catering_list_layout)).getChildCount());
    }

    @Test
    public void anEmptiedQuantityIsRefusedUntilANumberIsTyped() {
        NewBookingActivity activity = open(2, 20);
        activity.findViewById(R.id.booking_catering_add_button).performClick();
        runForResult(activity, ExtraActivity.class, extra -> {
            EditText quantity = extra.findViewById(R.id.extra_quantity);
            // With an empty quantity, save sets the field error and keeps the sub-screen open with
            // nothing added. Only the second save, with 2, returns a result.
            quantity.setText("");
            extra.findViewById(R.id.extra_save_button).performClick();
            assertEquals("Quantity", quantity.getError().toString());
            assertFalse(extra.isFinishing());
            assertTrue(BookingSession.getInstance().getExtraRequests().isEmpty());
            quantity.setText("2");
            extra.findViewById(R.id.extra_save_button).performClick();
        });
        assertEquals(2, BookingSession.getInstance().getExtraRequests().get(0).getQuantity());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.booking_catering_list_layout)).getChildCount());
    }

    @Test
    public void anAddedExtraIsChangedAndThenRemoved() {
        NewBookingActivity activity = open(2, 20);
        addExtra(activity, "Tea and coffee");
        LinearLayout catering = activity.findViewById(R.id.booking_catering_list_layout);
        // Tapping the row reopens the extra screen for that request. Saving quantity 4 replaces
        // the request, so the count stays 1 instead of growing to 2.
        catering.getChildAt(0).performClick();
        runForResult(activity, ExtraActivity.class, extra -> {
            ((EditText) extra.findViewById(R.id.extra_quantity)).setText("4");
            extra.findViewById(R.id.extra_save_button).performClick();
        });
        assertEquals(1, BookingSession.getInstance().getExtraRequests().size());
        assertEquals(4, BookingSession.getInstance().getExtraRequests().get(0).getQuantity());

        catering.getChildAt(0).performClick();
        // Remove on that same screen takes the request out of the session and its row out of the
        // list.
        runForResult(activity, ExtraActivity.class, extra -> extra.findViewById(R.id.extra_remove_button).performClick());
        assertTrue(BookingSession.getInstance().getExtraRequests().isEmpty());
        assertEquals(0, catering.getChildCount());
    }

    @Test
    public void theAttendeeCountIsPickedWithinTheCapacity() {
        NewBookingActivity activity = open(2, 20);          // capacity 8
        activity.findViewById(R.id.booking_attendees_add_count).performClick();
        AlertDialog dialog = dialog(activity, "AttendeeCountDialogFragment");
        NumberPicker picker = dialog.findViewById(R.id.attendee_count_picker);
        // The picker runs from 1 up to the room's capacity. Picking 5 and pressing OK sets the
        // header to (5) and the session's count to 5.
        assertEquals(1, picker.getMinValue());
        assertEquals(8, picker.getMaxValue());
        picker.setValue(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals("(5)", ((TextView) activity.findViewById(R.id.booking_attendees_header_count_value)).getText().toString());
        assertEquals(5, BookingSession.getInstance().getAttendeeCountAtLeastOne());
    }
}
