/*
 * Tests the search-filter screen against a Backend that each test starts through its sign-in
 * helper and stopStopServer stops afterwards. A test signs a user in, then opens FilterActivity
 * either from the bookings list's floating menu or with a direct intent. It drives the screen's
 * list through row, value and tap, which find rows by their FilterOption title and read or open
 * them. Changes are checked twice: on the row's shown value, and on the free slots the data
 * manager returns for category 2 with the filters as they stand. FilterManager is a shared
 * singleton, so the tests that open the screen directly clear it first.
 */
package com.peldato.app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.peldato.app.Backend;
import com.peldato.app.MainActivity;
import com.peldato.app.R;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.model.Availability;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.widget.FabItemButton;
import com.peldato.app.widget.FloatingActionButtonMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** The filter screen, from the floating menu to the search it sends. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /**
     * Set by the sign-in helpers and stopped by stopServer after each test, so every test must
     * sign in.
     */
    private Backend backend;
    /**
     * Set together with activity and list by open; list is the filter list that row, value and tap
     * read.
     */
    private ActivityController<FilterActivity> controller;
    private FilterActivity activity;
    private ListView list;

    @After
    public void stopServer() {
        backend.stop();
    }

    private void signIn(String email, String password) {
        signInBeforeTheData(email, password);
        // The organisation data is loaded here; signInBeforeTheData stops short of this step.
        Backend.call(r -> DataManager.getInstance().refreshData(r));
    }

    /** Signed in, but the organisation with its categories is not loaded yet. */
    private void signInBeforeTheData(String email, String password) {
        // startSignedOut leaves the session empty. The user comes from a real login call and is
        // put into the session by hand.
        backend = Backend.startSignedOut();
        User user = Backend.call(r -> DataManager.getInstance().login(email, password, r));
        SessionManager.getInstance().setUser(user);
    }

    private void open(Intent intent) {
        // setup takes the screen through create, start and resume before its list view is looked
        // up.
        controller = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list_view);
    }

    /** Taps a category of the bookings list's floating menu, with extended filters on. */
    private void openFromTheFloatingMenu(String category) {
        // A main screen is built only to host the menu. Its buttons appear after its data arrives,
        // so the test waits for the button with the given title.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FloatingActionButtonMenu menu = main.findViewById(R.id.floating_menu);
        Backend.idleUntil(() -> fabButton(menu, category) != null);
        // The setting is switched on after the menu exists but before the tap. The filter screen
        // is then opened with the intent the main screen started.
        DataManager.getInstance().getConfigSetting("EXTENDED_FILTERS_BEFORE_SEARCH").setValue("true");
        fabButton(menu, category).performClick();
        open(shadowOf(main).getNextStartedActivity());
    }

    private static FabItemButton fabButton(ViewGroup menu, String title) {
        // Checks direct children only and returns null when none matches, which lets idleUntil
        // poll for the button.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof FabItemButton && title.equals(((FabItemButton) menu.getChildAt(i)).getTitle()))
                return (FabItemButton) menu.getChildAt(i);
        return null;
    }

    private int row(String title) {
        // Items that are not FilterOption are skipped. A missing title fails the test, so a bare
        // call also works as an existence check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FilterOption && ((FilterOption) item).getTitle().equals(title))
                return i;
        }
        throw new AssertionError("no row " + title);
    }

    private String value(String title) {
        int i = row(title);
        // A fresh row view is built from the adapter for each read, so the text reflects the
        // adapter's current state and not a view on screen.
        View view = list.getAdapter().getView(i, null, list);
        return ((TextView) view.findViewById(R.id.filter_value)).getText().toString();
    }

    /** Taps a row and returns the dialog that it opened. */
    private <T> T tap(String title, String tag, Class<T> type) {
        int i = row(title);
        // Idling the main looper lets the dialog fragment's transaction run. The cast fails if the
        // tagged fragment's dialog is not of the type asked for.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return type.cast(fragment.getDialog());
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks the root first and returns the first view of the given
        // type, or null.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static LocationTreeView treeRow(View root, String name) {
        // Works like find, but matches a LocationTreeView whose location_text equals the given
        // name.
        if (root instanceof LocationTreeView && ((TextView) root.findViewById(R.id.location_text)).getText().toString().equals(name))
            return (LocationTreeView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                LocationTreeView found = treeRow(((ViewGroup) root).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The free slots ("start room") that the availability list gets, with the filters as they stand. */
    private static Set<String> searchedSlots() {
        List<TimeSlot> result = Backend.call(r -> DataManager.getInstance().requestAvailabilityForDate(2, r));
        // A TreeSet makes the comparison ignore the order slots and locations arrive in. Each
        // entry is the slot's text, a space and the location id.
        Set<String> slots = new TreeSet<>();
        for (TimeSlot slot : result)
            for (Availability availability : slot.getAvailabilities())
                slots.add(slot.getText() + " " + availability.getLocationId());
        return slots;
    }

    @Test
    public void everyChoiceNarrowsTheSearchAndClearingWidensIt() {
        signIn("alice@peldato.example", "alice-pass");
        openFromTheFloatingMenu("Meeting Rooms");
        // Alice's default search locations (Main Building, Staff Car Park) are installed by the reset.
        assertEquals("2 locations", value("Searching in"));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar months are 0-based, which is the form updateDate takes. The shown date is
        // compared in the UK weekday, day, month, year format.
        DatePickerDialog date = tap("Date", "datePicker", DatePickerDialog.class);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.UK).format(tomorrow.getTime()), value("Date"));

        TimePickerDialog time = tap("Time", "timePicker", TimePickerDialog.class);
        time.updateTime(13, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("13:30", value("Time"));

        // duration_values holds minutes in the same order as duration_names. The index of 60 picks
        // the one-hour item, and the row must then show the name at that index.
        String[] durations = activity.getResources().getStringArray(R.array.duration_names);
        int[] minutes = activity.getResources().getIntArray(R.array.duration_values);
        int hour = Arrays.stream(minutes).boxed().toList().indexOf(60);
        AlertDialog duration = tap("Duration", "durationPicker", AlertDialog.class);
        shadowOf(duration).clickOnItem(hour);
        assertEquals(durations[hour], value("Duration"));

        AlertDialog people = tap("Number of people", "numberPicker", AlertDialog.class);
        // The NumberPicker is found in the dialog's view tree and set to 6 before OK is pressed.
        find(people.getWindow().getDecorView(), NumberPicker.class).setValue(6);
        people.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", value("Number of people"));

        // The picker's content is the fragment's own view, and its rows load later, so the test
        // waits for the First Floor row.
        tap("Searching in", "locationPicker", android.app.Dialog.class);
        View picker = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("locationPicker")).getView();
        Backend.idleUntil(() -> treeRow(picker, "First Floor") != null);
        CheckBox anywhere = picker.findViewById(R.id.filter_anywhere_checkbox);

        // Leaving the app and coming back reloads the locations in place of the rows shown.
        ViewGroup rows = picker.findViewById(R.id.location_list_layout);
        // The last row view is kept to tell when the list has been rebuilt. After the lifecycle
        // cycle the last child must be a new view, and the row count must be the same.
        int shown = rows.getChildCount();
        View last = rows.getChildAt(shown - 1);
        controller.pause().stop().restart().resume();
        Backend.idleUntil(() -> rows.getChildAt(rows.getChildCount() - 1) != last);
        assertEquals(shown, rows.getChildCount());

        ((CheckBox) treeRow(picker, "Main Building").findViewById(R.id.location_checkbox)).performClick();
        ((CheckBox) treeRow(picker, "First Floor").findViewById(R.id.location_checkbox)).performClick();
        // Main Building was one of the two defaults, so its tap unticks it, while First Floor's
        // tap ticks it; the anywhere box stays off.
        assertFalse(anywhere.isChecked());
        picker.findViewById(R.id.ok_button).performClick();
        // First Floor, and the car park, which the rooms' tree does not show.
        assertEquals("2 locations", value("Searching in"));

        // The display-screen filter is a checkbox inside its row view.
        View display = list.getAdapter().getView(row("Display screen"), null, list);
        ((CheckBox) display.findViewById(R.id.filter_checkbox)).performClick();

        activity.findViewById(R.id.filter_search_button).performClick();
        // Opened from the main menu, the search starts the availability list with category 2, kind
        // ROOM and source MAIN, and the filter screen then finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AvailabilityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2L, next.getLongExtra("category_key", 0));
        assertEquals("ROOM", next.getStringExtra("category_kind"));
        assertEquals("MAIN", next.getStringExtra("source"));
        assertTrue(activity.isFinishing());

        // Board Room: first floor, 12 seats, display screen; booked 14:00-15:00 tomorrow, so the
        // half hour before that is too short for the hour asked for.
        assertEquals(Set.of("15:00 21"), searchedSlots());

        // Clearing the location row alone widens the search to all locations; every other choice
        // stays.
        int floor = row("Searching in");
        list.getAdapter().getView(floor, null, list).findViewById(R.id.clear).performClick();
        assertEquals("All locations", value("Searching in"));
        // The Atrium Room on the ground floor joins; the Huddle Room (4 seats) still does not.
        assertEquals(Set.of("13:30 20", "15:00 21"), searchedSlots());
    }

    @Test
    public void aUserWithoutDefaultLocationsSearchesEverywhereAndReturnsToTheList() {
        // Opened from the availability list (no source), by a user whose profile has no defaults.
        signIn("bob@peldato.example", "bob-pass");
        // clearAll drops any filter state left in the singleton before the screen opens with no
        // source extra.
        FilterManager.getInstance().clearAll();
        open(new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("category_key", 2L));
        assertEquals("All locations", value("Searching in"));
        activity.findViewById(R.id.filter_search_button).performClick();
        // With no source, the search starts nothing and only finishes, which returns to the screen
        // that opened it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCategorySectionsComeOnceTheCategoriesHaveLoaded() {
        signInBeforeTheData("alice@peldato.example", "alice-pass");
        FilterManager.getInstance().clearAll();
        open(new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("category_key", 2L));
        // The data loads after the screen is already open. The pause and resume is what is
        // expected to rebuild the list with the category's rows.
        Backend.call(r -> DataManager.getInstance().refreshData(r));
        controller.pause().resume();
        assertEquals("Any", value("Number of people"));
        // row throws when Display screen is absent, so this line checks that the category's
        // section is there.
        row("Display screen");
    }
}
