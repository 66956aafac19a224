/*
 * Builds one extra request for the booking held in BookingSession: either a new one, or an edit of
 * a request already in its list, found by the id and timestamp passed in the intent. onCreate
 * reads the edited request, or the intent's type and quantity, and keeps only the location's
 * extras of that type. It shows them as radio buttons whose tags are indexes into the extras list.
 * save reads the checked button and the quantity, fills a request with the screen's start and end
 * dates and note, then adds it, updates the edited request in place, or leaves the list alone when
 * an equal one is found. remove drops the edited request by identity.
 */
package com.peldato.app.extra;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldato.app.R;
import com.peldato.app.availability.AvailabilitySelection;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.ExtraRequest;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationExtra;
import com.peldato.app.network.DataManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adds an extra (catering, equipment or a service) to the booking in BookingSession, or edits or
 * removes one already there. The location's extras of the type are listed; the time defaults to
 * the booking's. The result always carries "allReadyExists", true when an equal extra (same text
 * and quantity) is already in the booking, in which case nothing is added.
 */
public class ExtraActivity extends AppCompatActivity {

    /**
     * Twenty-four-hour hours and minutes for the From and To labels, e.g. 14:05; only the time of
     * day is shown, and the date part of startDate and endDate is never changed here.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

    /**
     * Set only when editing; it is the very object held in BookingSession's list, so save and
     * remove change that list through it, and save skips it when looking for duplicates.
     */
    private ExtraRequest existingRequest;
    /**
     * The location's extras of the requested type, in location order; each radio button's tag is
     * its index here, which save uses to map the checked button back to an extra.
     */
    private final List<LocationExtra> extras = new ArrayList<>();
    private RadioGroup optionsGroup;
    private EditText quantityField;
    private EditText noteField;
    private TextView fromText;
    private TextView toText;
    /**
     * Start and end of the extra; they come from the edited request or, when absent, from the
     * booking's times, and the time pickers change only their hour and minute.
     */
    private Date startDate;
    private Date endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        // Without a login session or data manager there is nothing to attach the extra to, so the
        // screen closes before any view is set up.
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull()) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_extra);
        optionsGroup = findViewById(R.id.extra_options);
        quantityField = findViewById(R.id.extra_quantity);
        noteField = findViewById(R.id.extra_note);
        fromText = findViewById(R.id.extra_time_from);
        toText = findViewById(R.id.extra_time_to);

        BookingSession session = BookingSession.getInstance();
        String type;
        int quantity;
        long selectedExtraId = 0;
        String note = null;
        // Edit mode: the request is matched on both id and timestamp, so two requests sharing an
        // id are told apart by when they were made.
        if (args.getBoolean("editExistingExtra", false)) {
            long id = args.getLong("id");
            long timestamp = args.getLong("timestamp");
            for (ExtraRequest request : session.getExtraRequests()) {
                if (request.getId() == id && request.getTimestamp() == timestamp) {
                    existingRequest = request;
                    break;
                }
            }
            // The request may no longer be in the session's list; there is nothing to edit then,
            // so the screen closes.
            if (existingRequest == null) {
                finish();
                return;
            }
            type = existingRequest.getType();
            quantity = existingRequest.getQuantity();
            // An extraId passed in the intent overrides the request's own, so the caller can
            // preselect a different option.
            selectedExtraId = args.getLong("extraId", existingRequest.getExtraId());
            startDate = existingRequest.getStartDate();
            endDate = existingRequest.getEndDate();
            note = existingRequest.getNote();
            findViewById(R.id.extra_remove_button).setVisibility(View.VISIBLE);
        } else {
            type = args.getString("type");
            // A new extra starts at quantity 1 unless the caller passes one.
            quantity = args.getInt("quantity", 1);
        }
        // Each date falls back to the booking's own time separately, so an edited request missing
        // only its end still gets the booking's end.
        if (startDate == null) startDate = session.getTimeFrom();
        if (endDate == null) endDate = session.getTimeTo();

        setTitle(titleFor(type));
        // The location id defaults to the booking's location; the type match ignores case and
        // skips extras with no type.
        Location location = findLocation(args.getLong("locationId", session.getLocationId()));
        if (location != null && location.getLocationExtras() != null) {
            for (LocationExtra extra : location.getLocationExtras()) {
                if (extra.getType() != null && extra.getType().equalsIgnoreCase(type)) {
                    extras.add(extra);
                }
            }
        }
        for (int i = 0; i < extras.size(); i++) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setText(extras.get(i).getText());
            button.setTag(i);
            optionsGroup.addView(button);
            // The first button is always checked, and a later button whose extra id equals
            // selectedExtraId takes over, since a RadioGroup keeps only one checked; for a new
            // extra selectedExtraId is 0, so the first option stays chosen unless some extra has
            // id 0.
            if (extras.get(i).getId() == selectedExtraId || i == 0) {
                optionsGroup.check(button.getId());
            }
        }
        // With no matching extras a notice is shown and saving is disabled, so save never indexes
        // an empty list.
        if (extras.isEmpty()) {
            findViewById(R.id.extra_none).setVisibility(View.VISIBLE);
            findViewById(R.id.extra_save_button).setEnabled(false);
        }
        // Quantities below 1, e.g. a stored 0, are shown as 1.
        quantityField.setText(String.valueOf(Math.max(1, quantity)));
        noteField.setText(note);
        showTimes();
        fromText.setOnClickListener(v -> pickTime(true));
        toText.setOnClickListener(v -> pickTime(false));
        findViewById(R.id.extra_save_button).setOnClickListener(v -> save());
        findViewById(R.id.extra_remove_button).setOnClickListener(v -> remove());
    }

    /**
     * Any type other than catering or equipment, including null, gets the other-services title.
     */
    private String titleFor(String type) {
        if ("CATERING".equalsIgnoreCase(type)) return getString(R.string.booking_catering);
        if ("EQUIPMENT".equalsIgnoreCase(type)) return getString(R.string.booking_equipment);
        return getString(R.string.booking_otherservices);
    }

    /**
     * The location as the booking screens hold it: among the user's bookings' locations, the
     * searched ones, or the one chosen on the availability screens.
     */
    private Location findLocation(long locationId) {
        // Lookups run in order and stop at the first hit: the locations of the user's bookings,
        // then the searched locations, then the availability selection, which counts only when its
        // id matches.
        DataManager dataManager = DataManager.getInstance();
        Location location = dataManager.getBookingLocationById(locationId);
        if (location == null) {
            location = dataManager.getAvailableLocationById(locationId);
        }
        if (location == null && !AvailabilitySelection.isUninitialized()) {
            Location selected = AvailabilitySelection.getInstance().getLocation();
            if (selected != null && selected.getId() == locationId) {
                location = selected;
            }
        }
        return location;
    }

    /**
     * A null date leaves its label as the layout set it.
     */
    private void showTimes() {
        if (startDate != null) fromText.setText(timeFormat.format(startDate));
        if (endDate != null) toText.setText(timeFormat.format(endDate));
    }

    /**
     * The picker opens on the chosen bound's current hour and minute in 24-hour mode; the answer
     * replaces only hour and minute on a copy of that date, so picking 09:30 for a start of 14:00
     * gives 09:30 on the same day.
     */
    private void pickTime(final boolean from) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(from ? startDate : endDate);
        new TimePickerDialog(this, (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            if (from) startDate = calendar.getTime();
            else endDate = calendar.getTime();
            showTimes();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    private void save() {
        // No checked button means nothing to save, and the screen stays open.
        View checked = optionsGroup.findViewById(optionsGroup.getCheckedRadioButtonId());
        if (checked == null) {
            return;
        }
        // The tag holds the index into extras set when the buttons were built.
        LocationExtra extra = extras.get((Integer) checked.getTag());
        int quantity;
        try {
            // Blank, non-numeric or too large input flags the field and keeps the screen open;
            // numbers below 1 are raised to 1, so 0 or -3 saves as 1.
            quantity = Math.max(1, Integer.parseInt(quantityField.getText().toString().trim()));
        } catch (NumberFormatException e) {
            quantityField.setError(getString(R.string.extra_quantity));
            return;
        }
        // A fresh request is filled first even when editing, so it can be compared with the others
        // before the edited request is touched.
        ExtraRequest request = new ExtraRequest();
        fill(request, extra, quantity);

        List<ExtraRequest> requests = BookingSession.getInstance().getExtraRequests();
        boolean allReadyExists = false;
        // The edited request is skipped by identity, so saving it unchanged is not reported as a
        // duplicate; the comparison itself is ExtraRequest.equals.
        for (ExtraRequest other : requests) {
            if (other != existingRequest && other.equals(request)) {
                allReadyExists = true;
                break;
            }
        }
        // On a duplicate nothing changes; otherwise a new request is appended, or the edited one
        // is overwritten in place.
        if (!allReadyExists) {
            if (existingRequest == null) {
                requests.add(request);
            } else {
                // The changed flag is raised only when a different extra is chosen; a new
                // quantity, time or note alone does not set it.
                if (existingRequest.getExtraId() != extra.getId()) {
                    existingRequest.setChanged(true);
                }
                fill(existingRequest, extra, quantity);
            }
        }
        finishWithResult(allReadyExists);
    }

    private void fill(ExtraRequest request, LocationExtra extra, int quantity) {
        request.setExtraId(extra.getId());
        request.setText(extra.getText());
        request.setType(extra.getType());
        // The extra code is stored as its string form, or null when the extra has none.
        request.setCode(extra.getExtraCode() != null ? extra.getExtraCode().toString() : null);
        request.setTimeType(extra.getTimeType());
        request.setQuantityType(extra.getQuantityType());
        request.setCostCodeRequired(extra.isCostCodeRequired());
        request.setQuantity(quantity);
        request.setStartDate(startDate);
        request.setEndDate(endDate);
        // Dates and note come from the screen's current state, so both new and edited requests get
        // the picked times.
        request.setNote(noteField.getText().toString().trim());
    }

    private void remove() {
        // Removal is by identity, so an equal but separate request stays in the list.
        BookingSession.getInstance().getExtraRequests().removeIf(request -> request == existingRequest);
        finishWithResult(false);
    }

    private void finishWithResult(boolean allReadyExists) {
        // The flag is always put in, false after a removal, so the caller can read it without a
        // default.
        setResult(Activity.RESULT_OK, new Intent().putExtra("allReadyExists", allReadyExists));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes without setting a result, so the caller gets a cancelled result and the
        // session's requests are left as they were.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
