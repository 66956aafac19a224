package com.peldato.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.peldato.app.Backend.call;
import static com.peldato.app.Backend.callFails;

import com.android.volley.NetworkResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldato.app.Backend;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Attendee;
import com.peldato.app.model.Availability;
import com.peldato.app.model.Booking;
import com.peldato.app.model.BookingCheck;
import com.peldato.app.model.Floorplan;
import com.peldato.app.model.FloorplanRecyclerItem;
import com.peldato.app.model.LocationKind;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** DataManager's calls against the stand-in booking server, one test per call family. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Backend backend;

    @After
    public void tearDown() {
        if (backend != null)
            backend.stop();
    }

    private static DataManager dm() {
        return DataManager.getInstance();
    }

    private static Date tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static void refresh() {
        call(r -> dm().refreshData(r));
    }

    private static Booking booking(long id) {
        for (Booking b : dm().getBookings())
            if (b.getId() == id)
                return b;
        return null;
    }

    private JSONObject stored(long id) {
        for (JSONObject b : backend.server.bookings())
            if (b.optLong("id") == id)
                return b;
        return null;
    }

    /** A new booking of a location tomorrow, from..to o'clock. */
    private static void session(long locationId, int from, int to) {
        BookingSession s = BookingSession.getInstance();
        s.reset();
        s.setLocationId(locationId);
        s.setTimeFrom(tomorrowAt(from));
        s.setTimeTo(tomorrowAt(to));
        s.setLabel("Focus time");
        s.setAttendeeCount(1);
    }

    @Test
    public void loginWithGoodAndBadPassword() {
        backend = Backend.startSignedOut();

        MatrixServerError bad = callFails(r -> dm().login(Backend.EMAIL, "wrong", r));
        assertEquals(1, bad.getStatus());
        assertEquals(401, bad.getHttpStatusCode());
        assertEquals("Invalid username or password", bad.getMessage());
        assertNull(dm().getCookie());

        User user = call(r -> dm().login(Backend.EMAIL, Backend.PASSWORD, r));
        assertEquals(Backend.EMAIL, user.getEmail());
        assertEquals(101, dm().getUser().getId());
        // Both Set-Cookie headers are kept, joined by ';', in both singletons and the preferences.
        String cookie = dm().getCookie();
        assertTrue(cookie, cookie.contains("MatrixAuthToken=") && cookie.contains(";"));
        assertEquals(cookie, SessionManager.getInstance().getCookie());
        assertTrue(SessionManager.getInstance().hasCookie());
    }

    @Test
    public void refreshDataJoinsConfigAndBookings() {
        backend = Backend.start();
        refresh();

        assertEquals("Alice", dm().getUser().getFirstName());
        assertEquals("Teams", dm().getConferenceProvider().getName());
        assertEquals(5, dm().getCategories().size());
        assertEquals("true", dm().getConfigSetting("FLOOR_PLAN").getValue());

        // 1001 running now, 1002 in 10 minutes, 1003-1005 a daily repeat from tomorrow, 1006 Bob's with Alice.
        assertEquals(6, dm().getBookings().size());
        Booking standUp = booking(1002);
        assertEquals("Alice Archer", standUp.getOwner().getName());
        assertEquals("Teams", standUp.getConferenceProvider().getName());
        assertTrue(standUp.getConferenceProvider().getJoinMeetingUrl().endsWith("/meet/1002"));
        assertEquals(2, standUp.getAttendees().size());
        assertEquals(2, dm().getBookingLocationById(20).getBookingSettings().getCategory().getId());
        assertEquals(2, dm().getBookingLocationById(20).getImages().size());
        assertEquals(LocationKind.FLOOR, dm().getBookingLocationById(3).getKind());
        assertEquals("DAILY", booking(1003).getBookingGroup().getRepeatKind());
        assertEquals(3, booking(1003).getRepeatBookings().size());
    }

    @Test
    public void availabilityForADateAndItsTimeSlots() throws Exception {
        backend = Backend.start();
        refresh();
        FilterManager filter = FilterManager.getInstance();
        filter.reset();
        filter.setDate(tomorrowAt(0));
        // duration_values[3] is an hour
        filter.setInterval(3);
        filter.setDateSelected(true);

        List<TimeSlot> slots = call(r -> dm().requestAvailabilityForDate(1, r));

        // Desk 1.01 (13) is Alice's tomorrow 09:00-17:00, Desk 2.02 (16) is out of use.
        Availability desk13 = null;
        Availability desk16 = null;
        for (Availability a : dm().getAvailabilities()) {
            if (a.getLocationId() == 13)
                desk13 = a;
            if (a.getLocationId() == 16)
                desk16 = a;
        }
        assertEquals(Availability.IconTypeEnum.BOOKED_BY_YOU, desk13.getIconTypeEnum());
        assertEquals(tomorrowAt(9), desk13.getTimeFrom());
        assertEquals(Availability.IconTypeEnum.UNAVAILABLE, desk16.getIconTypeEnum());

        // Floors: Ground and First with plans, Second without; the building has floors with plans.
        List<Long> floors = new ArrayList<>();
        for (FloorplanRecyclerItem item : dm().getFloorplanItems())
            floors.add(item.getLocationId() * (item.isEnabled() ? 1 : -1));
        assertTrue(floors.toString(), floors.contains(3L) && floors.contains(4L) && floors.contains(-5L));
        assertFalse(floors.contains(2L));
        assertTrue(dm().getHasFloorplans());

        // The floor plan survives the app's own write-then-read (as handed between screens).
        Floorplan plan = dm().getAvailableLocationById(3).getFloorplan();
        ObjectMapper mapper = new ObjectMapper();
        Floorplan back = mapper.readValue(mapper.writeValueAsString(plan), Floorplan.class);
        assertTrue(back.getMedia().getUrl().endsWith("/media/ground-floor.svg"));
        assertEquals(4, back.getElements().size());
        assertNotNull(back.getElements().get(0).getShape());

        // Time slots: desk 13 frees up at 17:00, and every slot is an hour or longer.
        boolean desk13At17 = false;
        for (TimeSlot slot : slots)
            for (Availability a : slot.getAvailabilities()) {
                assertTrue(a.getTimeTo().getTime() - a.getTimeFrom().getTime() >= 3_600_000L);
                desk13At17 |= a.getLocationId() == 13 && slot.getTime().equals(tomorrowAt(17));
            }
        assertTrue(desk13At17);
    }

    @Test
    public void bookingCheckSubmitUpdateAndDelete() {
        backend = Backend.start();
        refresh();

        session(11, 18, 19);
        BookingCheck ok = call(r -> dm().checkBooking(0, r));
        assertEquals("SUCCESS", ok.getStatus());

        // Alice has Desk 1.01 (13) all day tomorrow: another desk then is a warning, that desk an error.
        session(11, 10, 11);
        BookingCheck warning = call(r -> dm().checkBooking(0, r));
        assertEquals("WARNING", warning.getStatus());
        assertEquals("You already have Desk 1.01 booked at this time", warning.getMessage());
        session(13, 10, 11);
        BookingCheck clash = call(r -> dm().checkBooking(0, r));
        assertEquals("ERROR", clash.getStatus());
        assertTrue(clash.getMessage(), clash.getMessage().contains("Desk 1.01 is already booked from 09:00 to 17:00"));

        session(11, 18, 19);
        assertEquals("CONFIRMED", call(r -> dm().submitBooking(r)));
        refresh();
        Booking made = null;
        for (Booking b : dm().getBookings())
            if (b.getLocationId() == 11)
                made = b;
        assertEquals(tomorrowAt(18), made.getTimeFrom());
        assertEquals("Focus time", made.getLabel());
        long id = made.getId();

        BookingSession.getInstance().setBooking(made);
        BookingSession.getInstance().setTimeTo(tomorrowAt(20));
        assertEquals("CONFIRMED", call(r -> dm().updateBooking(id, r)));
        refresh();
        assertEquals(tomorrowAt(20), booking(id).getTimeTo());

        call(r -> dm().deleteBooking(id, r));
        assertEquals("CANCELLED", stored(id).optString("status"));
        refresh();
        assertNull(booking(id));
    }

    @Test
    public void deletingABookingGroupCancelsEveryRepeat() {
        backend = Backend.start();
        refresh();
        long groupId = booking(1003).getBookingGroup().getId();

        call(r -> dm().deleteRepeatBooking(groupId, r));

        for (long id = 1003; id <= 1005; id++)
            assertEquals("CANCELLED", stored(id).optString("status"));
        refresh();
        assertNull(booking(1003));
        assertNull(booking(1005));
        assertNotNull(booking(1002));
    }

    @Test
    public void checkInWithinTheWindow() {
        backend = Backend.start();
        refresh();
        assertEquals("ALLOWED", booking(1001).getCheckInStatus());

        NetworkResponse response = call(r -> dm().checkIn(1001, r));
        assertEquals(200, response.statusCode);
        refresh();
        assertEquals("CHECKED_IN", booking(1001).getCheckInStatus());
    }

    @Test
    public void peopleSearchAndVisitorCreate() {
        backend = Backend.start();

        List<Attendee> staff = call(r -> dm().searchAttendees("", "INTERNAL", r));
        List<String> names = new ArrayList<>();
        for (Attendee a : staff)
            names.add(a.getLastName());
        // Sorted by last name; the disabled user is not offered.
        assertEquals("[Archer, Baker, Clark, Grant, Moran, Stone]", names.toString());

        Attendee visitor = new Attendee();
        visitor.setFirstName("Wendy");
        visitor.setLastName("Walker");
        visitor.setEmail("wendy@tailspin.example");
        visitor.setCompany("Tailspin");
        visitor.setVisitor(true);
        Attendee created = call(r -> dm().submitAttendee(visitor, r));
        assertTrue(created.getPersonId() > 0);
        assertEquals("EXTERNAL", created.getKind());

        List<Attendee> found = call(r -> dm().searchAttendees("wendy walker", "EXTERNAL", r));
        assertEquals(1, found.size());
        assertEquals(created.getPersonId(), found.get(0).getPersonId());
    }

    @Test
    public void userUpdate() {
        backend = Backend.start();
        refresh();
        User user = dm().getUser();
        user.setNickName("Al");
        user.setContactNumber("+44 20 7946 0999");

        assertEquals("success", call(r -> dm().updateUser(user, r)));

        assertEquals("Al", dm().getUser().getNickName());
        User current = call(r -> dm().checkUser(r));
        assertEquals("+44 20 7946 0999", current.getContactNumber());
        // Defaults went out with the user and came back.
        assertEquals("CC100", current.getDefaults().getCostCode());
    }

    @Test
    public void beaconLookup() {
        backend = Backend.start();

        Object room = call(r -> dm().requestBeaconLocations(
                "/beacon?kind=EDDYSTONE&uid=EDD1EBEAC04E5DEFA017-0000000000A1&include=location", r));
        assertEquals(20L, room);
    }

    @Test
    public void serverErrorsMapToStatuses() {
        backend = Backend.startSignedOut();
        // 401 with the server's JSON message
        MatrixServerError unauthorised = callFails(r -> dm().refreshData(r));
        assertEquals(1, unauthorised.getStatus());
        assertEquals(401, unauthorised.getHttpStatusCode());
        assertEquals("Your session has expired. Please log in again.", unauthorised.getMessage());

        call(r -> dm().login(Backend.EMAIL, Backend.PASSWORD, r));
        // 404
        MatrixServerError missing = callFails(r -> dm().deleteBooking(999_999, r));
        assertEquals(9, missing.getStatus());
        assertEquals(404, missing.getHttpStatusCode());

        // any other code with a JSON body: status 7 and the body's message
        session(13, 10, 11);
        MatrixServerError refused = callFails(r -> dm().submitBooking(r));
        assertEquals(7, refused.getStatus());
        assertEquals(400, refused.getHttpStatusCode());
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("Desk 1.01 is already booked"));
    }
}
