/*
 * Holds one booking as a mutable bean, either filled through setters after the no-arg constructor
 * or built in one pass from a JSON object. The JSON constructor reads scalar fields with the
 * org.json opt getters, so absent keys give 0, false or an empty string instead of throwing. It
 * also builds nested BookingUser, ConferenceProvider, Attendee, ExtraRequest, PossibleActions,
 * BookingGroup and RepeatBooking objects from sub-objects and arrays, and parses the start and end
 * times from text into Date values. foundBeacon is never read from JSON and changes only through
 * its setter.
 */
package com.peldato.app.model;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Booking {

    /**
     * Taken from the payload as given and not derived from the size of attendees, so the two can
     * differ.
     */
    private int attendeeCount;
    private boolean ownerIsAttendee;
    private BookingUser bookedBy, owner;
    private Date timeFrom, timeTo;
    private String label, checkInStatus;
    /**
     * Stays null after the no-arg constructor until setAttendees is called; the JSON constructor
     * always assigns a list, possibly empty.
     */
    private List<Attendee> attendees;
    private List<ExtraRequest> extras;
    private String costCode;
    private ConferenceProvider conferenceProvider;
    private long id;
    private String notes;
    private String status;
    private PossibleActions possibleActions;
    private BookingGroup bookingGroup;
    private List<RepeatBooking> repeatBookings;
    private long locationId, layoutId;

    /**
     * hasStarted and hasEnded come from the payload and are not recomputed from timeFrom, timeTo
     * or the clock; foundBeacon is set only through setFoundBeacon.
     */
    private boolean hasStarted, hasEnded, foundBeacon;

    public Booking() {
        super();
    }

    public int getAttendeeCount() {
        return attendeeCount;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }

    public BookingUser getBookedBy() {
        return bookedBy;
    }

    public BookingGroup getBookingGroup() {
        return bookingGroup;
    }

    public String getCheckInStatus() {
        return checkInStatus;
    }

    public ConferenceProvider getConferenceProvider() {
        return conferenceProvider;
    }

    public String getCostCode() {
        return costCode;
    }

    public List<ExtraRequest> getExtras() {
        return extras;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public long getLayoutId() {
        return layoutId;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getNotes() {
        return notes;
    }

    public BookingUser getOwner() {
        return owner;
    }

    public PossibleActions getPossibleActions() {
        return possibleActions;
    }

    public List<RepeatBooking> getRepeatBookings() {
        return repeatBookings;
    }

    public String getStatus() {
        return status;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public boolean hasEnded() {
        return hasEnded;
    }

    public boolean hasFoundProximityBeacon() {
        return foundBeacon;
    }

    public boolean hasStarted() {
        return hasStarted;
    }

    public boolean isOwnerIsAttendee() {
        return ownerIsAttendee;
    }

    public void setAttendeeCount(int attendeeCount) {
        this.attendeeCount = attendeeCount;
    }

    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;
    }

    public void setBookedBy(BookingUser bookedBy) {
        this.bookedBy = bookedBy;
    }

    public void setBookingGroup(BookingGroup bookingGroup) {
        this.bookingGroup = bookingGroup;
    }

    public void setCheckInStatus(String checkInStatus) {
        this.checkInStatus = checkInStatus;
    }

    public void setConferenceProvider(ConferenceProvider conferenceProvider) {
        this.conferenceProvider = conferenceProvider;
    }

    public void setCostCode(String costCode) {
        this.costCode = costCode;
    }

    public void setExtras(List<ExtraRequest> extras) {
        this.extras = extras;
    }

    public void setFoundBeacon(boolean foundBeacon) {
        this.foundBeacon = foundBeacon;
    }

    public void setHasEnded(boolean hasEnded) {
        this.hasEnded = hasEnded;
    }

    public void setHasStarted(boolean hasStarted) {
        this.hasStarted = hasStarted;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLayoutId(long layoutId) {
        this.layoutId = layoutId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOwner(BookingUser user) {
        this.owner = user;
    }

    public void setOwnerIsAttendee(boolean ownerIsAttendee) {
        this.ownerIsAttendee = ownerIsAttendee;
    }

    public void setPossibleActions(PossibleActions possibleActions) {
        this.possibleActions = possibleActions;
    }

    public void setRepeatBookings(List<RepeatBooking> repeatBookings) {
        this.repeatBookings = repeatBookings;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }

    /**
     * Prints only some fields: notes, status, extras, conferenceProvider, possibleActions,
     * bookingGroup, repeatBookings and the started, ended and beacon flags are left out.
     */
    @Override
    public String toString() {
        return "Booking{" +
                "id=" + id +
                ", bookedBy=" + bookedBy +
                ", owner=" + owner +
                ", locationId=" + locationId +
                ", layoutId=" + layoutId +
                ", label=" + label +
                ", costCode=" + costCode +
                ", timeFrom=" + timeFrom +
                ", timeTo=" + timeTo +
                ", checkInStatus=" + checkInStatus +
                ", attendees=" + attendees +
                ", attendeeCount=" + attendeeCount +
                ", ownerIsAttendee=" + ownerIsAttendee +
                '}';
    }

    /**
     * Builds the booking without throwing on missing or mistyped keys; only a null bookingJO
     * itself fails, with a NullPointerException on the first opt call.
     */
    public Booking(JSONObject bookingJO) {

            id = bookingJO.optLong("id");
            locationId = bookingJO.optLong("locationId");

            // optString yields an empty string for an absent key, so costCode, status, notes,
            // label and checkInStatus are never null after this constructor.
            costCode = bookingJO.optString("costCode");
            status = bookingJO.optString("status");
            notes = bookingJO.optString("notes");

            layoutId = bookingJO.optLong("layoutId");
            hasStarted = bookingJO.optBoolean("hasStarted");
            hasEnded = bookingJO.optBoolean("hasEnded");
            attendeeCount = bookingJO.optInt("attendeeCount");

            ownerIsAttendee = bookingJO.optBoolean("ownerIsAttendee");

            JSONObject bookedByJO = bookingJO.optJSONObject("bookedBy");
            if (bookedByJO != null) {
                bookedBy = new BookingUser(bookedByJO);
            }

            JSONObject ownerJO = bookingJO.optJSONObject("owner");
            if (ownerJO != null) {
                owner = new BookingUser(ownerJO);
            }

            // A conference provider is built only when onlineMeeting and its nested
            // conferenceProvider are both objects. The join URL is read from onlineMeeting, one
            // level above the provider, and is passed as an empty string when absent.
            JSONObject onlineJO = bookingJO.optJSONObject("onlineMeeting");
            if (onlineJO != null) {
                JSONObject cfJO = onlineJO.optJSONObject("conferenceProvider");
                if (cfJO != null) {
                    String url = onlineJO.optString("joinUrl");
                    ConferenceProvider provider = new ConferenceProvider(cfJO, url);
                    this.setConferenceProvider(provider);
                }
            }

            // The pattern has no zone field, so text is read in the device's default time zone; kk
            // takes hours 1 to 24. The fixed locale keeps the result the same whatever the device
            // language.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.UK);

            String fromStr = bookingJO.optString("timeFrom");
            // Blank or whitespace-only text skips parsing and leaves timeFrom null, and text that
            // fails to parse is logged and also leaves it null. DateFormat.parse stops at the end
            // of the pattern, so trailing text after the milliseconds is ignored rather than
            // rejected: a value ending in 00.000Z is read up to the milliseconds and the Z is
            // dropped.
            if (fromStr != null && !fromStr.trim().equals("")) {
                try { timeFrom = format.parse(fromStr); }
                catch (ParseException e) { Timber.e(e); }
            }

            String toStr = bookingJO.optString("timeTo");
            // Same rules as timeFrom; the two times are parsed independently, so one can be set
            // while the other stays null.
            if (toStr != null && !toStr.trim().equals("")) {
                try { timeTo = format.parse(toStr); }
                catch (ParseException e) { Timber.e(e); }
            }

            label = bookingJO.optString("label");
            checkInStatus = bookingJO.optString("checkInStatus");

            // The list is created before the array check, so it is non-null even when the key is
            // absent. Entries that are not objects are skipped, so its size can be less than the
            // array length.
            attendees = new ArrayList<>();
            JSONArray attendeesJA = bookingJO.optJSONArray("attendees");

            if (attendeesJA != null) {
                for (int a = 0; a < attendeesJA.length(); a++) {
                    JSONObject attJO = attendeesJA.optJSONObject(a);
                    if (attJO != null) {
                        Attendee attendee = new Attendee(attJO, true);
                        attendees.add(attendee);
                    }
                }
            }

            // Read from the extraRequests key, with the same skip rule as attendees.
            extras = new ArrayList<>();
            JSONArray extrasJA = bookingJO.optJSONArray("extraRequests");

            if (extrasJA != null) {
                for (int e = 0; e < extrasJA.length(); e++) {
                    JSONObject extraJO = extrasJA.optJSONObject(e);
                    if (extraJO != null) {
                        ExtraRequest extra = new ExtraRequest(extraJO);
                        extras.add(extra);
                    }
                }
            }

            // A JSON null or a non-object value leaves the field null, as a missing key does.
            if (bookingJO.optJSONObject("possibleActions") != null) {
                JSONObject possJO = bookingJO.optJSONObject("possibleActions");
                PossibleActions actions = new PossibleActions(possJO);
                possibleActions = actions;
            }

            // Built only from an object value; otherwise bookingGroup stays null.
            if (bookingJO.optJSONObject("bookingGroup") != null) {
                JSONObject bookingGroupJO = bookingJO.optJSONObject("bookingGroup");
                BookingGroup group = new BookingGroup(bookingGroupJO);
                bookingGroup = group;
            }

            // Also always non-null here; for example an array of three objects and one string
            // yields three RepeatBooking entries.
            repeatBookings = new ArrayList<>();
            JSONArray repeatBookingsJA = bookingJO.optJSONArray("repeatBookings");

            if (repeatBookingsJA != null) {
                for (int r = 0; r < repeatBookingsJA.length(); r++) {
                    JSONObject repeatBookingsJO = repeatBookingsJA.optJSONObject(r);
                    if (repeatBookingsJO != null) {
                        RepeatBooking repeat = new RepeatBooking(repeatBookingsJO);
                        repeatBookings.add(repeat);
                    }
                }
            }
    }

}
