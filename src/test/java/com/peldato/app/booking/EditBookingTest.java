/*
 * Robolectric tests of EditBookingActivity against a fresh Backend, with the signed-in user set
 * and the data refreshed before each test. open resets the BookingSession singleton, gives it the
 * booking, and then builds the activity with no intent, so the screen reads the booking from the
 * session. Tests tap views, find dialogs by fragment tag and press their buttons. They check the
 * outcome either in the stored JSON bookings of backend.server or in the list after another
 * refresh. STAND_UP serves as an editable room booking near its start, the second constant as a
 * booking the user only attends, and the desk booking at location 13 as the one to change and
 * cancel.
 */
package com.peldato.app.booking;

import static com.peldato.app.Backend.call;
import static com.peldato.app.Backend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldato.app.Backend;
import com.peldato.app.R;
import com.peldato.app.ShareToClipboardActivity;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Booking;
import com.peldato.app.network.DataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Issue 11: viewing and changing a booking, opened as a tap in the booking list opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditBookingTest {

    private static final long STAND_UP = 1002;      // Alice's room booking, starting in 10 minutes
    private static final long REVIEW = 1006;        // Bob's, Alice attends

    /**
     * Started in signIn for each test and stopped in stop; stored reads its server's bookings.
     */
    private Backend backend;

    @Before
    public void signIn() {
        backend = Backend.start();
        // The session user is set from DataManager's user before the refresh runs.
        SessionManager.getInstance().setUser(DataManager.getInstance().getUser());
        call(r -> DataManager.getInstance().refreshData(r));
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Returns the first listed booking at that location and fails the test when none is listed.
     * With several bookings at one location, the list order decides which one is returned.
     */
    private static Booking listed(long locationId) {
        for (Booking b : DataManager.getInstance().getBookings())
            if (b.getLocationId() == locationId)
                return b;
        throw new AssertionError("No booking at " + locationId);
    }

    /**
     * The same search, matched on booking id instead of location.
     */
    private static Booking listedById(long id) {
        for (Booking b : DataManager.getInstance().getBookings())
            if (b.getId() == id)
                return b;
        throw new AssertionError("No booking " + id);
    }

    private static EditBookingActivity open(Booking booking) {
        BookingSession session = BookingSession.getInstance();
        // The session is a singleton, so a reset clears any booking that an earlier open left in
        // it.
        session.reset();
        session.setBooking(booking);
        // setup takes the activity through create, start and resume with the session already
        // filled.
        EditBookingActivity activity = Robolectric.buildActivity(EditBookingActivity.class).setup().get();
        idleUntil(() -> true);
        return activity;
    }

    /**
     * Reads the raw JSON the server holds rather than the app's list. optLong gives 0 for an entry
     * without an id, so such an entry matches only id 0.
     */
    private JSONObject stored(long id) {
        for (JSONObject b : backend.server.bookings())
            if (b.optLong("id") == id)
                return b;
        throw new AssertionError("Not stored: " + id);
    }

    private static String text(EditBookingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aSeededBookingShowsItsDetails() {
        EditBookingActivity activity = open(listedById(STAND_UP));
        // An editable booking shows the Edit title.
        assertEquals("Edit Booking", activity.getTitle().toString());
        assertEquals("Team stand-up", text(activity, R.id.booking_title));
        assertEquals("Bring the roadmap", text(activity, R.id.booking_notes));
        assertEquals("Atrium Room", text(activity, R.id.booking_location_name));
        assertEquals("1 hour", text(activity, R.id.booking_duration_value));
        assertEquals("Teams", text(activity, R.id.booking_online_meeting_body_title));
        // The header counts only people, three, while the list below also holds a label row.
        assertEquals("(3)", text(activity, R.id.booking_attendees_header_count_value));
        LinearLayout attendees = activity.findViewById(R.id.booking_attendees_list_layout);
        assertEquals(4, attendees.getChildCount());         // Alice, Bob, the "Visitors" label, Vera
        LinearLayout catering = activity.findViewById(R.id.booking_catering_list_layout);
        // The first catering row joins the item name with its quantity, 3.
        assertEquals("Tea and coffee x 3", ((TextView) catering.getChildAt(0).findViewById(R.id.booking_extra_name)).getText().toString());
    }

    @Test
    public void aChangedEndTimeAndNotesAreSavedAndListed() {
        Booking desk = listed(13);                          // tomorrow 09:00-17:00
        EditBookingActivity activity = open(desk);
        // Tapping the end time shows the time picker under the tag TimePickerFragment.
        activity.findViewById(R.id.booking_end_time_layout).performClick();
        // Once the picker is attached, its onTimeSet is called directly with a null view and
        // 16:00, as if the user had picked that time.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("TimePickerFragment") != null);
        ((TimeDialogFragment) activity.getFragmentManager().findFragmentByTag("TimePickerFragment")).onTimeSet(null, 16, 0);
        ((EditText) activity.findViewById(R.id.booking_notes)).setText("Leaving early");
        idleUntil(() -> true);
        // Saving is started from the options menu, and the result dialog appearing marks the save
        // as done.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("BookingResultDialogFragment") != null);

        JSONObject stored = stored(desk.getId());
        // The server keeps timeTo without a zone, so only the end of the string is checked.
        assertTrue(stored.optString("timeTo").endsWith("T16:00:00.000"));
        assertEquals("Leaving early", stored.optString("notes"));
        AlertDialog result = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("BookingResultDialogFragment")).getDialog();
        assertEquals("Changes have been saved to your booking", shadowOf(result).getMessage().toString());
        // Confirming the result dialog finishes the activity.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);

        // A new refresh shows that the change reached the list the app reads, not just the server.
        call(r -> DataManager.getInstance().refreshData(r));
        Booking relisted = listedById(desk.getId());
        // Formatted with Locale.UK so the hour reads as 16:00 in 24-hour form.
        assertEquals("16:00", new SimpleDateFormat("HH:mm", Locale.UK).format(relisted.getTimeTo()));
        assertEquals("Leaving early", relisted.getNotes());
    }

    @Test
    public void cancellingABookingRemovesIt() {
        Booking desk = listed(13);
        EditBookingActivity activity = open(desk);
        // For an editable booking, the secondary sticky button offers cancelling.
        TextView cancel = activity.findViewById(R.id.sticky_secondary_button);
        assertEquals("Cancel booking", cancel.getText().toString());
        cancel.performClick();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("DeleteBookingConfirmation") != null);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("DeleteBookingConfirmation")).getDialog();
        // Confirming sends the cancel and finishes the screen. The stored record still exists,
        // with its status set to CANCELLED.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);
        assertEquals("CANCELLED", stored(desk.getId()).optString("status"));
    }

    @Test
    public void checkingInWithinTheWindowSetsItCheckedIn() {
        EditBookingActivity activity = open(listedById(STAND_UP));
        // Because the stand-up is that close to its start, the primary button reads Check in.
        // Tapping it finishes the screen, and the server marks the booking CHECKED_IN.
        TextView checkIn = activity.findViewById(R.id.sticky_primary_button);
        assertEquals("Check in", checkIn.getText().toString());
        checkIn.performClick();
        idleUntil(activity::isFinishing);
        assertEquals("CHECKED_IN", stored(STAND_UP).optString("checkInStatus"));
    }

    @Test
    public void aBookingTheUserMayNotEditOpensReadOnly() {
        // For a booking the user only attends, every edit control is off: fields are disabled, the
        // add and sticky buttons are gone, and the end time is not clickable.
        EditBookingActivity activity = open(listedById(REVIEW));
        assertEquals("View Booking", activity.getTitle().toString());
        assertEquals("Quarterly review", text(activity, R.id.booking_title));
        assertFalse(activity.findViewById(R.id.booking_title).isEnabled());
        assertFalse(activity.findViewById(R.id.booking_notes).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.booking_attendees_add_button).getVisibility());
        assertFalse(activity.findViewById(R.id.booking_end_time_layout).isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.sticky_layout_view).getVisibility());
    }

    @Test
    public void theMeetingLinkIsRemovedWithoutADefaultProvider() throws Exception {
        // getDeclaredField reaches the private conferenceProviders list by its exact name, and
        // setAccessible lets the test read it.
        Field providers = DataManager.class.getDeclaredField("conferenceProviders");
        providers.setAccessible(true);
        ((List<?>) providers.get(DataManager.getInstance())).clear();   // the user has none of their own
        // Clearing the list changes the shared DataManager instance for the rest of this test.
        EditBookingActivity activity = open(listedById(STAND_UP));
        // With no provider of the user's own, removing the link offers to add one through Teams.
        activity.findViewById(R.id.remove_meeting_link).performClick();
        assertEquals("Add online meeting", text(activity, R.id.booking_online_meeting_body_title));
        assertEquals("Via Teams", text(activity, R.id.booking_online_meeting_body_subheading));
    }

    @Test
    public void theMeetingLinkOpens() {
        EditBookingActivity activity = open(listedById(STAND_UP));
        // The expected address is read from the booking the session holds, so the test does not
        // depend on a fixed link.
        String joinUrl = BookingSession.getInstance().getBooking().getConferenceProvider().getJoinMeetingUrl();
        activity.findViewById(R.id.booking_online_join_meeting).performClick();
        // The join button starts an ACTION_VIEW intent whose data is that address.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(joinUrl, view.getDataString());
    }

    @Test
    public void theMeetingLinkCopiesToTheClipboard() {
        EditBookingActivity activity = open(listedById(STAND_UP));
        String joinUrl = BookingSession.getInstance().getBooking().getConferenceProvider().getJoinMeetingUrl();
        activity.findViewById(R.id.booking_online_share_meeting_url).performClick();
        // Sharing starts a chooser whose first extra initial intent targets
        // ShareToClipboardActivity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent copy = (Intent) extra[0];
        assertEquals(ShareToClipboardActivity.class.getName(), copy.getComponent().getClassName());
        // That activity finishes as soon as it is set up, having placed the address on the
        // clipboard as the first clip item.
        ShareToClipboardActivity share = Robolectric.buildActivity(ShareToClipboardActivity.class, copy).setup().get();
        assertTrue(share.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(joinUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
