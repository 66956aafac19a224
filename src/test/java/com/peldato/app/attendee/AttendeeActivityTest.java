/*
 * Exercises the attendee picker, the person detail screen and their hand-off back to the
 * new-booking form against a local backend, checking how ticks reach BookingSession and the form.
 * The picker has one AttendeeListFragment page per "kind", page 0 for the plain search and page 1
 * after the external tab, and the tests find pages by that argument. Searches are debounced, so
 * helpers advance the main looper past the typing pause and then wait on the backend until the
 * page's adapter is replaced. Screens are built with Robolectric controllers; because Robolectric
 * does not deliver results by itself, returnTo passes a finished screen's result back to the form.
 */
package com.peldato.app.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldato.app.Backend;
import com.peldato.app.R;
import com.peldato.app.availability.AvailabilitySelection;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.booking.NewBookingActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Availability;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.model.Attendee;
import com.peldato.app.model.ExtraRequest;
import com.peldato.app.network.DataManager;
import com.peldato.app.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Picking attendees for a booking, creating a visitor, and removing an attendee from it. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeActivityTest {

    private Backend backend;
    /**
     * Kept so a test can pause and resume the picker, making it show state that another screen
     * changed.
     */
    private ActivityController<AttendeeActivity> controller;
    private AttendeeActivity activity;

    @Before
    public void signIn() {
        // Backend.start leaves a user on DataManager; that user is put into SessionManager, and
        // refreshData is awaited through Backend.call so data is loaded before any screen opens.
        backend = Backend.start();
        SessionManager.getInstance().setUser(DataManager.getInstance().getUser());
        Backend.call(r -> DataManager.getInstance().refreshData(r));
        // As the booking form does before it opens the picker.
        BookingSession.getInstance().reset();
        // The picker is seeded from AttendeeCache, set here from the session's attendees.
        AttendeeCache.getInstance().setAttendees(BookingSession.getInstance().getAttendees().clone());
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    private void open() {
        // setup() takes the picker through resume, so its pages and action bar exist when the
        // helpers look for them.
        controller = Robolectric.buildActivity(AttendeeActivity.class).setup();
        activity = controller.get();
    }

    private View bar(int id) {
        // The search field and the ADD button live in the action bar's custom view, not in the
        // activity layout.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private ListView list(int kind) {
        // Both pages are fragments of the same class, so the "kind" argument tells them apart; if
        // no page matches, the test fails with an AssertionError.
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof AttendeeListFragment && f.getArguments().getInt("kind") == kind)
                return f.getView().findViewById(R.id.attendee_list);
        throw new AssertionError("no page " + kind);
    }

    /** Lets the typing pause pass, then waits for the page's new result. */
    private ListAdapter search(int kind, String text) {
        // Each answer installs a new adapter, so waiting for a different instance than this one
        // shows that this search, not an earlier one, has been answered.
        ListAdapter before = list(kind).getAdapter();
        ((EditText) bar(R.id.search)).setText(text);
        // 500 ms of main-looper time lets the typing pause pass so the query is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Backend.idleUntil(() -> list(kind).getAdapter() != before);
        return list(kind).getAdapter();
    }

    private static List<String> names(ListAdapter adapter) {
        // Names come in adapter order, so comparisons also check the sort.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((Attendee) adapter.getItem(i)).getName());
        return names;
    }

    /** The row's check box (its view id is the person's). */
    private CheckBox checkBox(ListAdapter adapter, int kind, int i) {
        // Binds row i into a new view (convertView null) and takes the check box from the holder
        // stored in its tag.
        return ((AttendeeRowHolder) adapter.getView(i, null, list(kind)).getTag()).checkBox;
    }

    private void tick(ListAdapter adapter, int kind, String name) {
        // The name must be present; the row is found by its position in the adapter.
        int i = names(adapter).indexOf(name);
        checkBox(adapter, kind, i).performClick();
    }

    /** The new-booking form for the first room free tomorrow, as the availability list opens it. */
    private ActivityController<NewBookingActivity> openForm() {
        // Filters are cleared and the date set to tomorrow, so the requested slots lie ahead of
        // now; the first slot and its first space are used.
        FilterManager.getInstance().clearAll();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        FilterManager.getInstance().setDate(tomorrow.getTime());
        List<TimeSlot> slots = Backend.call(r -> DataManager.getInstance().requestAvailabilityForDate(2, r));
        TimeSlot slot = slots.get(0);
        Availability availability = slot.getAvailabilities().get(0);
        // Slot, availability and location go into AvailabilitySelection before the form is built,
        // the order in which the availability list opens it.
        AvailabilitySelection.getInstance().setTimeSlot(slot);
        AvailabilitySelection.getInstance().setAvailability(availability);
        AvailabilitySelection.getInstance().setLocation(DataManager.getInstance().getAvailableLocationById(availability.getLocationId()));
        return Robolectric.buildActivity(NewBookingActivity.class).setup();
    }

    /** Hands a screen's result back to the form and shows the form again, as when that screen finishes. */
    private static void returnTo(ActivityController<NewBookingActivity> form, Activity screen) {
        // Takes the form's pending start-for-result and checks that it targeted this screen, so
        // the result arrives under the right request.
        ShadowActivity.IntentForResult started = shadowOf(form.get()).getNextStartedActivityForResult();
        assertEquals(screen.getClass().getName(), started.intent.getComponent().getClassName());
        // Stopping before receiveResult and restarting after follows Android's order when a screen
        // on top finishes: the result comes before the form is resumed.
        form.pause().stop();
        shadowOf(form.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        form.restart().start().resume();
        // Runs whatever the form posted while resuming, so its views are up to date for the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String count(Activity form) {
        // The attendee count shown in the form's header, e.g. "(3)".
        return ((TextView) form.findViewById(R.id.booking_attendees_header_count_value)).getText().toString();
    }

    @Test
    public void searchTickTwoAndAddToTheForm() {
        ActivityController<NewBookingActivity> formController = openForm();
        Activity form = formController.get();
        // The add button starts the picker for result; open() builds it, since Robolectric does
        // not launch it.
        form.findViewById(R.id.booking_attendees_add_button).performClick();
        open();
        ListAdapter people = search(0, "an");
        // Sorted by last name, as DataManager sorts the server's answer.
        assertEquals(List.of("Daniel Grant", "Hannah Moran"), names(people));
        // The signed-in user is on the form already.
        TextView add = (TextView) bar(R.id.add_attendees);
        // ADD counts everyone ticked, including the user already on the form: 1 before ticking,
        // then 1 + 2 = 3.
        assertEquals("ADD (1)", add.getText().toString());

        tick(people, 0, "Daniel Grant");
        tick(people, 0, "Hannah Moran");
        assertEquals("ADD (3)", add.getText().toString());

        // ADD finishes the picker; its result reaches the form only through returnTo, after which
        // header and rows both show three.
        add.performClick();
        assertTrue(activity.isFinishing());
        returnTo(formController, activity);
        assertEquals("(3)", count(form));
        LinearLayout rows = form.findViewById(R.id.booking_attendees_list_layout);
        assertEquals(3, rows.getChildCount());

        // Opened from the form, an attendee can be taken off it.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.booking_attendee_name)).getText().toString().equals("Hannah Moran"))
                rows.getChildAt(i).performClick();
        // The row click started the detail screen; it is built here and must show the clicked
        // attendee.
        AttendeeDetailActivity detail = Robolectric.buildActivity(AttendeeDetailActivity.class).setup().get();
        assertEquals("Hannah Moran", ((TextView) detail.findViewById(R.id.attendee_detail_name)).getText().toString());
        // Remove finishes the detail screen. Once its result is returned, the form shows 3 − 1 = 2
        // and the session has no entry under 106.
        detail.findViewById(R.id.attendee_remove_button).performClick();
        assertTrue(detail.isFinishing());
        returnTo(formController, detail);
        assertEquals("(2)", count(form));
        assertNull(BookingSession.getInstance().getAttendees().get(106));
    }

    @Test
    public void newVisitorFromTheSearchIsStoredAndTicked() {
        open();
        // The external tab switches to page 1; a visitor search with no match gives an empty list.
        activity.findViewById(R.id.external).performClick();
        ListAdapter visitors = search(1, "Nina Novak");
        assertEquals(0, visitors.getCount());

        // The add-new row starts the detail screen with the search text as "searchText", and a
        // two-word search fills the first and last name fields.
        activity.findViewById(R.id.attendee_add_new_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Nina Novak", intent.getStringExtra("searchText"));
        AttendeeDetailActivity detail = Robolectric.buildActivity(AttendeeDetailActivity.class, intent).setup().get();
        assertEquals("Nina", ((EditText) detail.findViewById(R.id.attendee_first_name)).getText().toString());
        assertEquals("Novak", ((EditText) detail.findViewById(R.id.attendee_last_name)).getText().toString());
        ((EditText) detail.findViewById(R.id.attendee_email_edit)).setText("nina@globex.example");
        ((EditText) detail.findViewById(R.id.attendee_company_edit)).setText("Globex");
        // Saving waits for the server before finishing, so the test waits on isFinishing rather
        // than checking straight away.
        detail.findViewById(R.id.attendee_save_button).performClick();
        Backend.idleUntil(detail::isFinishing);

        JSONObject stored = null;
        // The last stored person with the entered email is kept; the server must have stored it
        // with kind EXTERNAL and the entered company.
        for (JSONObject p : backend.server.persons())
            stored = p.optString("email").equals("nina@globex.example") ? p : stored;
        assertEquals("EXTERNAL", stored.optString("kind"));
        assertEquals("Globex", stored.optString("company"));

        // Pausing and resuming the picker makes it pick up the new visitor: ADD shows one, and
        // after the pause the visitor page lists that person with a checked box.
        controller.pause().resume();
        assertEquals("ADD (1)", ((TextView) bar(R.id.add_attendees)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Backend.idleUntil(() -> list(1).getAdapter().getCount() == 1);
        assertTrue(checkBox(list(1).getAdapter(), 1, 0).isChecked());
    }

    @Test
    public void hiddenVisitorsAreNotSearched() {
        open();
        activity.findViewById(R.id.external).performClick();
        // The organisation sends "false": visitors are searched on the server.
        ListAdapter visitors = search(1, "v");
        assertEquals(List.of("Victor Ng", "Vera Vance"), names(visitors));
        tick(visitors, 1, "Vera Vance");

        // The organisation turns the setting on; the config is fetched again.
        backend.server.setConfigSetting("HIDE_EXTERNAL_VISITORS", "true");
        // Removing the stored config timestamp makes refreshData fetch the config again, so the
        // changed setting is read.
        AppUtils.removePreference(activity, "config_data_timestamp");
        Backend.call(r -> DataManager.getInstance().refreshData(r));
        visitors = search(1, "victor");
        // Only the visitors already chosen are listed: the server is not asked for "victor".
        assertEquals(List.of("Vera Vance"), names(visitors));
        assertEquals(View.INVISIBLE, bar(R.id.attendee_actionbar_search_button).getVisibility());
    }

    @Test
    public void aSearchAnsweredAfterASwipeFillsThePageItWasSentFor() {
        open();
        ((EditText) bar(R.id.search)).setText("an");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.external).performClick();
        // The wait ends when either page gets an adapter; the answer must land on page 0, and page
        // 1 must still have none.
        Backend.idleUntil(() -> list(0).getAdapter() != null || list(1).getAdapter() != null);
        assertEquals(List.of("Daniel Grant", "Hannah Moran"), names(list(0).getAdapter()));
        assertNull(list(1).getAdapter());
    }

    @Test
    public void removingAnAttendeeKeepsALowerLunchCount() {
        BookingSession session = BookingSession.getInstance();
        List<Attendee> people = new ArrayList<>();
        // Three people go straight into the session without the picker, plus one extra request of
        // type ATTENDEE with quantity 1.
        people.addAll(Backend.call(r -> DataManager.getInstance().searchAttendees("an", "INTERNAL", r)));
        people.addAll(Backend.call(r -> DataManager.getInstance().searchAttendees("Bob", "INTERNAL", r)));
        people.forEach(session::addAttendee);
        ExtraRequest lunch = new ExtraRequest();
        lunch.setQuantityType("ATTENDEE");
        lunch.setQuantity(1);                       // one lunch for the three
        session.getExtraRequests().add(lunch);
        // The cache is seeded after the session is filled, so the picker opens with all three
        // ticked.
        AttendeeCache.getInstance().setAttendees(session.getAttendees().clone());
        open();
        // Unticking one and pressing ADD leaves two attendees, and the lunch quantity stays 1
        // because it is already below the new count.
        tick(search(0, "an"), 0, "Hannah Moran");
        bar(R.id.add_attendees).performClick();
        assertEquals(2, session.getAttendees().size());
        assertEquals(1, lunch.getQuantity());
    }

    @Test
    public void theHostCannotBeRemovedAndBackRemovesNobody() {
        // The host is the signed-in user as an Attendee, passed to the detail screen as a sticky
        // AttendeeFetchedEvent that the screen removes once read.
        Attendee host = new Attendee(DataManager.getInstance().getUser());
        BookingSession.getInstance().addAttendee(host);
        EventBus.getDefault().postSticky(new AttendeeFetchedEvent(host));
        AttendeeDetailActivity detail = Robolectric.buildActivity(AttendeeDetailActivity.class).setup().get();
        assertNull(EventBus.getDefault().getStickyEvent(AttendeeFetchedEvent.class));
        // The remove button is GONE for the host; back gives RESULT_CANCELED and the session keeps
        // its one attendee.
        assertEquals(View.GONE, detail.findViewById(R.id.attendee_remove_button).getVisibility());
        detail.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertEquals(1, BookingSession.getInstance().getAttendees().size());
    }
}
