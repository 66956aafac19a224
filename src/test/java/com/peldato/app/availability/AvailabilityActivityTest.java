/*
 * Drives the space search (AvailabilityActivity with its list and floor-plan fragments), the
 * details screen and FullImageActivity against a local backend with a user signed in. It checks
 * slot lists, expanding rows, date changes, error dialogs and the photo pager. Most tests start
 * from search(), which clears FilterManager, sets the day, builds the activity with a category and
 * waits until getTimeSlots() is non-null. Later changes are detected by waiting for a new list
 * instance, a dialog or a visibility change. FilterManager, DataManager and AvailabilitySelection
 * are shared singletons, so each test sets them before building a screen, and setup resets the
 * activity's static flags.
 */
package com.peldato.app.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.peldato.app.Backend;
import com.peldato.app.R;
import com.peldato.app.availability.floorplan.AvailabilityMapFragment;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Availability;
import com.peldato.app.model.Booking;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.network.DataManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** Searching for a space (issue 7), signed in as Alice against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityActivityTest {

    /**
     * Category ids, passed as CATEGORY_KEY and to requestAvailabilityForDate.
     */
    static final long DESKS = 1;
    static final long ROOMS = 2;

    private Backend backend;

    @Before
    public void signIn() {
        backend = Backend.start();
        // refreshData is awaited so locations and configuration are loaded;
        // SessionManager.getInstance() makes sure that singleton exists before any screen uses it.
        Backend.call(r -> DataManager.getInstance().refreshData(r));
        SessionManager.getInstance();
        // A new test is a new process: the screen's static flags start unset.
        AvailabilityActivity.newBookingFragmentOpened = false;
        AvailabilityActivity.changeFloorplanActivityOpened = false;
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** A category search for the given day, as the bookings list's category button starts it. */
    static AvailabilityActivity search(long category, Date day) {
        // Clearing first keeps filters from an earlier search in the same test out of this one;
        // SOURCE "MAIN" is the extra the bookings list sends.
        FilterManager.getInstance().clearAll();
        FilterManager.getInstance().setDate(day);
        Intent intent = new Intent().putExtra(AvailabilityActivity.CATEGORY_KEY, category)
                .putExtra(AvailabilityActivity.SOURCE, "MAIN");
        AvailabilityActivity activity = Robolectric.buildActivity(AvailabilityActivity.class, intent).setup().get();
        // Slots arrive asynchronously; a null list means the first answer has not come yet.
        Backend.idleUntil(() -> activity.getTimeSlots() != null);
        return activity;
    }

    static Date tomorrow() {
        // Adds one calendar day to the current time, keeping the time of day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return c.getTime();
    }

    /** The shown text views with this id under root, in layout order. */
    static List<String> texts(View root, int id) {
        // Walks the tree depth-first, so results follow child order; isShown() drops views that
        // are hidden themselves or under a hidden parent, so collapsed parts add nothing.
        List<String> out = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView && root.isShown())
            out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    static List<String> names(TimeSlot slot) {
        // Maps each availability to its location's name through DataManager, in the slot's order.
        List<String> out = new ArrayList<>();
        for (Availability a : slot.getAvailabilities())
            out.add(DataManager.getInstance().getAvailableLocationById(a.getLocationId()).getName());
        return out;
    }

    /** The pager's list page. */
    public static AvailabilityListFragment listPage(AvailabilityActivity activity) {
        // Keeps the last matching fragment, and returns null when the activity has no list page.
        AvailabilityListFragment page = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            page = f instanceof AvailabilityListFragment ? (AvailabilityListFragment) f : page;
        return page;
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock, running animations and delayed posts due in that time;
        // 0 runs only what is already due, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsTodaysFreeSlotsWithoutBookedSpaces() {
        AvailabilityActivity activity = search(DESKS, new Date());

        // Today's date is shown as "Today, " followed by more text, and the title is the
        // category's name.
        assertTrue(((TextView) activity.findViewById(R.id.actionbar_availability_subtitle)).getText().toString().startsWith("Today, "));
        assertEquals("Desks", ((TextView) activity.findViewById(R.id.actionbar_availability_title)).getText().toString());
        // The first slot starts now: Alice's desk G.01 is booked, Desk 2.02 is out of use.
        TimeSlot now = activity.getTimeSlots().get(0);
        List<String> free = names(now);
        assertEquals(List.of("Desk G.02", "Desk G.03", "Desk 1.01", "Desk 1.02", "Desk 2.01"), free);
        // The out-of-use desk must not appear in any slot of the day.
        for (TimeSlot slot : activity.getTimeSlots())
            assertFalse(names(slot).contains("Desk 2.02"));

        ListView list = activity.findViewById(R.id.availability_expanding_list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The first row binds the first slot: its time text and, as the first title, its first
        // free space.
        View row = list.getChildAt(0);
        assertEquals(now.getText(), texts(row, R.id.timeslot_text).get(0));
        assertEquals("Desk G.02", texts(row, R.id.availability_title).get(0));
    }

    @Test
    public void pickingAnotherDateReloadsTheSlots() {
        AvailabilityActivity activity = search(DESKS, new Date());
        // The old list is kept so the wait below ends once the activity holds a different
        // instance.
        List<TimeSlot> today = activity.getTimeSlots();

        // The calendar button shows the DatePickerDialogFragment; idling commits that fragment so
        // its dialog exists.
        activity.findViewById(R.id.actionbar_availability_calendar).performClick();
        idleFor(0);
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("DatePickerDialogFragment");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        Calendar next = Calendar.getInstance();
        next.setTime(tomorrow());
        // Setting the date and pressing the positive button chooses tomorrow as a user would.
        dialog.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(() -> activity.getTimeSlots() != today);

        assertFalse(((TextView) activity.findViewById(R.id.actionbar_availability_subtitle)).getText().toString().startsWith("Today"));
        List<TimeSlot> slots = activity.getTimeSlots();
        // A future day starts at 00:00 rather than at the current time.
        assertEquals("00:00", slots.get(0).getText());
        // Desk 1.01 is Alice's from 09:00 to 17:00 tomorrow, so it is offered before and after.
        TimeSlot last = slots.get(slots.size() - 1);
        // The last slot begins at 17:00, when that booking ends, and offers only that desk.
        assertEquals("17:00", last.getText());
        assertEquals(List.of("Desk 1.01"), names(last));
    }

    @Test
    public void aSlotWithSeveralSpacesExpands() {
        AvailabilityActivity activity = search(DESKS, tomorrow());
        ListView list = activity.findViewById(R.id.availability_expanding_list_view);
        View row = list.getChildAt(0);
        assertEquals("00:00", texts(row, R.id.timeslot_text).get(0));
        // The header badge counts the spaces beyond the first: for example, 6 spaces show "5".
        int more = activity.getTimeSlots().get(0).getAvailabilities().size() - 1;
        assertEquals(String.valueOf(more), texts(row, R.id.timeslot_more_number).get(0));

        // Clicking the header expands the row; 1000 ms lets the expansion finish.
        row.findViewById(R.id.timeslot_header).performClick();
        idleFor(1000);

        View expanded = row.findViewById(R.id.expanding_layout);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        // Expanded, the row lists exactly those extra spaces, each with its end time, and the
        // badge is no longer shown.
        List<String> titles = texts(expanded, R.id.availability_title);
        assertEquals(more, titles.size());
        int desk = titles.indexOf("Desk 1.01");
        assertEquals("Available until 09:00", texts(expanded, R.id.availability_time).get(desk));
        assertTrue(texts(row, R.id.timeslot_more_number).isEmpty());

        // A second click collapses the row again.
        row.findViewById(R.id.timeslot_header).performClick();
        idleFor(1000);
        assertEquals(View.GONE, expanded.getVisibility());

        // The row recycled for a slot with one space keeps no toggle that holds the previous slot.
        List<Availability> one = ((TimeSlot) list.getAdapter().getItem(1)).getAvailabilities();
        one.subList(1, one.size()).clear();
        View rebound = list.getAdapter().getView(1, row, list);
        assertFalse(rebound.findViewById(R.id.timeslot_header).hasOnClickListeners());
    }

    @Test
    public void searchingAgainAddsNoCopiesOfTheBookings() {
        // Two searches in one process load bookings twice; the ids must stay unique, so the set is
        // as large as the list.
        search(DESKS, new Date());
        search(DESKS, new Date());
        List<Long> ids = new ArrayList<>();
        for (Booking b : DataManager.getInstance().getBookings())
            ids.add(b.getId());
        assertEquals(new HashSet<>(ids).size(), ids.size());
    }

    @Test
    public void aReloadAnsweredWithAWebPageShowsAServerError() throws Exception {
        AvailabilityActivity activity = search(DESKS, tomorrow());
        // The returned server answers with a web page; the reload goes through it and the test
        // waits for the "Dialog" fragment before stopping that server.
        HttpServer proxy = Backend.pointAtAWebPage();
        listPage(activity).onRefresh();
        Backend.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("Dialog") != null);
        proxy.stop(0);

        // A web page in place of data is reported with the title "Server Error".
        assertEquals("Server Error", activity.getFragmentManager().findFragmentByTag("Dialog").getArguments().getString("Title"));
    }

    @Test
    public void collapsingARowScrolledIntoLeavesItWhereItWas() {
        AvailabilityActivity activity = search(DESKS, tomorrow());
        ListView list = activity.findViewById(R.id.availability_expanding_list_view);
        // More slots than the screen holds.
        List<TimeSlot> slots = activity.getTimeSlots();
        // Four copies of slot 1 make the list longer than the screen so it can scroll;
        // notifyDataSetChanged and an idle lay it out again.
        for (int i = 0; i < 4; i++)
            slots.add(slots.get(1));
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        idleFor(0);
        View row = list.getChildAt(0);
        row.findViewById(R.id.timeslot_header).performClick();
        idleFor(1000);
        // Scrolls 50 px into the expanded first row; after collapsing, the row must stay 50 px
        // above the top (top −50) instead of jumping back.
        list.scrollListBy(50);
        idleFor(0);

        row.findViewById(R.id.timeslot_header).performClick();
        idleFor(1000);
        assertEquals(View.GONE, row.findViewById(R.id.expanding_layout).getVisibility());
        assertEquals(-50, row.getTop());
    }

    @Test
    public void aRowWhoseSpaceIsNoLongerKnownShowsNoOtherSpace() {
        AvailabilityActivity activity = search(DESKS, tomorrow());
        ListView list = activity.findViewById(R.id.availability_expanding_list_view);
        View row = list.getChildAt(0);
        // A later search for the second floor only has replaced the known spaces; the 17:00
        // slot's Desk 1.01 is not among them.
        FilterManager.getInstance().clearLocations();
        FilterManager.getInstance().addLocation(DataManager.getInstance().getAvailableLocationById(5));
        Backend.call(r -> DataManager.getInstance().requestAvailabilityForDate(DESKS, r));

        // Rebinding row 1 shows the 17:00 time but no space title, instead of showing some other
        // space.
        View rebound = list.getAdapter().getView(1, row, list);
        assertEquals(List.of("17:00"), texts(rebound, R.id.timeslot_text));
        assertTrue(texts(rebound, R.id.availability_title).isEmpty());
    }

    /** A desk search from 23:59 tomorrow, when nothing is free any more. */
    static AvailabilityActivity searchTooLate() {
        FilterManager filter = FilterManager.getInstance();
        Calendar late = Calendar.getInstance();
        late.setTime(tomorrow());
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 59);
        filter.clearAll();
        filter.setDate(late.getTime());
        // Date and time are both 23:59 tomorrow, and setTimeSelected(true) makes the search start
        // from that time; no SOURCE extra is given.
        filter.setTime(late.getTime());
        filter.setTimeSelected(true);
        Intent intent = new Intent().putExtra(AvailabilityActivity.CATEGORY_KEY, DESKS);
        AvailabilityActivity activity = Robolectric.buildActivity(AvailabilityActivity.class, intent).setup().get();
        Backend.idleUntil(() -> activity.getTimeSlots() != null);
        // The helper asserts the empty result itself, so callers start from the no-result state.
        assertTrue(activity.getTimeSlots().isEmpty());
        return activity;
    }

    @Test
    public void aReloadAfterAnEmptyResultShowsTheSlots() {
        AvailabilityActivity activity = searchTooLate();
        ListView list = activity.findViewById(R.id.availability_expanding_list_view);
        // With no slots, the list is GONE and the no-result view is shown.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_result_container).getVisibility());

        // Dropping the time and reloading from the list page asks for the whole day again, so
        // slots come back from 00:00.
        FilterManager.getInstance().setTimeSelected(false);
        listPage(activity).onRefresh();
        Backend.idleUntil(() -> !activity.getTimeSlots().isEmpty());

        // The list must come back and the no-result view go away once slots arrive.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_result_container).getVisibility());
        assertEquals("00:00", texts(list, R.id.timeslot_text).get(0));
    }

    @Test
    public void floorsListShowsFloorsWithAndWithoutPlans() {
        // Nothing is free, so the map button has no space to centre on and lists the floors.
        AvailabilityActivity activity = searchTooLate();

        // The map button shows the floor list; idling commits the fragment change.
        activity.findViewById(R.id.availability_map).performClick();
        idleFor(0);
        assertTrue(activity.getVisibleFragment() instanceof AvailabilityFloorplanFragment);
        RecyclerView floors = activity.getVisibleFragment().getView().findViewById(R.id.floorplan_recyclerview);
        List<String> titles = texts(floors, R.id.title);
        // All three floors are listed, and only one of them shows the no-plan text.
        assertEquals(List.of("Ground Floor", "First Floor", "Second Floor"), titles);
        assertEquals(List.of("No floor plan"), texts(floors, R.id.noFloorplanText));

        // Clicking a floor row opens AvailabilityMapFragment with that floor's name in the header.
        floors.getChildAt(2).performClick();
        idleFor(0);
        assertTrue(activity.getVisibleFragment() instanceof AvailabilityMapFragment);
        assertEquals(List.of("First Floor"), texts(activity.getVisibleFragment().getView(), R.id.locationTitleHeader));
    }

    @Test
    public void detailsShowFacilitiesAndPhotosAndAPhotoOpensFullScreen() {
        FilterManager.getInstance().clearAll();
        FilterManager.getInstance().setDate(tomorrow());
        // Room availability for tomorrow is loaded so DataManager knows location 20 before it goes
        // into AvailabilitySelection.
        Backend.call(r -> DataManager.getInstance().requestAvailabilityForDate(ROOMS, r));
        AvailabilitySelection.getInstance().setLocation(DataManager.getInstance().getAvailableLocationById(20));
        // As the booking screen opens it.
        Intent intent = new Intent().putExtra("fromSavedBooking", false).putExtra("locationName", "Atrium Room");
        AvailabilityDetailsActivity details = Robolectric.buildActivity(AvailabilityDetailsActivity.class, intent).setup().get();
        View view = details.getFragmentManager().findFragmentByTag("AvailabilityDetail").getView();
        // The details load asynchronously; the scroll view turns visible once they have arrived.
        Backend.idleUntil(() -> view.findViewById(R.id.availability_detail_scroll_view).getVisibility() == View.VISIBLE);

        assertEquals("Atrium Room", ((TextView) view.findViewById(R.id.availability_detail_primary_title)).getText().toString());
        // Capacity, four facilities in adapter order, three layout options and two photos are
        // expected, with the no-image placeholder GONE.
        assertEquals("8 people", ((TextView) view.findViewById(R.id.availability_detail_capacity)).getText().toString());
        GridView facilities = view.findViewById(R.id.availability_detail_facilities_gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < facilities.getAdapter().getCount(); i++)
            names.add(((TextView) facilities.getAdapter().getView(i, null, facilities).findViewById(R.id.facility_name)).getText().toString());
        assertEquals(List.of("Display screen", "Video conference", "Whiteboard", "Accessible"), names);
        assertEquals(3, ((RadioGroup) view.findViewById(R.id.availability_detail_layouts_radiogroup)).getChildCount());
        GridView photos = view.findViewById(R.id.availability_detail_photos_gridview);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(View.GONE, view.findViewById(R.id.availability_detail_no_image).getVisibility());

        // Clicking photo 1 opens FullImageActivity with every photo's URL, not just the clicked
        // one.
        photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
        Intent full = shadowOf(details).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(2, full.getStringArrayListExtra("urls").size());
        assertTrue(full.getStringArrayListExtra("urls").get(1).endsWith("/media/atrium-2.svg"));

        FullImageActivity image = Robolectric.buildActivity(FullImageActivity.class, full).setup().get();
        ViewPager pager = image.findViewById(R.id.pager);
        // One page per photo plus a copy at each end, so swiping wraps around.
        assertEquals(4, pager.getAdapter().getCount());
        // Page 2 is the second photo, since page 0 is the copy of the last; moving to page 3, the
        // copy of the first, makes the pager jump to page 1, the real first photo.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        idleFor(0);
        assertEquals(1, pager.getCurrentItem());
    }
}
