/*
 * Holds one booking's form state as separate fields beside a Booking object that supplies the
 * extras list and check-in status. reset() empties every field and setBooking() copies an existing
 * booking in; the screens then change fields through the setters, and toJson() builds a fresh
 * JSONObject from those fields on each call. Attendees sit in a map keyed by person id, so adding
 * the same person again replaces the entry. The single instance is never cleared by this code, so
 * a new booking needs reset() to drop the previous one's state.
 */
package com.peldato.app.booking;

import android.util.LongSparseArray;

import com.peldato.app.model.Attendee;
import com.peldato.app.model.Booking;
import com.peldato.app.model.BookingGroup;
import com.peldato.app.model.ExtraRequest;
import com.peldato.app.model.PossibleActions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Process-wide holder of the booking being made (BookingFragment) or changed (EditBookingFragment).
 * The screens push their form into it, and toJson() writes the body of POST /booking,
 * POST /booking/check and PUT /booking/{id} in the shape Booking(JSONObject) reads back.
 */
public class BookingSession {

    /**
     * Created lazily by getInstance(); isInstanceNull() checks for it without creating it.
     */
    private static BookingSession instance;

    /**
     * Replaced by reset() and setBooking(). Its extras list is the one getExtraRequests() hands
     * out and toJson() writes, so edits to that list go straight into the payload.
     */
    private Booking booking;
    private long bookingId;
    private String label;
    private long locationId;
    private Date timeFrom, timeTo;
    private boolean ownerIsAttendee;
    private LongSparseArray<Attendee> attendees;
    private int attendeeCount;
    private String costCode;
    /**
     * 0 means no layout, and toJson() then leaves the key out.
     */
    private long layoutId;
    private BookingGroup bookingGroup;
    private String notes;
    /** A value of 0 or below means no online meeting (the new booking screen uses -1, the edit screen 0). */
    private long conferenceProviderId;
    private PossibleActions possibleActions;

    private BookingSession() {
        // Every field gets its starting value from reset(), so a new field must be set there too.
        reset();
    }

    /**
     * Synchronized so two threads asking at once cannot build two instances.
     */
    public static synchronized BookingSession getInstance() {
        if (instance == null) {
            instance = new BookingSession();
        }
        return instance;
    }

    public static boolean isInstanceNull() {
        return instance == null;
    }

    /**
     * Clears everything, leaving an empty booking with an empty extras list and no attendees.
     */
    public void reset() {
        booking = new Booking();
        // Extras are never null after reset() or setBooking(), so getExtraRequests() and toJson()
        // can iterate without a check.
        booking.setExtras(new ArrayList<>());
        bookingId = 0;
        label = null;
        locationId = 0;
        timeFrom = null;
        timeTo = null;
        ownerIsAttendee = false;
        // A new map rather than a clear, so a map handed out earlier by getAttendees() keeps its
        // contents.
        attendees = new LongSparseArray<>();
        attendeeCount = 0;
        costCode = null;
        layoutId = 0;
        bookingGroup = null;
        notes = null;
        conferenceProviderId = 0;
        possibleActions = null;
    }

    /**
     * Loads an existing booking for viewing or changing it.
     */
    public void setBooking(Booking b) {
        // The booking is kept by reference, so an extras list created here is set on the caller's
        // object too, and later extra edits change it.
        booking = b;
        if (booking.getExtras() == null) {
            booking.setExtras(new ArrayList<>());
        }
        bookingId = b.getId();
        label = b.getLabel();
        locationId = b.getLocationId();
        timeFrom = b.getTimeFrom();
        timeTo = b.getTimeTo();
        ownerIsAttendee = b.isOwnerIsAttendee();
        attendeeCount = b.getAttendeeCount();
        costCode = b.getCostCode();
        layoutId = b.getLayoutId();
        notes = b.getNotes();
        bookingGroup = b.getBookingGroup();
        possibleActions = b.getPossibleActions();
        // Rebuilt from the booking's list; two entries with the same person id leave only the
        // later one.
        attendees = new LongSparseArray<>();
        if (b.getAttendees() != null) {
            for (Attendee attendee : b.getAttendees()) {
                attendees.put(attendee.getPersonId(), attendee);
            }
        }
        // No provider reads as 0, which toJson() treats as no online meeting.
        conferenceProviderId = b.getConferenceProvider() != null ? b.getConferenceProvider().getId() : 0;
    }

    public Booking getBooking() {
        return booking;
    }

    public long getBookingId() {
        return bookingId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }

    public boolean isOwnerIsAttendee() {
        return ownerIsAttendee;
    }

    public void setOwnerIsAttendee(boolean ownerIsAttendee) {
        this.ownerIsAttendee = ownerIsAttendee;
    }

    /** Keyed by the attendee's person id. */
    public LongSparseArray<Attendee> getAttendees() {
        return attendees;
    }

    public void addAttendee(Attendee attendee) {
        // Same key as setBooking(), so adding a person already present replaces that entry rather
        // than duplicating it.
        attendees.put(attendee.getPersonId(), attendee);
    }

    public void clearAttendees() {
        attendees.clear();
    }

    /**
     * Linear scan over the map; an empty map gives false.
     */
    public boolean hasHostAttendee() {
        for (int i = 0; i < attendees.size(); i++) {
            if (attendees.valueAt(i).isHost()) {
                return true;
            }
        }
        return false;
    }

    public void setAttendeeCount(int attendeeCount) {
        this.attendeeCount = attendeeCount;
    }

    public int getAttendeeCountAtLeastOne() {
        // 0 or a negative count reads as 1 here; the raw value still goes into toJson().
        return Math.max(1, attendeeCount);
    }

    /** The same list as getBooking().getExtras(). */
    public List<ExtraRequest> getExtraRequests() {
        return booking.getExtras();
    }

    public String getCostCode() {
        return costCode;
    }

    public void setCostCode(String costCode) {
        this.costCode = costCode;
    }

    public long getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(long layoutId) {
        this.layoutId = layoutId;
    }

    public BookingGroup getBookingGroup() {
        return bookingGroup;
    }

    public void setBookingGroup(BookingGroup bookingGroup) {
        this.bookingGroup = bookingGroup;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setConferenceProviderId(long conferenceProviderId) {
        this.conferenceProviderId = conferenceProviderId;
    }

    public PossibleActions getPossibleActions() {
        // Never null: without actions a new default PossibleActions is returned on each call, so
        // changes made to it are not kept.
        return possibleActions != null ? possibleActions : new PossibleActions();
    }

    public boolean isCheckInAllowed() {
        // The constant comes first, so a null check-in status gives false.
        return "ALLOWED".equals(booking.getCheckInStatus());
    }

    /**
     * The booking as the server takes it, with times in local time and milliseconds. The id is not
     * written: the check adds it and the update carries it in the URL. Host attendees (the owner)
     * travel as ownerIsAttendee.
     */
    public JSONObject toJson() {
        // The pattern has no zone, so times are written in the device's default zone: half past
        // two in the afternoon ends in "T14:30:00.000". A new formatter is made on each call, so
        // concurrent calls share none.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);
        JSONObject json = new JSONObject();
        try {
            // Unset times are left out rather than sent as null.
            if (timeFrom != null) {
                json.put("timeFrom", format.format(timeFrom));
            }
            if (timeTo != null) {
                json.put("timeTo", format.format(timeTo));
            }
            json.put("locationId", locationId);
            // A null label or null notes go out as an empty string; a null cost code is left out.
            json.put("label", label != null ? label.trim() : "");
            json.put("attendeeCount", attendeeCount);
            json.put("ownerIsAttendee", ownerIsAttendee);
            if (layoutId != 0) {
                json.put("layoutId", layoutId);
            }
            if (costCode != null) {
                json.put("costCode", costCode);
            }
            json.put("notes", notes != null ? notes : "");

            JSONArray attendeesJA = new JSONArray();
            for (int i = 0; i < attendees.size(); i++) {
                Attendee attendee = attendees.valueAt(i);
                if (attendee.isHost()) {
                    continue;
                }
                // Each attendee goes out as an attendee object with the booking-level fields and a
                // nested person object with the personal ones, both carrying the person id. Where
                // a getter returns null, JSONObject.put removes the key, so empty fields are left
                // out.
                JSONObject personJO = new JSONObject();
                personJO.put("id", attendee.getPersonId());
                personJO.put("firstName", attendee.getFirstName());
                personJO.put("lastName", attendee.getLastName());
                personJO.put("kind", attendee.getKind());
                personJO.put("contactNumber", attendee.getContactNumber());
                personJO.put("company", attendee.getCompany());
                personJO.put("isUser", attendee.isUser());
                personJO.put("isEnabled", attendee.isEnabled());
                JSONObject attendeeJO = new JSONObject();
                // An attendee id of 0 is left out, while personId is always sent.
                if (attendee.getId() != 0) {
                    attendeeJO.put("id", attendee.getId());
                }
                attendeeJO.put("personId", attendee.getPersonId());
                attendeeJO.put("name", attendee.getName());
                attendeeJO.put("email", attendee.getEmail());
                attendeeJO.put("isVisitor", attendee.isVisitor());
                attendeeJO.put("person", personJO);
                attendeesJA.put(attendeeJO);
            }
            json.put("attendees", attendeesJA);

            JSONArray extrasJA = new JSONArray();
            for (ExtraRequest extraRequest : getExtraRequests()) {
                JSONObject extraJO = new JSONObject();
                // The extra's own id goes in the nested extra object; the request's id, when
                // nonzero, goes on the outer object.
                extraJO.put("id", extraRequest.getExtraId());
                extraJO.put("text", extraRequest.getText());
                extraJO.put("code", extraRequest.getCode());
                extraJO.put("type", extraRequest.getType());
                extraJO.put("timeType", extraRequest.getTimeType());
                extraJO.put("quantityType", extraRequest.getQuantityType());
                extraJO.put("costCodeRequired", extraRequest.isCostCodeRequired());
                JSONObject requestJO = new JSONObject();
                if (extraRequest.getId() != 0) {
                    requestJO.put("id", extraRequest.getId());
                }
                requestJO.put("extra", extraJO);
                requestJO.put("quantity", extraRequest.getQuantity());
                if (extraRequest.getStartDate() != null) {
                    requestJO.put("timeFrom", format.format(extraRequest.getStartDate()));
                }
                if (extraRequest.getEndDate() != null) {
                    requestJO.put("timeTo", format.format(extraRequest.getEndDate()));
                }
                // Request dates use the same formatter as the booking times; a missing note is
                // sent as an empty string.
                requestJO.put("note", extraRequest.getNote() != null ? extraRequest.getNote() : "");
                extrasJA.put(requestJO);
            }
            json.put("extraRequests", extrasJA);

            // A null group sends no bookingGroup key at all; a group id of 0 sends the repeat
            // settings without an id.
            if (bookingGroup != null) {
                JSONObject groupJO = new JSONObject();
                if (bookingGroup.getId() != 0) {
                    groupJO.put("id", bookingGroup.getId());
                }
                groupJO.put("repeatKind", bookingGroup.getRepeatKind());
                if (bookingGroup.getRepeatEndDate() != null) {
                    groupJO.put("repeatEndDate", bookingGroup.getRepeatEndDate());
                }
                json.put("bookingGroup", groupJO);
            }

            // Both 0 and -1 send no onlineMeeting key; only a positive provider id adds one.
            if (conferenceProviderId > 0) {
                JSONObject providerJO = new JSONObject();
                providerJO.put("id", conferenceProviderId);
                JSONObject meetingJO = new JSONObject();
                meetingJO.put("conferenceProvider", providerJO);
                json.put("onlineMeeting", meetingJO);
            }
        } catch (JSONException e) {
            // On a JSONException the error is logged and the object is returned with whatever keys
            // were added before it.
            Timber.e(e, "Error creating the booking JSON.");
        }
        return json;
    }
}
