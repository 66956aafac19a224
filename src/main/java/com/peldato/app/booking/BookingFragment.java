/*
 * Runs the form for a new room booking at the location and time slot held by
 * AvailabilitySelection, and submits it through DataManager. onCreate reads that selection, works
 * out the starting duration and resets the BookingSession singleton. onCreateView then binds the
 * views, adds the signed-in user as the first attendee and lays out the alert rows. Pickers and
 * child activities return under numeric request codes to onActivityResult, which changes the
 * fields and usually calls checkBooking. prepareBookingFields copies the form into BookingSession
 * before each check, before opening an extra, and before submitting, so the session always holds
 * the latest form state at those moments.
 */
package com.peldato.app.booking;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.attendee.AttendeeActivity;
import com.peldato.app.attendee.AttendeeCache;
import com.peldato.app.attendee.AttendeeDetailActivity;
import com.peldato.app.attendee.AttendeeFetchedEvent;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.availability.AvailabilityDetailsActivity;
import com.peldato.app.availability.AvailabilitySelection;
import com.peldato.app.extra.ExtraActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Attendee;
import com.peldato.app.model.Availability;
import com.peldato.app.model.BookingCheck;
import com.peldato.app.model.BookingGroup;
import com.peldato.app.model.ConferenceProvider;
import com.peldato.app.model.ExtraRequest;
import com.peldato.app.model.LayoutCode;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationExtra;
import com.peldato.app.model.LocationLayout;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Form state lives in the fields below and is copied into BookingSession only by
 * prepareBookingFields and setAttendeeCount. The view fields are bound in onCreateView, so they
 * stay null until that method has run.
 */
public class BookingFragment extends Fragment {
    private View mainLayout;
    private ScrollView scrollView;
    private View locationLayout;
    private TextView locationNameText;
    private TextView locationQualifierText;
    private View ownerLayout;
    private TextView ownerValue;
    private View costCodeLayout;
    private EditText costCodeInput;
    private TextView dateHeaderText;
    private View startTimeLayout;
    private TextView startTimeValue;
    private View endTimeLayout;
    private TextView endTimeValue;
    private View durationLayout;
    private TextView durationValue;
    private View repeatLayout;
    private TextView repeatValue;
    private View repeatEndDateLayout;
    private TextView repeatEndDateValue;
    private View layoutsLayout;
    private RadioGroup layoutsRadioGroup;
    private View attendeesLayout;
    private LinearLayout attendeesListLayout;
    private TextView attendeesAddButton;
    private View cateringLayout;
    private LinearLayout cateringListLayout;
    private TextView cateringAddButton;
    private View equipmentLayout;
    private LinearLayout equipmentListLayout;
    private TextView equipmentAddButton;
    private View otherServicesLayout;
    private LinearLayout otherServicesListLayout;
    private TextView otherServicesAddButton;
    private View notesLayout;
    private EditText notesInput;
    private View alertsLayout;
    private TextView attendeesAddCountText;
    private TextView attendeesHeaderCountText;
    private LinearLayout onlineMeetingLayout;
    private TextView onlineMeetingTitle;
    private TextView onlineMeetingSubheading;
    private ImageView removeMeetingLinkButton;

    private View occupancyAlertLayout;
    private View alertLayout0;
    private View alertLayout1;
    private View alertLayout2;
    private View occupancyAlertDivider;
    private View dialogLine0;
    private View dialogLine1;

    private TextView occupancyAlertText;
    private TextView alertText0;
    private TextView alertText1;
    private TextView alertText2;
    private ImageView alertIcon0;
    private ImageView occupancyAlertDismiss;
    private ImageView alertDismissButton0;
    private ImageView alertDismissButton1;
    private ImageView alertDismissButton2;
    private MenuItem confirmMenuItem;
    private LoadingDialogFragment loadingDialog;
    private View occupancyInfoLayout;
    private View occupancyInfoDivider;
    private ImageView occupancyInfoDismiss;
    private TextView occupancyInfoText;

    private EditText titleInput;
    /**
     * Times use a 24-hour hour:minute pattern in the UK locale. The same formatter is used for the
     * start and end rows and for the times shown on extra rows.
     */
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
    /**
     * Gives the date header and the repeat end date as short weekday, day, short month and
     * four-digit year, in the UK locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy", Locale.UK);
    /**
     * One scratch Calendar is shared by updateEndTime and by the start-time, end-time and
     * repeat-end-date results. Each caller sets only some fields, so any field a caller leaves
     * alone keeps whatever the previous caller put there.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * -1 means no online meeting has been chosen. prepareBookingFields sends 0 to the session in
     * that case.
     */
    private long conferenceProviderId = -1L;
    /**
     * Starts at 1 for the owner. setAttendeeCount keeps this field, BookingSession and the header
     * count in step.
     */
    private int attendeeCount = 1;
    /**
     * refreshAttendeeList recalculates this from BookingSession.hasHostAttendee, and
     * prepareBookingFields sends it as ownerIsAttendee.
     */
    private boolean ownerIncluded = true;
    /**
     * Starts as the availability's default start. It is kept package-private, and the start-time
     * result (request code 6) replaces only its hour and minute.
     */
    Date startDate;
    private Date endDate;
    /**
     * 0 means no layout has been chosen, which is the value prepareBookingFields checks. The radio
     * group listener stores the checked button id here.
     */
    private int selectedRadioButtonId;
    /**
     * updateEndTime uses this to set endDate as startDate plus this many minutes. A change of
     * duration therefore moves the end time and leaves the start where it is.
     */
    int durationMinutes;
    /**
     * Stays null until a date passes the check in request code 4. Once a repeat kind above 0 is
     * chosen, the confirm action will not go ahead while this is null.
     */
    private Date repeatEndDate;
    Location location;
    private Availability availability;
    private boolean costCodeRequired; //whether the cost code field is shown and required
    /**
     * Index into R.array.repeats as returned by the repeat dialog. The code treats 0 as no repeat,
     * and any value above 0 both shows the end-date row and builds a BookingGroup.
     */
    private int repeatKindIndex;

    private String repeatText;
    /**
     * Set while a submit request is in flight, so that a second tap on confirm does not send the
     * booking twice.
     */
    private boolean submitting;
    /**
     * These four flags are set once in onCreateView from the location. showErrorAlert,
     * showWarningAlert and updateAlertVisibility read them to decide which dividers and dismiss
     * buttons to show.
     */
    private boolean occupiedFlag;
    private boolean occupancyMessageFlag;
    private boolean hasAlert;
    private boolean approvalRequired;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //dismiss alert pop up when touched in target area
    private void hideAllAlerts (View view){

        alertLayout0.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        dialogLine0.setVisibility(View.GONE);
        dialogLine1.setVisibility(View.GONE);
        occupancyAlertLayout.setVisibility(View.GONE);
        occupancyInfoLayout.setVisibility(View.GONE);
        occupancyInfoDivider.setVisibility(View.GONE);
        occupancyAlertDivider.setVisibility(View.GONE);

    }

    /**
     * Handler for the approval row's dismiss button. It hides the same set of rows, lines and
     * dividers as hideAllAlerts.
     */
    private void resetAlertViews(View view){
        //hides all alerts when a dismiss button is tapped

        alertLayout0.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        dialogLine0.setVisibility(View.GONE);
        dialogLine1.setVisibility(View.GONE);
        occupancyAlertLayout.setVisibility(View.GONE);
        occupancyInfoLayout.setVisibility(View.GONE);
        occupancyInfoDivider.setVisibility(View.GONE);
        occupancyAlertDivider.setVisibility(View.GONE);

    }

    /**
     * Touch listener for the scroll view, so any touch on the form, scrolls included, closes the
     * alerts. It returns false so that the touch is not consumed and the ScrollView still scrolls.
     */
    private boolean hideAlertsOnTouch(View view, MotionEvent motionEvent){
        //dismisses the alert pop up if its out of the clickable area

        alertLayout0.setVisibility(View.GONE);
        occupancyAlertLayout.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        dialogLine0.setVisibility(View.GONE);
        dialogLine1.setVisibility(View.GONE);
        occupancyInfoLayout.setVisibility(View.GONE);
        occupancyInfoDivider.setVisibility(View.GONE);
        occupancyAlertDivider.setVisibility(View.GONE);

        return false;
    }

    /**
     * Passes three values: the number of attendees in the session, the current head count and the
     * room capacity. The chosen count comes back as "count" under request code 8. When location is
     * null, only a log line is written and no dialog opens.
     */
    private void showAttendeeCountDialog(View view){
        DialogFragment attendeeCountDialog;
        if (location != null) {
            attendeeCountDialog = AttendeeCountDialog.newInstance(BookingSession.getInstance().getAttendees().size(), attendeeCount, location.getCapacity());
            attendeeCountDialog.setTargetFragment(BookingFragment.this, 8);
            showDialog(attendeeCountDialog, "AttendeeCountDialogFragment");
        }else {Timber.d("Location is null");}
    }

    /**
     * Seeds the picker with endDate in the default date-time format. The picked hour and minute
     * come back under request code 7.
     */
    private void showEndTimePicker(View view){
        DialogFragment timePickerDialog;
        Bundle args = new Bundle();
        args.putString("date", DateFormat.getDateTimeInstance().format(endDate));
        timePickerDialog = new TimeDialogFragment();
        timePickerDialog.setArguments(args);
        timePickerDialog.setTargetFragment(BookingFragment.this, 7);
        showDialog(timePickerDialog, "TimePickerDialogFragment");
    }

    /**
     * The chosen index comes back as "repeat" under request code 5. There it selects both the
     * repeat text and repeatKindIndex.
     */
    private void showRepeatDialog(View view){
        DialogFragment repeatDialog;
        repeatDialog = new RepeatDialogFragment();
        repeatDialog.setTargetFragment(BookingFragment.this, 5);
        showDialog(repeatDialog, "RepeatDialogFragment");
    }

    /**
     * The picked day, month and year come back under request code 4, where they are checked
     * against startDate.
     */
    private void showRepeatEndDatePicker(View view){
        DialogFragment repeatEndDateDialog;
        repeatEndDateDialog = new DatePickerFragment();
        repeatEndDateDialog.setTargetFragment(BookingFragment.this, 4);
        showDialog(repeatEndDateDialog, "TimePickerDialogFragment");

    }

    /**
     * Gives AttendeeCache its own clone of the session's attendee array, so edits made in
     * AttendeeActivity go into a separate array until they come back. Request code 2 then reads
     * the attendees from BookingSession.
     */
    private void openAttendeeList(View view){
        Intent i = new Intent(getActivity(), AttendeeActivity.class);
        AttendeeCache.getInstance().setAttendees(BookingSession.getInstance().getAttendees().clone());
        startActivityForResult(i, 2);
    }

    /**
     * prepareBookingFields runs first so that BookingSession holds the current times, location and
     * count before ExtraActivity opens. Catering starts with a quantity equal to the head count,
     * while equipment and services start at 1. All three return under request code 3.
     */
    private void addCatering(View view){
        prepareBookingFields();
        Bundle args = new Bundle();
        args.putInt("quantity", attendeeCount);
        args.putBoolean("fromSavedBooking", false);
        args.putBoolean("editExistingExtra", false);
        args.putLong("locationId", location.getId());
        args.putString("type", "CATERING");
        Intent i = new Intent(getActivity(), ExtraActivity.class);
        i.putExtras(args);
        startActivityForResult(i, 3);
    }

    private void addEquipment(View view){
        prepareBookingFields();
        Bundle args = new Bundle();
        args.putInt("quantity", 1);
        args.putBoolean("fromSavedBooking", false);
        args.putBoolean("editExistingExtra", false);
        args.putLong("locationId", location.getId());
        args.putString("type", "EQUIPMENT");
        Intent i = new Intent(getActivity(), ExtraActivity.class);
        i.putExtras(args);
        startActivityForResult(i, 3);
    }

    private void addOtherService(View view){
        prepareBookingFields();
        Bundle args = new Bundle();
        args.putInt("quantity", 1);
        args.putBoolean("fromSavedBooking", false);
        args.putBoolean("editExistingExtra", false);
        args.putLong("locationId", location.getId());
        args.putString("type", "SERVICE");
        Intent i = new Intent(getActivity(), ExtraActivity.class);
        i.putExtras(args);
        startActivityForResult(i, 3);
    }

    /**
     * Opens the read-only details screen for the current location. Nothing comes back, so it uses
     * startActivity.
     */
    private void openAvailabilityDetails(View view){
        Intent i = new Intent(getActivity(), AvailabilityDetailsActivity.class);
        i.putExtra("fromSavedBooking", false);
        i.putExtra("locationName", location.getName());
        startActivity(i);
    }

    /**
     * Storing the provider id is what makes prepareBookingFields send it. The subheading becomes a
     * hint that depends on whether any attendee has an email address.
     */
    private void selectConferenceProvider(ConferenceProvider conferenceProvider, View view) {
        conferenceProviderId = conferenceProvider.getId();
        removeMeetingLinkButton.setVisibility(View.VISIBLE);
        onlineMeetingTitle.setText(conferenceProvider.getName());
        onlineMeetingTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.matrix_emerald));
        onlineMeetingSubheading.setText(onlineMeetingHint(BookingSession.getInstance()));
    }

    /**
     * Sets the id back to -1 so that no provider is sent, and puts back the same "Via" subheading
     * that onCreateView set at first.
     */
    private void clearConferenceProvider(ConferenceProvider conferenceProvider, View view) {
        conferenceProviderId = -1L;
        removeMeetingLinkButton.setVisibility(View.GONE);
        onlineMeetingTitle.setText(R.string.add_online_meeting);
        onlineMeetingTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.matrix_text_grey));
        onlineMeetingSubheading.setText("Via " + conferenceProvider.getName());
    }

    /**
     * Handler for the dismiss button on alert row 1. It hides the full set of alert rows, lines
     * and dividers.
     */
    private void hideAlertsOnDismiss (View view){
        //hides all alerts when a dismiss button is tapped
        occupancyAlertLayout.setVisibility(View.GONE);
        occupancyInfoLayout.setVisibility(View.GONE);
        alertLayout0.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        dialogLine0.setVisibility(View.GONE);
        dialogLine1.setVisibility(View.GONE);
        occupancyInfoDivider.setVisibility(View.GONE);
        occupancyAlertDivider.setVisibility(View.GONE);
    }

    /**
     * Handler for the occupancy info row's dismiss button. It hides the full set of alert views.
     */
    private void hideAlertsOnInfoDismiss (View view){
        //hides all alerts when a dismiss button is tapped
        occupancyAlertLayout.setVisibility(View.GONE);
        occupancyInfoLayout.setVisibility(View.GONE);
        alertLayout0.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        dialogLine0.setVisibility(View.GONE);
        dialogLine1.setVisibility(View.GONE);
        occupancyInfoDivider.setVisibility(View.GONE);
        occupancyAlertDivider.setVisibility(View.GONE);
    }

    /**
     * Handler for the dismiss button on row 0, the booking-check message row. It hides the full
     * set of alert views.
     */
    private void hideAlertsOnErrorDismiss (View view){
        //hides all alerts when a dismiss button is tapped
        alertLayout0.setVisibility(View.GONE);
        occupancyAlertLayout.setVisibility(View.GONE);
        occupancyInfoLayout.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        dialogLine0.setVisibility(View.GONE);
        dialogLine1.setVisibility(View.GONE);
        occupancyInfoDivider.setVisibility(View.GONE);
        occupancyAlertDivider.setVisibility(View.GONE);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The early return leaves location null. onCreateView then runs its own session check,
        // finishes the activity and returns no view.
        super.onCreate(savedInstanceState);
        /* Prevent starting when user session is not available */
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull()) {
            return;
        }
        location = AvailabilitySelection.getInstance().getLocation();
        // The form has nothing to book without a location or an availability, so the host activity
        // is closed instead of showing an empty form.
        if (location == null) {
            getActivity().finish();
            return;
        }
        availability = AvailabilitySelection.getInstance().getAvailability();
        if (availability == null) {
            getActivity().finish();
            return;
        }

        // Starts as the location's own setting. refreshExtrasList can later turn it on when an
        // extra needs a cost code, but hideCostCodeField turns it off only when the location does
        // not require one.
        costCodeRequired = location.isCostCodeRequired();
        startDate = availability.getDefaultBookingFrom();
        endDate = availability.getDefaultBookingTo();

        int[] durations = getResources().getIntArray(R.array.duration_values);
        // The filter's interval is an index, not a number of minutes. For example, if the interval
        // is 2, the duration is the third entry of duration_values.
        if (FilterManager.getInstance().isDateSelected()) {
            // FilterManager has an interval value with indices matching the duration_values array
            durationMinutes = durations[FilterManager.getInstance().getInterval()];
        } else {
            // We don't have a filter specifying an interval so get the minutes between the default times given
            durationMinutes = AppUtils.minutesBetween(startDate, endDate);
        }

        // Clear the booking session before creating a new booking
        BookingSession.getInstance().reset();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_new_booking, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Also checks for a signed-in user, because the owner row and the owner attendee further
        // down both need getUser().
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull() || SessionManager.getInstance().getUser() == null) {
            getActivity().finish();
            return null;
        }

        setHasOptionsMenu(true);

        getActivity().setTitle("New Booking");

        View rootView = layoutInflater.inflate(R.layout.fragment_booking, viewGroup, false);

        scrollView = rootView.findViewById(R.id.booking_scroll_view);
        mainLayout = rootView.findViewById(R.id.booking_main_layout);

        titleInput = rootView.findViewById(R.id.booking_title);
        locationLayout = rootView.findViewById(R.id.booking_location_layout);
        locationNameText = rootView.findViewById(R.id.booking_location_name);
        locationQualifierText = rootView.findViewById(R.id.booking_location_qualifier);
        ownerLayout = rootView.findViewById(R.id.booking_owner_layout);
        ownerValue = rootView.findViewById(R.id.booking_owner_value);
        costCodeLayout = rootView.findViewById(R.id.booking_cost_code_layout);
        costCodeInput = rootView.findViewById(R.id.booking_cost_code_value);
        dateHeaderText = rootView.findViewById(R.id.booking_date_header_text);
        startTimeLayout = rootView.findViewById(R.id.booking_start_time_layout);
        startTimeValue = rootView.findViewById(R.id.booking_start_time_value);
        endTimeLayout = rootView.findViewById(R.id.booking_end_time_layout);
        endTimeValue = rootView.findViewById(R.id.booking_end_time_value);
        durationLayout = rootView.findViewById(R.id.booking_duration_layout);
        durationValue = rootView.findViewById(R.id.booking_duration_value);
        repeatLayout = rootView.findViewById(R.id.booking_repeat_layout);
        repeatValue = rootView.findViewById(R.id.booking_repeat_value);
        repeatEndDateLayout = rootView.findViewById(R.id.booking_repeat_end_date_layout);
        repeatEndDateValue = rootView.findViewById(R.id.booking_repeat_end_date_value);
        layoutsLayout = rootView.findViewById(R.id.booking_layouts_layout);
        layoutsRadioGroup = rootView.findViewById(R.id.booking_layouts_radiogroup);
        attendeesLayout = rootView.findViewById(R.id.booking_attendees_layout);
        attendeesListLayout = rootView.findViewById(R.id.booking_attendees_list_layout);
        attendeesAddButton = rootView.findViewById(R.id.booking_attendees_add_button);
        cateringLayout = rootView.findViewById(R.id.booking_catering_layout);
        cateringListLayout = rootView.findViewById(R.id.booking_catering_list_layout);
        cateringAddButton = rootView.findViewById(R.id.booking_catering_add_button);
        equipmentLayout = rootView.findViewById(R.id.booking_equipment_layout);
        equipmentListLayout = rootView.findViewById(R.id.booking_equipment_list_layout);
        equipmentAddButton = rootView.findViewById(R.id.booking_equipment_add_button);
        otherServicesLayout = rootView.findViewById(R.id.booking_otherservices_layout);
        otherServicesListLayout = rootView.findViewById(R.id.booking_otherservices_list_layout);
        otherServicesAddButton = rootView.findViewById(R.id.booking_otherservices_add_button);
        notesLayout = rootView.findViewById(R.id.booking_notes_layout);
        notesInput = rootView.findViewById(R.id.booking_notes);
        alertsLayout = rootView.findViewById(R.id.booking_alerts);
        attendeesAddCountText = rootView.findViewById(R.id.booking_attendees_add_count);
        attendeesHeaderCountText = rootView.findViewById(R.id.booking_attendees_header_count_value);

        onlineMeetingLayout = rootView.findViewById(R.id.booking_online_meeting_layout);
        onlineMeetingTitle = rootView.findViewById(R.id.booking_online_meeting_body_title);
        onlineMeetingSubheading = rootView.findViewById(R.id.booking_online_meeting_body_subheading);
        removeMeetingLinkButton = rootView.findViewById(R.id.remove_meeting_link);
        // The online meeting row is only set up when DataManager has a provider. Otherwise the row
        // keeps the visibility it has in the layout file and gets no listeners.
        final ConferenceProvider conferenceProvider = DataManager.getInstance().getConferenceProvider();
        if (conferenceProvider != null) {
            Timber.d(conferenceProvider.toString());
            onlineMeetingLayout.setVisibility(View.VISIBLE);
            onlineMeetingSubheading.setText("Via " + conferenceProvider.getName());
            onlineMeetingTitle.setOnClickListener(v -> selectConferenceProvider(conferenceProvider, v));
            removeMeetingLinkButton.setOnClickListener(v -> clearConferenceProvider(conferenceProvider, v));
        }

        // This must run after scrollView is bound, because it rewrites the scroll view's layout
        // params.
        adjustScrollMargins(rootView);

        // On first load end time won't be set
        updateEndTime();

        // Keeps the keyboard closed when the form opens, whichever field would first take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // When a title is required, the container does not take focus itself, and the hint marks
        // the title as required. Otherwise the container can hold focus and the hint says
        // optional.
        if (location != null && location.isLabelRequired()) {
            // Stop the edit text getting focus automatically
            mainLayout.setFocusable(false);
            mainLayout.setFocusableInTouchMode(false);
            titleInput.setHint(R.string.title_required);
        } else {
            // Allow the edit text to get focus automatically
            mainLayout.setFocusable(true);
            mainLayout.setFocusableInTouchMode(true);
            titleInput.setHint(R.string.title_optional);
        }

        locationNameText.setText(location.getName());
        locationQualifierText.setText(location.getLongQualifier());
        if (startDate != null) {
            startTimeValue.setText(timeFormat.format(startDate));
            dateHeaderText.setText(dateFormat.format(startDate));
        }
        // repeatKindIndex and repeatEndDate are fields, so if the view is rebuilt they still hold
        // an earlier choice, and the end-date row is drawn to match it.
        if (repeatKindIndex > 0) {
            repeatEndDateLayout.setVisibility(View.VISIBLE);
            if (repeatEndDate != null) {
                repeatEndDateValue.setText(dateFormat.format(repeatEndDate));
                repeatEndDateValue.setTextColor(ContextCompat.getColor(getActivity(),R.color.matrix_emerald));
            }
        } else {
            repeatEndDate = null;
            repeatEndDateLayout.setVisibility(View.GONE);
        }

        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager != null && sessionManager.getUser() != null) {
            ownerValue.setText(sessionManager.getUser().getName());
        }

        // The cost code is filled from DataManager's user defaults first, then from
        // SessionManager's user defaults, and left empty otherwise. Only the first source is
        // upper-cased here, because the AllCaps filter and the watcher are attached after this
        // step.
        User user = DataManager.getInstance().getUser();
        String costCode = null;

        if (user != null && user.getDefaults() != null) {
            costCode = user.getDefaults().getCostCode();
        }

        if (costCodeRequired) costCodeLayout.setVisibility(View.VISIBLE);
        else costCodeLayout.setVisibility(View.GONE);

        if (!AppUtils.isEmptyOrNull(costCode)) {
            costCodeInput.setText(costCode.toUpperCase());
        } else if (SessionManager.getInstance().getUser() != null && SessionManager.getInstance().getUser().getDefaults() != null && !AppUtils.isEmptyOrNull(SessionManager.getInstance().getUser().getDefaults().getCostCode())) {
            costCodeInput.setText(SessionManager.getInstance().getUser().getDefaults().getCostCode());
        } else costCodeInput.setText(null);

        // The AllCaps filter changes typed characters. The watcher below catches any text that
        // reaches the field without passing through the filter.
        costCodeInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        costCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(costCodeInput, InputMethodManager.SHOW_IMPLICIT);

                    costCodeInput.setHint("");

                    if (!AppUtils.isEmptyOrNull(costCodeInput.getText().toString())){
                        //sets the cursor at the end of the text
                        costCodeInput.setSelection(costCodeInput.getText().length());
                    }

                } else {
                    //replaces the hint "(required)" text if theres nothing in the cost field
                    if (AppUtils.isEmptyOrNull(costCodeInput.getText().toString())){
                    costCodeInput.setHint("(required)");
                    }
                }
            }

        });
        costCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Calling setText here fires afterTextChanged again. On that second pass the text
                // is already upper-case, so the condition is false and the repeat stops after one
                // round.
                if (!text.equals(text.toUpperCase())) {
                    text = text.toUpperCase();
                    costCodeInput.setText(text);
                    costCodeInput.setSelection(costCodeInput.getText().length());
                }
            }
        });

        if (repeatText != null) {
            repeatValue.setText(repeatText);
        }

        // Layouts with code UNKNOWN get no button. Each button is inserted at index 0, so the
        // buttons appear in the reverse of the list order: layouts A, B, C show as C, B, A.
        if (location.getLayouts().size() > 0) {
            layoutsLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < location.getLayouts().size(); i++) {
                LocationLayout locationLayout = location.getLayouts().get(i);
                LayoutCode code = locationLayout.getCode();
                if (code != LayoutCode.UNKNOWN) {
                    RadioButton radioButton = new RadioButton(getActivity());
                    radioButton.setText(locationLayout.getText());
                    // The button id is taken from the layout id and read back in onCheckedChange.
                    // The layout id itself is kept in the tag, which prepareBookingFields sends. A
                    // button id of 0 would be taken as "no layout selected".
                    radioButton.setId(AppUtils.secondHalfToInt(locationLayout.getId()));
                    radioButton.setTag(locationLayout.getId());
                    radioButton.setButtonDrawable(null);
                    radioButton.setTextColor(getResources().getColorStateList(R.color.layout_names));
                    radioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), ResourceMapper.getLayoutSelectorIcon(code)), null, null);
                    radioButton.setCompoundDrawablePadding(10);
                    radioButton.setGravity(Gravity.CENTER_HORIZONTAL);
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    int margin = AppUtils.dpToPx(10);
                    params.setMargins(margin, margin, margin, margin);
                    layoutsRadioGroup.addView(radioButton, 0, params);
                }
            }
            // Only the checked button id is stored. prepareBookingFields later turns it back into
            // a layout id through the button's tag.
            layoutsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    selectedRadioButtonId = checkedId;
                }
            });
        } else {
            layoutsLayout.setVisibility(View.GONE);
        }

        // Writes the starting count into BookingSession and sets the header to "(1)".
        setAttendeeCount(attendeeCount);

        // The owner is built from the signed-in user and added after the reset in onCreate, so the
        // owner is the only attendee at this point.
        Attendee owner = new Attendee(SessionManager.getInstance().getUser());
        BookingSession.getInstance().addAttendee(owner);

        // if attendees are to be shown
        attendeesLayout.setVisibility(View.VISIBLE);
        // equipment layout
        equipmentLayout.setVisibility(View.GONE);
        otherServicesLayout.setVisibility(View.GONE);
        cateringLayout.setVisibility(View.GONE);

        // A section is shown when at least one of the location's extras has its type, compared
        // without regard to case. Extras of any other type do not affect the three sections.
        if (location.getLocationExtras().size() > 0) {
            equipmentLayout.setVisibility(View.GONE);
            List<LocationExtra> locationExtras = location.getLocationExtras();
            for (LocationExtra extra : locationExtras) {
                if (extra.getType().equalsIgnoreCase("EQUIPMENT")) {
                    equipmentLayout.setVisibility(View.VISIBLE);
                    continue;
                }
                if (extra.getType().equalsIgnoreCase("SERVICE")) {
                    otherServicesLayout.setVisibility(View.VISIBLE);
                    continue;
                }
                if (extra.getType().equalsIgnoreCase("CATERING")) {
                    cateringLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        notesLayout.setVisibility(View.VISIBLE);

        // The picker is seeded with startDate, and the result comes back under request code 6.
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment timePickerDialog;
                Bundle args = new Bundle();
                args.putString("date", DateFormat.getDateTimeInstance().format(startDate));
                timePickerDialog = new TimeDialogFragment();
                timePickerDialog.setArguments(args);
                timePickerDialog.setTargetFragment(BookingFragment.this, 6);
                showDialog(timePickerDialog, "TimePickerDialogFragment");
            }
        });
        endTimeLayout.setOnClickListener(v -> showEndTimePicker(v));

        repeatLayout.setOnClickListener(v -> showRepeatDialog(v));

        repeatEndDateLayout.setOnClickListener(v ->showRepeatEndDatePicker(v));

        attendeesAddButton.setOnClickListener(v ->openAttendeeList(v));

        cateringAddButton.setOnClickListener(v -> addCatering(v));

        equipmentAddButton.setOnClickListener(v -> addEquipment(v));

        otherServicesAddButton.setOnClickListener(v -> addOtherService(v));

        // The dialog returns an index into duration_values as "duration", under request code 1.
        durationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment durationDialog;
                durationDialog = new DurationDialogFragment();
                durationDialog.setTargetFragment(BookingFragment.this, 1);
                showDialog(durationDialog, "DurationPickerDialogFragment");
            }
        });

        locationLayout.setOnClickListener(v -> openAvailabilityDetails(v));

        ownerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.showToast(getActivity(), "owner layout clicked");
            }
        });



        // The alert views are bound here, after the click listeners above. They are in place
        // before any of the handlers that hide them can run.
        occupancyAlertLayout = rootView.findViewById(R.id.dialog_occupancyAlert);
        occupancyInfoLayout = rootView.findViewById(R.id.dialog_occupancy_info);
        alertLayout0 = rootView.findViewById(R.id.dialog_alert_layout0);
        alertLayout1 = rootView.findViewById(R.id.dialog_alert_layout1);
        alertLayout2 = rootView.findViewById(R.id.dialog_alert_layout2);
        occupancyAlertDivider = rootView.findViewById(R.id.dialog_occupancy_alert_divider);
        occupancyInfoDivider = rootView.findViewById(R.id.dialog_occupancy_info_divider);
        dialogLine0 = rootView.findViewById(R.id.dialog_line0);
        dialogLine1 = rootView.findViewById(R.id.dialog_line1);

        occupancyAlertText = rootView.findViewById(R.id.dialog_occupancy_alert_text);
        occupancyInfoText = rootView.findViewById(R.id.dialog_occupancy_info_text);
        alertText0 = rootView.findViewById(R.id.dialog_alert_text0);
        alertText1 = rootView.findViewById(R.id.dialog_alert_text1);
        alertText2 = rootView.findViewById(R.id.dialog_alert_text2);
        alertIcon0 = rootView.findViewById(R.id.dialog_alert_icon0);
        occupancyAlertDismiss = rootView.findViewById(R.id.dialog_occupancy_alert_dismiss);
        occupancyInfoDismiss = rootView.findViewById(R.id.dialog_occupancy_info_dismiss);
        alertDismissButton0 = rootView.findViewById(R.id.dialog_alert_dismiss_button0);
        alertDismissButton1 = rootView.findViewById(R.id.dialog_alert_dismiss_button1);
        alertDismissButton2 = rootView.findViewById(R.id.dialog_alert_dismiss_button2);

        // Everything in the alert area starts hidden. The checks below then show only the rows
        // that have something to say.
        alertsLayout.setVisibility(View.GONE);
        occupancyAlertLayout.setVisibility(View.GONE);
        occupancyInfoLayout.setVisibility(View.GONE);
        alertLayout0.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        dialogLine0.setVisibility(View.GONE);
        dialogLine1.setVisibility(View.GONE);

        // Occupancy Check
        if (location.getOccupancy() != null && !location.getOccupancy().getStatus().equals("OCCUPIED")) {
            if (location.getOccupancy().getStatusMessage() != null) {
                if (!location.getOccupancy().getStatusMessage().isEmpty()) {
                    occupancyMessageFlag = true;
                } else {
                    occupiedFlag = false;
                }
            }
        } else if (location.getOccupancy() != null && location.getOccupancy().getStatus().equals("OCCUPIED")){
            // Location is occupied
            occupiedFlag = true;
        }

        //alerts
        hasAlert = !AppUtils.isEmptyOrNull(location.getAlert());
        approvalRequired = location.isApprovalRequired();

        // Show the alerts area if there is anything to show
        if ( hasAlert || approvalRequired || occupiedFlag|| occupancyMessageFlag ) {
            alertsLayout.setVisibility(View.VISIBLE);
        }

        //alert only
        if (hasAlert) {
            if (!TextUtils.isEmpty(location.getAlert())) {
                alertText1.setText(location.getAlert());
                alertLayout1.setVisibility(View.VISIBLE);
            }
        } else {
            alertLayout1.setVisibility(View.GONE);
        }

        // When the location is occupied but has no status message, occupiedFlag stays true while
        // its row stays hidden.
        if (occupiedFlag) {
            if (!TextUtils.isEmpty(location.getOccupancy().getStatusMessage())) {
                occupancyAlertText.setText(location.getOccupancy().getStatusMessage());
                occupancyAlertLayout.setVisibility(View.VISIBLE);
            }
        } else {
            occupancyAlertLayout.setVisibility(View.GONE);
        }

        if (occupancyMessageFlag) {
            occupancyInfoText.setText(location.getOccupancy().getStatusMessage());
            occupancyInfoLayout.setVisibility(View.VISIBLE);
        } else {
            occupancyInfoLayout.setVisibility(View.GONE);
        }

        //approval alert
        if (approvalRequired){
            alertText2.setText("This booking needs to be approved");
            alertLayout2.setVisibility(View.VISIBLE);
        }else {
            alertLayout2.setVisibility(View.GONE);
        }

        //alert + approval
        if (hasAlert && approvalRequired) {
            dialogLine1.setVisibility(View.VISIBLE);
            alertDismissButton2.setVisibility(View.GONE);
        }

        //alert + occupied
        if (occupiedFlag && hasAlert){
            occupancyAlertDivider.setVisibility(View.VISIBLE);
            alertDismissButton1.setVisibility(View.GONE);
        }

        // Each dismiss button and the scroll view touch hide the whole alert set, whichever row
        // was tapped.
        occupancyAlertDismiss.setOnClickListener(v ->hideAllAlerts(v));

        occupancyInfoDismiss.setOnClickListener(v ->hideAlertsOnInfoDismiss(v));

        alertDismissButton0.setOnClickListener(v ->hideAlertsOnErrorDismiss(v));

        alertDismissButton1.setOnClickListener(v ->hideAlertsOnDismiss(v));

        alertDismissButton2.setOnClickListener(v -> resetAlertViews(v));

        scrollView.setOnTouchListener((v, motionEvent) -> hideAlertsOnTouch(v, motionEvent));

        attendeesAddCountText.setOnClickListener(v->showAttendeeCountDialog(v));

        return rootView;
    }


    /**
     * Only RESULT_OK results are handled, so a cancelled picker leaves the form as it was. Codes
     * 10 and 11 come from confirm dialogs and fall through to the default case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            BookingSession bookingSession = BookingSession.getInstance();
            switch (requestCode) {
                case 1:
                    // Duration dialog
                    durationMinutes = getResources().getIntArray(R.array.duration_values)[data.getIntExtra("duration", 60)];
                    updateEndTime();
                    checkBooking();
                    break;
                case 2:
                    // Attendees return
                    // Raise the attendee count if more attendees were added
                    if (bookingSession.getAttendees() != null && bookingSession.getAttendees().size() > attendeeCount ) {
                        setAttendeeCount(bookingSession.getAttendees().size());
                    }
                    // If the location has a capacity > 0 and the attendee count is larger, show a warning
                    if (location != null && location.getCapacity() > 0 && attendeeCount > location.getCapacity()) {
                        showWarningAlert("The number of attendees exceeds the location capacity of " + location.getCapacity() + ".");
                    }
                    // Extras measured per attendee follow the new count only when the attendee
                    // list size equals the session's getAttendeeCountAtLeastOne.
                    if (bookingSession.getAttendees() != null && bookingSession.getAttendees().size() == bookingSession.getAttendeeCountAtLeastOne()) {
                        List<ExtraRequest> extraRequests = bookingSession.getExtraRequests();
                        for (ExtraRequest request : extraRequests) {
                            if (request != null && request.getQuantityType() != null && request.getQuantityType().equals("ATTENDEE")) {
                                request.setQuantity(attendeeCount);
                                refreshExtrasList();
                            }
                        }
                    }
                    // Attendees may have been added or removed with their email addresses, so the
                    // online meeting hint is worked out again.
                    if (conferenceProviderId != -1L) {
                        onlineMeetingSubheading.setText(onlineMeetingHint(BookingSession.getInstance()));
                    }
                    // Moves focus to the add button so the form comes back in view where the user
                    // left it.
                    attendeesAddButton.setFocusable(true);
                    attendeesAddButton.setFocusableInTouchMode(true);
                    attendeesAddButton.requestFocus();
                    attendeesAddButton.requestFocusFromTouch();
                    break;
                case 3:
                    // ExtraActivity reports a duplicate through "allReadyExists". A duplicate, or
                    // a missing result intent, shows the "Extra Exists" dialog, and any other
                    // result moves focus to the catering add button.
                    if (data != null && !data.getBooleanExtra("allReadyExists", false)){
                        cateringAddButton.setFocusable(true);
                        cateringAddButton.setFocusableInTouchMode(true);
                        cateringAddButton.requestFocus();
                        cateringAddButton.requestFocusFromTouch();
                    }else {
                        Bundle args = new Bundle();
                        args.putString("Title", "Extra Exists");
                        args.putString("Message", "This extra has already been added to the list");

                        DialogFragment confirmDialog = new ConfirmDialogFragment();
                        confirmDialog.setArguments(args);
                        confirmDialog.setTargetFragment(this, 11);
                        showDialog(confirmDialog, "ExtraExistsDialog");
                    }
                    break;
                case 4:
                    // Only the day, month and year are set on the shared calendar. The hour and
                    // minute are whatever the calendar's previous use left behind.
                    calendar.set(Calendar.DAY_OF_MONTH, data.getIntExtra("day", 0));
                    calendar.set(Calendar.MONTH, data.getIntExtra("month", 0));
                    calendar.set(Calendar.YEAR, data.getIntExtra("year", 0));

                    Date pickedEndDate = calendar.getTime();

                    // The picked date must be no earlier than one day after startDate. With a
                    // start at 09:00 on day D, any time on day D is rejected, D+1 at 08:00 is
                    // rejected, and D+1 at 10:00 is accepted.
                    Calendar repeatEndDateCheck = Calendar.getInstance();
                    repeatEndDateCheck.setTime(startDate);
                    repeatEndDateCheck.add(Calendar.DAY_OF_YEAR, 1);

                    if (pickedEndDate.before(repeatEndDateCheck.getTime())) {
                        Bundle args = new Bundle();
                        args.putString("Title", "Error");
                        args.putString("Message", "The repeat end date must be after the start date.");

                        DialogFragment confirmDialog = new ConfirmDialogFragment();
                        confirmDialog.setArguments(args);
                        showDialog(confirmDialog, "RepeatEndDateError");
                    } else {
                        repeatEndDate = pickedEndDate;
                        repeatEndDateValue.setText(dateFormat.format(repeatEndDate));
                        repeatEndDateValue.setTextColor(getResources().getColor(R.color.matrix_emerald));
                    }
                    // The booking is checked again whether or not the picked date was accepted.
                    checkBooking();
                    break;
                case 5:
                    // Repeat dialog
                    repeatKindIndex = data.getIntExtra("repeat", 0);
                    repeatText = getResources().getStringArray(R.array.repeats)[repeatKindIndex];
                    repeatValue.setText(repeatText);
                    // Choosing "no repeat" (index 0) drops any chosen end date, resets the row to
                    // its grey "(required)" placeholder and hides it. That way, no stale date is
                    // sent with a later repeat choice.
                    if (repeatKindIndex > 0) {
                        repeatEndDateLayout.setVisibility(View.VISIBLE);
                    } else {
                        repeatEndDate = null;
                        repeatEndDateValue.setText("(required)");
                        repeatEndDateValue.setTextColor(getResources().getColor(R.color.matrix_grey_10));
                        repeatEndDateLayout.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    // Start time return
                    Date previousStartDate = startDate;
                    // Starting from startDate keeps the booking's day and replaces only the hour
                    // and minute. The duration is kept, so a 60-minute booking moved from 09:00 to
                    // 10:30 now ends at 11:30.
                    calendar.setTime(startDate);
                    calendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("hour", 0));
                    calendar.set(Calendar.MINUTE, data.getIntExtra("minute", 0));
                    startDate = calendar.getTime();
                    startTimeValue.setText(timeFormat.format(startDate));
                    updateEndTime();
                    updateExtraStartDates(previousStartDate);
                    checkBooking();
                    break;
                case 7:
                    // End time return
                    calendar.setTime(endDate);
                    calendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("hour", 0));
                    calendar.set(Calendar.MINUTE, data.getIntExtra("minute", 0));
                    endDate = calendar.getTime();
                    durationMinutes = minutesBetween(startDate, endDate);
                    updateEndTime();
                    checkBooking();
                    break;
                case 8:
                    // The old count is kept so each per-attendee extra can be compared with it
                    // below.
                    int prevAttendeeCount = attendeeCount;
                    setAttendeeCount(data.getIntExtra("count", 1));

                    List<ExtraRequest> extraRequests = bookingSession.getExtraRequests();
                    for (ExtraRequest request : extraRequests) {
                        if (request != null && request.getQuantityType() != null && request.getQuantityType().equals("ATTENDEE")) {
                            // Worked cases: old count 4, quantity 4 and new count 6 gives 6. Old
                            // count 6, quantity 5 and new count 3 gives 3. Old count 2, quantity 5
                            // and new count 3 leaves 5.
                            int newQuantity = request.getQuantity();
                            // If the old quantity is equal to the old attendee count, change the quantity to the new attendee count
                            // If the old attendee count was bigger than the quantity and the new count is below the quantity, change the
                            // quantity to the new attendee count
                            if (prevAttendeeCount == newQuantity) {
                                newQuantity = attendeeCount;
                            } else if (prevAttendeeCount > newQuantity && attendeeCount < newQuantity ) {
                                newQuantity = attendeeCount;
                            }
                            request.setQuantity(newQuantity);
                            refreshExtrasList();
                        }
                    }
                    if (location != null && location.getCapacity() > 0 && attendeeCount > location.getCapacity()) {
                        showWarningAlert("The number of attendees exceeds the location capacity of " + location.getCapacity() + ".");
                    }
                    attendeesAddButton.setFocusable(true);
                    attendeesAddButton.setFocusableInTouchMode(true);
                    attendeesAddButton.requestFocus();
                    attendeesAddButton.requestFocusFromTouch();
                    break;
                case 9:
                    // Attendee deleted so number is reduced
                    if (bookingSession.getAttendees().size()+1 >= bookingSession.getAttendeeCountAtLeastOne()) {
                        for (ExtraRequest request : bookingSession.getExtraRequests()) {
                            // If there is an extra request with type ATTENDEE then decrease the quantity by one
                            if (request.getQuantityType() != null && request.getQuantityType().equals("ATTENDEE")) {
                                request.setQuantity(request.getQuantity()-1);
                            }
                        }
                        // Decrease attendee count by 1
                        setAttendeeCount(attendeeCount - 1);
                    }
                    if (conferenceProviderId != -1L) {
                        onlineMeetingSubheading.setText(onlineMeetingHint(BookingSession.getInstance()));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The single place that changes the count, so the field, BookingSession and the header stay
     * the same. For example, 4 shows as "(4)".
     */
    private void setAttendeeCount(int count) {
        BookingSession bookingSession = BookingSession.getInstance();
        bookingSession.setAttendeeCount(count);
        attendeeCount = count;
        attendeesHeaderCountText.setText("(" + attendeeCount + ")");
    }

    /**
     * Posts to the activity's UI thread, because the booking-check callback may reach
     * refreshExtrasList from outside the main thread.
     */
    private void showCostCodeFieldOnUiThread() {
        getActivity().runOnUiThread(() -> showCostCodeField());
    }

    private void showCostCodeField() {
        costCodeRequired = true;
        costCodeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The field is hidden only when the location itself does not require a cost code, so the
     * location's setting always wins over the extras.
     */
    private void hideCostCodeField() {
        if (!location.isCostCodeRequired()) {
            costCodeRequired = false;
            costCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds durationMinutes to startDate using the shared calendar. For example, 09:00 plus 90
     * minutes gives 10:30, and the duration row shows the matching text.
     */
    private void updateEndTime() {
        if (startDate != null) {
            calendar.setTime(startDate);
        }
        calendar.add(Calendar.MINUTE, durationMinutes);
        endDate = calendar.getTime();

        endTimeValue.setText(timeFormat.format(endDate));
        durationValue.setText(formatDuration());
    }

    /**
     * Each time is cut down to whole minutes before subtracting. So 09:00:30 to 10:00:10 gives 60,
     * and a missing date on either side gives 0.
     */
    public int minutesBetween(Date start, Date end) {
        if (start != null && end != null) {
            long startMinutes = start.getTime()/(60 * 1000);
            long endMinutes = end.getTime()/(60 * 1000);
            return (int)(endMinutes-startMinutes);
        }
        return 0;
    }

    public String formatDuration() {

        String text = "";

        // The duration is split into whole hours and the minutes left over, so 135 becomes 2 and
        // 15.
        long hours = TimeUnit.MINUTES.toHours(durationMinutes);
        // Find the hours so that we can take it away from the duration total to get just the
        // minutes
        long minutes = durationMinutes - TimeUnit.HOURS.toMinutes(hours);

        String hoursText = getResources().getQuantityString(R.plurals.hour, (int) hours, (int) hours);
        String minutesText = getResources().getQuantityString(R.plurals.minute, (int) minutes, (int) minutes);

        // Each part is added only when it is above zero, with a space between them only when both
        // are. So 60 shows just the hours text, and 0 gives an empty string.
        if (hours > 0) {
            // so there are some hours => 1 hour or some hours => 2 hours <- and so on.
            text += hoursText;
        }

        if (hours > 0 && minutes > 0){
            text += " ";
        }

        if (minutes > 0) {
            // Some minutes need adding so add 1 minute or 2 minutes and so on
            text += minutesText;
        }

        return text;

    }


    /**
     * The reference is kept so that dismissLoadingDialog can close this dialog later.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialogFragment();
        showDialog(loadingDialog, "LoadingDialog");
    }

    /**
     * The previous check message is cleared first and the form is copied into the session, so the
     * server checks the current values. SUCCESS or an empty status leaves the message cleared.
     * WARNING and ERROR show the server's message with an info icon or an important icon, and any
     * other status leaves the message cleared.
     */
    private void checkBooking() {
        updateAlertVisibility();
        prepareBookingFields();
        DataManager.getInstance().checkBooking(0L, new ServerCallback() {
            @Override
            public void onSuccess(Object response) {
                if (response != null) {
                    BookingCheck bookingCheck = (BookingCheck) response;
                    if (bookingCheck.getStatus().equals("SUCCESS")) {
                        updateAlertVisibility();
                    } else if (bookingCheck.getStatus().equals("WARNING")) {
                        showWarningAlert(bookingCheck.getMessage());
                    } else if (bookingCheck.getStatus().equals("ERROR")) {
                        showErrorAlert(bookingCheck.getMessage());
                    } else if (bookingCheck.getStatus().isEmpty()){
                        updateAlertVisibility();
                    }
                } else {
                    updateAlertVisibility();
                }
            }
            @Override
            public void onError(MatrixServerError matrixServerError) {
                updateAlertVisibility();
                Timber.e("Error doing the booking check. Error -> %s", matrixServerError.getMessage());
            }
        });

    }

    /**
     * Only extras whose start equals the old booking start are moved to the new start, and their
     * end dates are left unchanged. The extra rows are then rebuilt to show the new times.
     */
    private void updateExtraStartDates(Date previousBookingStartDate) {
        BookingSession bookingSession = BookingSession.getInstance();
        List<ExtraRequest> extraRequests = bookingSession.getExtraRequests();
        for (ExtraRequest request : extraRequests) {
            if (request.getStartDate().equals(previousBookingStartDate)) {
                request.setStartDate(startDate);
            }
        }
        refreshExtrasList();
    }

    private void prepareBookingFields() {
        BookingSession bookingSession = BookingSession.getInstance();
        bookingSession.setTimeFrom(startDate);
        bookingSession.setTimeTo(endDate);
        bookingSession.setLocationId(location.getId());
        bookingSession.setAttendeeCount(attendeeCount);
        bookingSession.setOwnerIsAttendee(ownerIncluded);
        // The layout id is read from the tag of the checked button, which holds the full layout
        // id. When no layout was chosen, 0 is sent.
        if (selectedRadioButtonId != 0) {
            bookingSession.setLayoutId((Long) layoutsRadioGroup.findViewById(selectedRadioButtonId).getTag());
        } else {
            bookingSession.setLayoutId(0L);
        }
        bookingSession.setLabel(titleInput.getText().toString().trim());

        // A cost code is sent only when one is required and the field is not empty. In every other
        // case the session's code is set to null.
        if (costCodeRequired && costCodeInput != null && !costCodeInput.getText().toString().isEmpty()){
            bookingSession.setCostCode(costCodeInput.getText().toString().toUpperCase());
        } else {
            bookingSession.setCostCode(null);
        }
        // A BookingGroup is built only when a repeat kind is chosen and an end date is set.
        // Otherwise any earlier group is cleared.
        if (repeatKindIndex > 0 && repeatEndDate != null) {
            BookingGroup bookingGroup = new BookingGroup();
            bookingGroup.setRepeatEndDate(repeatEndDate);
            bookingGroup.setRepeatKindId(repeatKindIndex);
            bookingSession.setBookingGroup(bookingGroup);
        } else {
            bookingSession.setBookingGroup(null);
        }
        bookingSession.setNotes(notesInput.getText().toString().trim());
        if (conferenceProviderId != -1L) {
            bookingSession.setConferenceProviderId(conferenceProviderId);
        } else {
            bookingSession.setConferenceProviderId(0);
        }
    }

    /**
     * The list is built again from BookingSession each time. Staff rows come first in session
     * order, then a bold "Visitors" heading with the visitor rows. A company name is shown only
     * for visitors.
     */
    private void refreshAttendeeList() {
        BookingSession bookingSession = BookingSession.getInstance();
        if (bookingSession.hasHostAttendee()){
            ownerIncluded = true;
        } else {
            ownerIncluded = false;
        }
        LongSparseArray<Attendee> attendees = bookingSession.getAttendees();

        attendeesListLayout.removeAllViews();

        if (attendees != null && attendees.size() > 0) {
            List<View> visitors = new ArrayList<>();

            for (int i = 0; i < attendees.size(); i++) {
                final Attendee attendee = attendees.valueAt(i);
                View row = getActivity().getLayoutInflater().inflate(R.layout.row_booking_attendee, attendeesListLayout, false);
                TextView nameText = row.findViewById(R.id.booking_attendee_name);
                TextView companyText = row.findViewById(R.id.booking_attendee_company);
                TextView emailText = row.findViewById(R.id.booking_attendee_email);
                nameText.setText(attendee.getName());
                if (attendee.isVisitor() && !AppUtils.isEmptyOrNull(attendee.getCompany())) {
                    companyText.setText(attendee.getCompany());
                    companyText.setVisibility(View.VISIBLE);
                }
                if (!AppUtils.isEmptyOrNull(attendee.getEmail())) {
                    emailText.setText(attendee.getEmail());
                    emailText.setVisibility(View.VISIBLE);
                }
                // Tapping a row posts the attendee as a sticky event for AttendeeDetailActivity
                // and opens it under request code 9.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AttendeeFetchedEvent event = new AttendeeFetchedEvent(attendee);
                        EventBus.getDefault().postSticky(event);
                        Intent i = new Intent(getActivity(), AttendeeDetailActivity.class);
                        startActivityForResult(i, 9);
                    }
                });

                if (!attendee.isVisitor()) {
                    attendeesListLayout.addView(row);
                } else {
                    visitors.add(row);
                }
            }
            if (visitors.size() > 0) {
                TextView label = new TextView(getActivity());
                label.setText("Visitors");
                int horizontalMargin = AppUtils.dpToPx(15);
                int topMargin = AppUtils.dpToPx(10);
                label.setPadding(horizontalMargin,topMargin,horizontalMargin,0);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                label.setTypeface(null, Typeface.BOLD);
                attendeesListLayout.addView(label);
                for (View view : visitors) {
                    attendeesListLayout.addView(view);
                }
            }
        }
    }

    /**
     * All three lists are cleared and rebuilt from the session's extra requests. Each row is
     * placed by type, and types other than CATERING, EQUIPMENT and SERVICE are not shown.
     */
    private void refreshExtrasList() {

        BookingSession bookingSession = BookingSession.getInstance();
        List<ExtraRequest> extraRequests = bookingSession.getExtraRequests();

        boolean costCodeExtra = false;

        // Clear the lists before adding them again
        cateringListLayout.removeAllViews();
        equipmentListLayout.removeAllViews();
        otherServicesListLayout.removeAllViews();

        if (extraRequests != null && extraRequests.size() > 0) {
            for (int i = 0; i < extraRequests.size(); i++) {
                final ExtraRequest request = extraRequests.get(i);
                // If a cost code is required then change to true
                if (request.isCostCodeRequired()) costCodeExtra = true;
                View row = getActivity().getLayoutInflater().inflate(R.layout.row_booking_extras, cateringListLayout, false); //Using cateringListLayout as a reusable object

                TextView titleText = row.findViewById(R.id.booking_extra_name);
                TextView subtitleText = row.findViewById(R.id.booking_extra_time);
                View notesIcon = row.findViewById(R.id.extra_notes);

                String title = request.getText();

                // The quantity is shown only above 1, so 3 sandwiches appear as "Sandwiches x 3".
                if (request.getQuantity() > 1) {
                    title += " x " + request.getQuantity();
                }

                titleText.setText(title);
                subtitleText.setText(formatExtraTime(request));
                if (request.getNote() == null || request.getNote().isEmpty()) {
                    notesIcon.setVisibility(View.INVISIBLE);
                } else {
                    notesIcon.setVisibility(View.VISIBLE);
                }
                // Tapping a row opens ExtraActivity in edit mode with the request's id and
                // details. The result comes back under request code 3, like a new extra.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tap extra to launch it again
                        Bundle args = new Bundle();
                        args.putLong("id", request.getId());
                        args.putLong("extraId", request.getExtraId());
                        args.putString("name", request.getText());
                        args.putString("quantityType", request.getQuantityType());
                        args.putString("timeType", request.getTimeType());
                        args.putLong("timestamp", request.getTimestamp());
                        args.putBoolean("fromSavedBooking", false);
                        args.putBoolean("editExistingExtra", true);
                        Intent i = new Intent(getActivity(), ExtraActivity.class);
                        i.putExtras(args);
                        startActivityForResult(i, 3);
                    }
                });

                // Attach the listviews so we split them between services and equipment
                if (request.getType().equalsIgnoreCase("CATERING")) {
                    cateringListLayout.addView(row);
                } else if (request.getType().equalsIgnoreCase("EQUIPMENT")) {
                    equipmentListLayout.addView(row);
                } else if (request.getType().equalsIgnoreCase("SERVICE")) {
                    otherServicesListLayout.addView(row);
                }

            }
        }

        // So if any of the extras selected require a cost code to be entered then show
        // cost code field. Otherwise keep hidden

        if (costCodeExtra) {
            showCostCodeFieldOnUiThread();
        } else {
            hideCostCodeField();
        }
    }

    /**
     * The first attendee with a non-blank email chooses the meeting-invitation text. With no such
     * attendee, or no attendees at all, the confirmation-email text is used.
     */
    private String onlineMeetingHint(BookingSession bookingSession) {
        LongSparseArray<Attendee> attendees = bookingSession.getAttendees();
        boolean anyEmails = false;
        for (int i  = 0; i < attendees.size(); i ++) {
            String email = attendees.get(attendees.keyAt(i)).getEmail();
            if (email != null && !email.trim().isEmpty()) {
                anyEmails = true;
                break;
            }
        }
        String hint = "An online meeting link will be included in the meeting invitation";
        if (!anyEmails) {
            hint = "An online meeting link will be included in the confirmation email";
        }
        return hint;
    }

    /**
     * An extra that spans the whole booking shows "Whole booking". One that starts at the
     * booking's end, or starts and ends at the same moment, shows a single time, for example
     * 11:00. Any other extra shows a range, for example 09:30 - 10:00.
     */
    private String formatExtraTime(ExtraRequest extraRequest) {
        String text = "";
        if (startDate.equals(extraRequest.getStartDate()) && endDate.equals(extraRequest.getEndDate())) {
            text = "Whole booking";
        } else if (endDate.equals(extraRequest.getStartDate())) {
            text = timeFormat.format(extraRequest.getStartDate());
        } else if (extraRequest.getStartDate().equals(extraRequest.getEndDate())) {
            text = timeFormat.format(extraRequest.getStartDate());
        } else {
            text = timeFormat.format(extraRequest.getStartDate()) + " - " + timeFormat.format(extraRequest.getEndDate());
        }
        return text;
    }

    /**
     * An empty message does nothing. Otherwise row 0 shows the message with the important icon. If
     * the approval row or the alert row is also shown, a line is drawn and that row's dismiss
     * button is hidden, so the stack keeps a single set of dismiss controls.
     */
    void showErrorAlert(String message) {
        if (!TextUtils.isEmpty(message)) {
            alertText0.setText(message);
            alertIcon0.setImageResource(R.drawable.matrix_alert_important);
            alertsLayout.setVisibility(View.VISIBLE);
            alertLayout0.setVisibility(View.VISIBLE);
            alertDismissButton0.setVisibility(View.VISIBLE);
            if (approvalRequired) {
                dialogLine1.setVisibility(View.VISIBLE);
                alertDismissButton2.setVisibility(View.GONE);
            }
            if (hasAlert) {
                dialogLine0.setVisibility(View.VISIBLE);
                alertDismissButton1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works like showErrorAlert, but with the info icon. It is used for server warnings and for
     * the over-capacity message.
     */
    void showWarningAlert(String message) {
        if (!TextUtils.isEmpty(message)) {
            alertText0.setText(message);
            alertIcon0.setImageResource(R.drawable.matrix_alert_info);
            alertsLayout.setVisibility(View.VISIBLE);
            alertLayout0.setVisibility(View.VISIBLE);
            alertDismissButton0.setVisibility(View.VISIBLE);
            if (approvalRequired) {
                dialogLine1.setVisibility(View.VISIBLE);
                alertDismissButton2.setVisibility(View.GONE);
            }
            if (hasAlert) {
                dialogLine0.setVisibility(View.VISIBLE);
                alertDismissButton1.setVisibility(View.GONE);
            }
        }
    }

    //clears the booking check alert and restores the dismiss buttons of the remaining alerts
    void updateAlertVisibility() {
        alertText0.setText(null);
        alertLayout0.setVisibility(View.GONE); //error message
        alertDismissButton0.setVisibility(View.GONE); //error dismiss

        // Only the first matching branch runs. For example, with approval, an alert and an
        // occupied room all true, the first three branches fail and the occupancy dismiss button
        // is shown.
        if (!approvalRequired && !hasAlert && !occupiedFlag && !occupancyMessageFlag) {
            alertsLayout.setVisibility(View.GONE);
        } else if ( approvalRequired && !hasAlert) {
            dialogLine1.setVisibility(View.GONE);
            alertDismissButton2.setVisibility(View.VISIBLE);
        }else if (!approvalRequired) {
            dialogLine0.setVisibility(View.GONE);
            alertDismissButton1.setVisibility(View.VISIBLE);
        } else if (occupiedFlag){
            occupancyAlertDismiss.setVisibility(View.VISIBLE);
        }else {
            alertDismissButton1.setVisibility(View.VISIBLE);
        }

        // Row 0 was hidden at the start of this method, so here only rows 1 and 2 and the
        // occupancy alert can trigger the info divider. When one of them is visible, the info row
        // loses its own dismiss button.
        if (occupancyInfoDismiss.getVisibility()== View.VISIBLE) {
            if (alertLayout0.getVisibility()== View.VISIBLE || alertLayout1.getVisibility() == View.VISIBLE ||
            alertLayout2.getVisibility() == View.VISIBLE|| occupancyAlertLayout.getVisibility() == View.VISIBLE){
                occupancyInfoDivider.setVisibility(View.VISIBLE);
                occupancyInfoDismiss.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Must follow showLoadingDialog, because it dismisses the stored dialog directly and then
     * clears the reference.
     */
    private void dismissLoadingDialog() {
        loadingDialog.dismissAllowingStateLoss();
        loadingDialog = null;
    }

    /**
     * The form has no bottom confirm bar, so the sticky view is hidden and the scroll view's
     * bottom margin is set to 0. The cast expects the scroll view's parent to be a FrameLayout.
     */
    private void adjustScrollMargins(View view) {
        // There is no confirm button so the scroll view will extend to the bottom
        View borderView = view.findViewById(R.id.sticky_layout_view);
        borderView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
        scrollView.setLayoutParams(params);
    }

    /**
     * commitAllowingStateLoss lets dialogs opened from server callbacks appear even after the
     * activity has saved its state. Any failure is logged instead of thrown, and nothing is shown
     * when there is no fragment manager.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        if (getFragmentManager() != null) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, tag);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Timber.e(e, "Error opening a dialog/fragment.");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.action_confirm) {

            // The checks run in order: cost code, then title, then repeat end date. The first one
            // that fails marks its field and returns false, before the menu item is disabled.
            if (costCodeRequired && costCodeInput.getText().toString().length() == 0) {
                costCodeInput.setError("Cost Code is required");
                return false;
            }

            if (location.isLabelRequired() && titleInput.getText().toString().length() == 0) {
                titleInput.setError("A title is required");
                return false;
            }

            if (repeatKindIndex > 0 && repeatEndDate == null) {
                repeatEndDateValue.setError("Repeat end date required");
                return false;
            }

            // Copy the form into the booking session
            prepareBookingFields();

            confirmMenuItem = item;

            // The item stays disabled until the error callback enables it again, or until onPause
            // does.
            confirmMenuItem.setEnabled(false);   //Grey out menu item until we get a response.

            // The submitting flag blocks a second request while one is in flight, even if onPause
            // has enabled the menu item again.
            if (!submitting) {
                submitting = true;
                showLoadingDialog();
                DataManager.getInstance().submitBooking(new ServerCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                submitting = false;
                                dismissLoadingDialog();
                                BookingSession.getInstance().reset();
                                String title;
                                String message;
                                // The server's response string picks the message: TENTATIVE means
                                // the booking awaits approval, and anything else is reported as
                                // confirmed. The session is reset before the dialog appears.
                                if (((String) response).equals("TENTATIVE")) {
                                    title = "Your Booking";
                                    message = "The booking is subject to approval";
                                } else {
                                    title = "Booking successful";
                                    message = "Your booking is confirmed";
                                }

                                // The success dialog is shown only while the fragment is still
                                // attached to an activity.
                                if (getActivity() != null) {
                                    DialogFragment successDialog = MessageDialogFragment.newInstance(title, message);
                                    showDialog(successDialog, "BookingSuccessfulDialog");
                                }

                                // Clears a static flag on AvailabilityActivity once this booking
                                // is done.
                                AvailabilityActivity.newBookingFragmentOpened = false; //Reset as new booking is complete

                            }

                            @Override
                            public void onError(MatrixServerError error) {
                                submitting = false;
                                dismissLoadingDialog();
                                // The confirm item is enabled again so the user can fix the
                                // problem and resubmit. The error dialog returns under request
                                // code 10, which onActivityResult ignores.
                                confirmMenuItem.setEnabled(true);
                                Bundle args = new Bundle();
                                args.putString("Title", "Booking Error");
                                args.putString("Message", error.getMessage());
                                DialogFragment confirmDialog = new ConfirmDialogFragment();
                                confirmDialog.setArguments(args);
                                confirmDialog.setTargetFragment(BookingFragment.this, 10);
                                showDialog(confirmDialog, "BookingErrorDialog");
                            }
                        });
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // The confirm item is enabled again when the screen pauses. A repeat submit is still
        // blocked while submitting is true.
        super.onPause();

        /* Re-enable the confirm menu item */
        if (confirmMenuItem != null) {
            confirmMenuItem.setEnabled(true);
        }

    }


    @Override
    public void onResume() {
        // Child activities change BookingSession, so each resume rebuilds the extras and attendee
        // lists from it and runs the booking check again.
        super.onResume();

        /* Prevent starting when user session is not available */
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull()) {
            return;
        }
        refreshExtrasList();
        refreshAttendeeList();

        checkBooking();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
