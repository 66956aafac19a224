/*
 * Drives DataManager against a Backend started signed out and checks the MatrixServerError that
 * each failing call yields: its status, HTTP code and message. The one test runs its steps in
 * order: a refresh while signed out, then a login, then a delete of an unknown id, then a booking
 * submission staged through the shared BookingSession. Each later step relies on the login before
 * it.
 */
package com.peldato.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.peldato.app.Backend.call;
import static com.peldato.app.Backend.callFails;

import com.peldato.app.Backend;
import com.peldato.app.booking.BookingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** How DataManager maps the booking server's errors to its statuses. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Backend backend;

    @After
    public void tearDown() {
        // The null check covers a test that ends before Backend.startSignedOut returns, which
        // leaves no backend to stop.
        if (backend != null)
            backend.stop();
    }

    private static DataManager dm() {
        return DataManager.getInstance();
    }

    /**
     * The day is added before the time fields are set, so Calendar carries month and year ends.
     * For example, at 15:20 on the last day of a month, tomorrowAt(10) gives 10:00:00.000 on the
     * 1st of the next month, in the default zone.
     */
    private static Date tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A new booking of a location tomorrow, from..to o'clock. */
    private static void session(long locationId, int from, int to) {
        BookingSession s = BookingSession.getInstance();
        // The session is one shared instance, so it is reset before the new booking's fields are
        // set.
        s.reset();
        s.setLocationId(locationId);
        s.setTimeFrom(tomorrowAt(from));
        s.setTimeTo(tomorrowAt(to));
        s.setLabel("Focus time");
        s.setAttendeeCount(1);
    }

    @Test
    public void serverErrorsMapToStatuses() {
        // Signed out, so the refresh is refused with 401.
        backend = Backend.startSignedOut();
        // 401 with the server's JSON message
        MatrixServerError unauthorised = callFails(r -> dm().refreshData(r));
        assertEquals(1, unauthorised.getStatus());
        assertEquals(401, unauthorised.getHttpStatusCode());
        assertEquals("Your session has expired. Please log in again.", unauthorised.getMessage());

        // The later calls need this login; without it they would fail as unauthorised rather than
        // with 404 and 400.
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
