/*
 * Robolectric tests of the floor map shown inside the availability screen, with each test opening
 * today's desk map against a fresh Backend. The test plays the web page's part: pageSends finds
 * the WebView's AndroidBridge interface and calls triggerNativeEvent with a JSON event such as
 * ready, click or map-click. pageGot decodes the last handleNativeEvent call that the native side
 * ran in the page. The tests share the DataManager, FilterManager and AvailabilitySelection
 * singletons and the screen's static flags. So setup resets the filter and the flags before the
 * activity is built, and the backend is stopped after each test.
 */
package com.peldato.app.availability.floorplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldato.app.Backend;
import com.peldato.app.R;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.availability.AvailabilityActivityTest;
import com.peldato.app.availability.AvailabilitySelection;
import com.peldato.app.availability.NoFloorplansFragment;
import com.peldato.app.booking.NewBookingActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.SessionManager;
import com.peldato.app.network.DataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The floor map (issue 8): the page's side is played by calling AndroidBridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityMapFragmentTest {

    private Backend backend;
    private ActivityController<AvailabilityActivity> controller;
    private AvailabilityActivity activity;

    @Before
    public void openTodaysDeskMap() {
        backend = Backend.start();
        // The refresh goes through Backend.call with the callback r, and it runs before the
        // activity is built so the screen starts from loaded data.
        Backend.call(r -> DataManager.getInstance().refreshData(r));
        // Called only so the session singleton exists; the returned instance is not kept.
        SessionManager.getInstance();
        FilterManager.getInstance().clearAll();
        // After clearAll the date is set to now, so the map shows today's desks.
        FilterManager.getInstance().setDate(new Date());
        // A new test is a new process: the screen's static flags start unset.
        AvailabilityActivity.newBookingFragmentOpened = false;
        AvailabilityActivity.changeFloorplanActivityOpened = false;
        // The category is passed as a long, 1L, under the screen's own key.
        Intent intent = new Intent().putExtra(AvailabilityActivity.CATEGORY_KEY, 1L);
        controller = Robolectric.buildActivity(AvailabilityActivity.class, intent).setup();
        activity = controller.get();
        // Waits until the screen holds a non-null list of time slots before the map button is
        // clicked.
        Backend.idleUntil(() -> activity.getTimeSlots() != null);
        // The first free desk (G.02) is on the ground floor, so the map opens there.
        activity.findViewById(R.id.availability_map).performClick();
        // Idling the main looper runs the work the click posted, so map() finds the map fragment
        // already showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Fails the test unless the visible fragment is the map, then returns its root view. Every
     * call looks again, so views read after a pause or resume are the current ones.
     */
    private View map() {
        Fragment fragment = activity.getVisibleFragment();
        assertTrue(fragment instanceof AvailabilityMapFragment);
        return fragment.getView();
    }

    private void pageSends(String event) throws ReflectiveOperationException {
        // The shadow WebView keeps the objects added as JavaScript interfaces, and AndroidBridge
        // is the one the page calls.
        Object bridge = shadowOf((WebView) map().findViewById(R.id.floorplanWebView)).getJavascriptInterface("AndroidBridge");
        Method trigger = bridge.getClass().getMethod("triggerNativeEvent", String.class);
        // getMethod alone is not enough when the bridge's class is not public; setAccessible lets
        // the invoke succeed in that case.
        trigger.setAccessible(true);
        trigger.invoke(bridge, event);
        // Idling runs anything the bridge posted to the main thread, such as the reply to the
        // page, before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last payload given to the page's handleNativeEvent. */
    private JSONObject pageGot() throws JSONException {
        String js = shadowOf((WebView) map().findViewById(R.id.floorplanWebView)).getLastEvaluatedJavascript();
        // The native side must have called handleNativeEvent with one argument. The assertion
        // message shows the actual script when it did not.
        assertTrue(js, js.startsWith("handleNativeEvent(") && js.endsWith(");"));
        // Drops the function-name prefix and the trailing ");", which leaves the argument as a
        // quoted JSON string literal.
        String quoted = js.substring("handleNativeEvent(".length(), js.length() - 2);
        // Wrapping the literal in brackets lets JSONArray undo its escaping. For
        // handleNativeEvent("{\"type\":\"data\"}"); element 0 is the string {"type":"data"}, which
        // is then parsed as the payload.
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    /**
     * Indexes the payload's markers by locationId. LinkedHashMap keeps the page's order, which
     * changeFloorSwitchesTheMap compares, and a repeated id keeps only its last marker.
     */
    private static Map<Long, JSONObject> markers(JSONObject payload) throws JSONException {
        Map<Long, JSONObject> out = new LinkedHashMap<>();
        JSONArray list = payload.getJSONObject("data").getJSONArray("markers");
        for (int i = 0; i < list.length(); i++)
            out.put(list.getJSONObject(i).getLong("locationId"), list.getJSONObject(i));
        return out;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void readyPageGetsTheFloorsMarkersWithTheirStatus() throws Exception {
        // Before any event, the header already names the opening floor and the WebView has loaded
        // the bundled asset page.
        assertEquals("Ground Floor", text(map(), R.id.locationTitleHeader));
        assertEquals("file:///android_asset/index.html", shadowOf((WebView) map().findViewById(R.id.floorplanWebView)).getLastLoadedUrl());
        // The ready event is what makes the native side send the floor's data payload.
        pageSends("{\"type\":\"ready\"}");

        JSONObject payload = pageGot();
        assertEquals("data", payload.getString("type"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals(1000, data.getJSONObject("mapSize").getInt("width"));
        assertEquals(600, data.getJSONObject("mapSize").getInt("height"));
        assertTrue(data.getString("mapSrc").endsWith("/media/ground-floor.svg"));
        Map<Long, JSONObject> markers = markers(payload);
        // There are three desks on the ground floor: 10 is booked by the signed-in user, and 11
        // and 12 are free.
        assertEquals(3, markers.size());
        assertEquals("BOOKED_BY_YOU", markers.get(10L).getString("bookingStatus"));
        assertEquals("AVAILABLE_FOR_BOOKING", markers.get(11L).getString("bookingStatus"));
        assertEquals("AVAILABLE_FOR_BOOKING", markers.get(12L).getString("bookingStatus"));
        // Marker 11 sits at 220 by 100 on the 1000 by 600 map.
        assertEquals(220, markers.get(11L).getInt("posX"));
        assertEquals(100, markers.get(11L).getInt("posY"));
        // The progress view is hidden once the data has gone to the page.
        assertEquals(View.GONE, map().findViewById(R.id.map_progress).getVisibility());
    }

    @Test
    public void tappingAFreeDeskStartsItsBooking() throws Exception {
        pageSends("{\"type\":\"ready\"}");
        // The click event carries the marker exactly as the page received it.
        JSONObject desk = markers(pageGot()).get(11L);

        pageSends(new JSONObject().put("type", "click").put("data", desk).toString());

        // A free desk goes straight to booking. The new activity is started, and the desk's
        // location and availability are left in AvailabilitySelection, while the bottom sheet
        // stays hidden.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewBookingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(11, AvailabilitySelection.getInstance().getLocation().getId());
        assertEquals(11, AvailabilitySelection.getInstance().getAvailability().getLocationId());
        assertEquals(View.GONE, map().findViewById(R.id.map_bottom_sheet).getVisibility());
    }

    @Test
    public void tappingABookedDeskShowsWhyInTheSheet() throws Exception {
        pageSends("{\"type\":\"ready\"}");
        JSONObject desk = markers(pageGot()).get(10L);

        pageSends(new JSONObject().put("type", "click").put("data", desk).toString());

        // The same root view is checked before and after the map-click.
        View map = map();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_bottom_sheet).getVisibility());
        assertEquals("Desk G.01", text(map, R.id.bottom_sheet_title));
        // The subtitle ends with a middle dot and the booker's name; the assertion message shows
        // the full text on failure.
        assertTrue(text(map, R.id.bottom_sheet_subtitle), text(map, R.id.bottom_sheet_subtitle).endsWith(" · Alice Archer"));
        assertEquals("This Desk is already booked", text(map, R.id.bottom_sheet_body));
        // The tap also re-sends the markers to the page with desk 10 flagged as selected, and
        // nothing is started.
        assertTrue(markers(pageGot()).get(10L).getBoolean("selected"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A tap on empty map hides the sheet and re-sends the markers with the selection cleared.
        pageSends("{\"type\":\"map-click\"}");
        assertEquals(View.GONE, map.findViewById(R.id.map_bottom_sheet).getVisibility());
        assertEquals(false, markers(pageGot()).get(10L).getBoolean("selected"));
    }

    @Test
    public void changeFloorSwitchesTheMap() throws Exception {
        // The change-floor button starts ChangeFloorActivity, and pausing the map screen matches
        // it going behind the picker.
        map().findViewById(R.id.changeFloorFromMap).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangeFloorActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause();

        // The picker is built from the very intent the map screen started.
        ChangeFloorActivity change = Robolectric.buildActivity(ChangeFloorActivity.class, intent).setup().get();
        ListView floors = change.findViewById(R.id.change_floor_list);
        // Floors with a plan first, then by title; the floor without a plan cannot be picked.
        assertEquals("First Floor", text(floors.getChildAt(0), R.id.title));
        assertEquals("Ground Floor", text(floors.getChildAt(1), R.id.title));
        assertEquals("Second Floor", text(floors.getChildAt(2), R.id.title));
        assertEquals(false, floors.getAdapter().isEnabled(2));
        // Picks row 0, First Floor, after which the picker finishes itself.
        floors.performItemClick(floors.getChildAt(0), 0, 0);
        assertTrue(change.isFinishing());

        // No activity result is passed back here; resuming the map screen alone brings up the
        // chosen floor.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First Floor", text(map(), R.id.locationTitleHeader));
        pageSends("{\"type\":\"ready\"}");
        // First Floor holds desks 13 and 14, in the order the page got them.
        assertEquals("[13, 14]", markers(pageGot()).keySet().toString());
    }

    @Test
    public void theMapShowsAgainWhenTheAppComesBack() {
        // Runs the full lifecycle of going to the background and coming back, after which the
        // WebView must be visible again.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map().findViewById(R.id.floorplanWebView).getVisibility());
    }

    @Test
    public void slotsAskedForAfterTheFilterChangedStillUpdateTheMap() {
        // The load starts for the second floor only, which has no plan; the filter is back to the
        // default locations when its slots are asked for, so they hold spaces it did not load.
        FilterManager.getInstance().clearLocations();
        FilterManager.getInstance().addLocation(DataManager.getInstance().getAvailableLocationById(5));
        // The refresh is started through the list page while the filter holds only that one
        // location.
        AvailabilityActivityTest.listPage(activity).onRefresh();
        // The filter is reset before the test waits, so the reply comes back after the filter has
        // changed.
        FilterManager.getInstance().clearAll();

        // Loading must still end with slots on the screen, and with the no-floorplan fragment
        // shown rather than a failure.
        Backend.idleUntil(() -> !activity.getTimeSlots().isEmpty());
        assertTrue(activity.getVisibleFragment() instanceof NoFloorplansFragment);
    }
}
