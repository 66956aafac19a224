/*
 * Shows a saved booking held in the shared BookingSession singleton and lets the user change its
 * times, duration, layout, attendees, extras, cost code, title, notes and online meeting. onCreate
 * copies the session's values into local fields. onCreateView binds the views and calls
 * populateFields, which fills them and wires the listeners. Picker dialogs and child activities
 * report back through onActivityResult by request code, which updates the local dates and counts,
 * moves extras, reruns the server booking check and records per-field flags in changedFields.
 * updateMenuState turns those flags into the save item's enabled state, and saving writes the
 * local fields back to the session before DataManager.updateBooking runs.
 */
package com.peldato.app.booking;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldato.app.ConfirmCancelDialogFragment;
import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.MainActivity;
import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.ShareToClipboardActivity;
import com.peldato.app.attendee.AttendeeActivity;
import com.peldato.app.attendee.AttendeeCache;
import com.peldato.app.attendee.AttendeeDetailActivity;
import com.peldato.app.attendee.AttendeeFetchedEvent;
import com.peldato.app.availability.AvailabilityDetailsActivity;
import com.peldato.app.extra.ExtraActivity;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Attendee;
import com.peldato.app.model.Booking;
import com.peldato.app.model.BookingCheck;
import com.peldato.app.model.BookingGroup;
import com.peldato.app.model.ConferenceProvider;
import com.peldato.app.model.ExtraRequest;
import com.peldato.app.model.LayoutCode;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationExtra;
import com.peldato.app.model.LocationLayout;
import com.peldato.app.model.PossibleActions;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Needs the SessionManager, DataManager and BookingSession singletons to exist when it is created;
 * onCreate finishes the host activity when any of them is missing, and onCreateView returns no
 * view in that case.
 */
public class EditBookingFragment extends Fragment {

    /**
     * Request codes passed to setTargetFragment or startActivityForResult; onActivityResult
     * switches on them, so each must stay distinct from the others.
     */
    private static final int SHOW_TIME_FROM_PICKER = 5;
    private static final int SHOW_TIME_TO_PICKER = 6;
    private static final int SHOW_DURATION_PICKER = 2;
    private static final int SHOW_ATTENDEE_PICKER = 3;
    private static final int ADD_EXTRA_REQUEST = 4;
    private static final int CANCEL_BOOKING = 1;
    private static final int EDIT_ATTENDEE_COUNT = 7;
    private static final int EDIT_ATTENDEE = 8;
    private static final int EXTRA_EXISTS = 9;
    private static final int DELETE_ERROR = 10;
    private static final int UPDATE_ERROR = 11;
    /**
     * Keys into changedFields for fields that are not EditTexts; the EditText flags are keyed by
     * view id instead (see watchField), so COST_CODE_CHANGED only selects the upper-casing step.
     */
    private static final int COST_CODE_CHANGED = 100;
    private static final int START_CHANGED = 101;
    private static final int END_CHANGED = 102;
    private static final int DURATION_CHANGED = 103;
    private static final int LAYOUT_CHANGED = 104;
    private static final int EXTRA_CHANGED = 105;
    private static final int ATTENDEE_CHANGED = 106;
    private static final int ONLINE_MEETING_CHANGED = 107;
    /**
     * Both formats are fixed to the UK locale, so day and month names do not follow the device
     * language; they are used from UI callbacks only.
     */
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
    private DateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy", Locale.UK);
    /**
     * Starts from the session in onCreate, is recomputed from hasHostAttendee on every
     * refreshAttendees, and is written back by pushFieldsToBooking.
     */
    private boolean ownerIsAttendee;

    private View mainLayout;
    private Location location;
    /**
     * Working copies of the booking's start and end; the original values live in the tags of
     * startTimeValue and endTimeView for change detection.
     */
    private Date startDate;
    private Date endDate;
    private ScrollView scrollView;
    private String title;
    private String repeatText;
    private ImageView alertIcon;
    private TextView alertText;
    private View alertsView, alertLayout, alertLayout1, alertLayout2;
    private ImageView alertDismissButton;
    private EditText titleField;
    private EditText notesField;
    /**
     * Minutes from start to end; updateEndTime derives endDate from startDate plus this value, so
     * it must be set before that call.
     */
    private int durationMinutes;
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    /**
     * Reused by updateEndTime to avoid allocating a Calendar on every recalculation.
     */
    private Calendar scratchCalendar = Calendar.getInstance();
    /**
     * True when the session allows ending early; it switches the delete confirmation to the "End
     * Booking" wording.
     */
    private boolean hasStarted;
    private ImageView removeMeetingLinkButton;

    /**
     * Snapshots taken at the start of populateFields; markExtrasChanged and markAttendeesChanged
     * compare the session's current state against them.
     */
    List<ExtraRequest> originalExtras;
    List<Long> originalAttendeeIds;

    private boolean editable;
    private long bookingId;
    private long locationId;
    /**
     * Stays -1 until populateFields finds the booking's layout among the added radio buttons, so
     * with no match every selection counts as a change.
     */
    long originalLayoutId = -1;
    /**
     * Mirrored into the session by setAttendeeCount and again by pushFieldsToBooking.
     */
    private int attendeeCount = 1;
    private boolean isOwner;
    private MenuItem saveMenuItem;
    private RadioGroup layoutRadioGroup;

    private EditText costCodeField;
    private TextView ownerView, repeatView, durationView, repeatEndDateView;
    private TextView endTimeView, dateHeaderView, locationNameView, locationQualifierView;

    // LAYOUTS
    private View layoutsLayout, startTimeLayout, endTimeLayout, durationLayout, repeatLayout, repeatEndDateLayout;
    private View attendeesLayout, cateringLayout, equipmentLayout, serviceLayout, ownerLayout;
    private View notesLayout, locationLayout, costCodeLayout;
    private TextView startTimeValue;
    private LinearLayout attendeeList, equipmentList, cateringList, serviceList;

    private TextView addAttendeeCountButton, addAttendeeButton, addCateringButton, addEquipmentButton, addServiceButton;
    private TextView attendeeCountView;
    private TextView stickyPrimaryButton, stickySecondaryButton;
    /**
     * The layout id from the checked radio button's tag; 0 when nothing has been selected.
     */
    private long selectedLayoutId;
    private LinearLayout stickyLayout;
    private boolean updating;
    /**
     * Guards against a second updateBooking request while one is still in flight; cleared in both
     * server callbacks.
     */
    private boolean saving;
    /**
     * Read by onPrepareOptionsMenu to enable or disable the save item.
     */
    private boolean saveEnabled;
    private LoadingDialogFragment loadingDialog;
    /**
     * Created in onCreate; a true value means that field differs from what was loaded, and save is
     * enabled while any value is true.
     */
    private Map<Integer, Boolean> changedFields;
    /**
     * 0 means no online meeting; handed to the session only when saving.
     */
    private long conferenceProviderId = 0;
    private LinearLayout onlineMeetingLayout;
    private LinearLayout existingOnlineMeetingLayout;
    private TextView onlineMeetingTitle, onlineMeetingSubheading;
    private TextView joinMeetingButton, shareMeetingButton;

    public EditBookingFragment() {
    }

    /**
     * Stops at the first attendee whose email is non-blank after trimming; an empty attendee list,
     * or one where every email is blank, gives the confirmation-email wording.
     */
    private String onlineMeetingNote(BookingSession bookingSession) {
        boolean attendeesWithEmails = false;
        LongSparseArray<Attendee> attendees = bookingSession.getAttendees();
        for(int i = 0;i<attendees.size() && !attendeesWithEmails;i++) {
            Attendee attendee = attendees.get(attendees.keyAt(i));
            if (attendee.getEmail() != null && !attendee.getEmail().trim().isEmpty())
                attendeesWithEmails = true;
        }
        return attendeesWithEmails? "An online meeting link will be included in the meeting invitation":"An online meeting link will be included in the confirmation email";
    }

    /**
     * Collects the keys in index order, which for LongSparseArray is ascending key order; an empty
     * array gives an empty list.
     */
    private List<Long> extractIds(LongSparseArray<?> objects) {
        List<Long> ids = new ArrayList<>();
        for(int i = 0;i<objects.size();i++)
            ids.add(objects.keyAt(i));
        return ids;
    }

    /**
     * Checks run in order: an extra spanning exactly the edited start and end is "Whole booking";
     * one starting at the session booking's end, or with equal start and end, shows a single time;
     * anything else shows a range. For example, with a 09:00–10:00 booking, an extra from 09:30 to
     * 10:00 gives "09:30 - 10:00".
     */
    private String extraDateLabel(Booking booking, ExtraRequest extra) {
        if (startDate.equals(extra.getStartDate()) && endDate.equals(extra.getEndDate()))
            return "Whole booking";
        if (booking.getTimeTo().equals(extra.getStartDate()))
            return timeFormat.format(extra.getStartDate());
        if (extra.getStartDate().equals(extra.getEndDate()))
            return timeFormat.format(extra.getStartDate());
        return timeFormat.format(extra.getStartDate()) + " - " + timeFormat.format(extra.getEndDate());
    }

    /**
     * Assumes showLoadingDialog has set loadingDialog. Dismissing with state loss allowed keeps a
     * server callback that arrives after the state is saved from throwing.
     */
    private void dismissLoadingDialog() {
        loadingDialog.dismissAllowingStateLoss();
        loadingDialog = null;
    }

    /**
     * The tag holds the layout id as a Long, set in populateFields. The flag is true only when it
     * differs from originalLayoutId, so returning to the loaded layout clears it.
     */
    private void onLayoutSelected(RadioGroup group, int checkedId) {
        long layoutId = (Long) group.findViewById(checkedId).getTag();
        changedFields.put(LAYOUT_CHANGED, originalLayoutId != layoutId);
        updateMenuState();
        selectedLayoutId = layoutId;
    }

    /**
     * Opens the provider's join URL with ACTION_VIEW, leaving the choice of app to the system.
     */
    private void onJoinMeeting(ConferenceProvider conferenceProvider, View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(conferenceProvider.getJoinMeetingUrl()));
        startActivity(i);
    }

    /**
     * Builds a text/plain ACTION_SEND chooser and adds a labelled intent for
     * ShareToClipboardActivity through EXTRA_INITIAL_INTENTS, so "Copy to clipboard" is listed
     * next to the share targets.
     */
    private void onShareMeeting(ConferenceProvider conferenceProvider, View v) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, conferenceProvider.getJoinMeetingUrl());
        shareIntent.setType("text/plain");
        Intent copyToClipboard = new Intent(getActivity(), ShareToClipboardActivity.class);
        copyToClipboard.putExtra(Intent.EXTRA_TEXT, conferenceProvider.getJoinMeetingUrl());
        Intent chooser = null;
        LabeledIntent labeledIntent = new LabeledIntent(copyToClipboard, getActivity().getPackageName(), "Copy to clipboard", 0);
        chooser= Intent.createChooser(shareIntent, "Share menu");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{labeledIntent});
        startActivity(chooser);
    }

    /**
     * Returns the section to its "add" state with id 0. The provider passed in only supplies the
     * name for the "Via" line.
     */
    private void onRemoveMeetingLink(ConferenceProvider conferenceProvider, View v) {
        conferenceProviderId = 0;
        removeMeetingLinkButton.setVisibility(View.GONE);
        onlineMeetingTitle.setText(R.string.add_online_meeting);
        onlineMeetingTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.matrix_text_grey));
        // Bottom padding goes back to 0, undoing the padding the selected state adds.
        onlineMeetingTitle.setPadding(onlineMeetingTitle.getPaddingLeft(),onlineMeetingTitle.getPaddingTop(),onlineMeetingTitle.getPaddingRight(),0);
        onlineMeetingSubheading.setVisibility(View.VISIBLE);
        onlineMeetingSubheading.setText("Via " + conferenceProvider.getName());
        // Compares the original id held in the title's tag (set in populateFields only when the
        // booking already had a provider) with the new id 0.
        changedFields.put(ONLINE_MEETING_CHANGED, !Objects.equals(onlineMeetingTitle.getTag(), conferenceProviderId));
        existingOnlineMeetingLayout.setVisibility(View.GONE);
        updateMenuState();
    }

    /**
     * If the booking loaded with a named provider, that provider is restored along with its join
     * and share options; otherwise the default provider is selected and the subheading explains
     * where the link will be sent.
     */
    private void onOnlineMeetingTitleClick(ConferenceProvider conferenceProvider, int paddingLeftPx, ConferenceProvider defaultConferenceProvider, BookingSession bookingSession, View v) {
        if (conferenceProvider != null && conferenceProvider.getName()!=null) {
            conferenceProviderId = conferenceProvider.getId();
            removeMeetingLinkButton.setVisibility(View.VISIBLE);
            onlineMeetingTitle.setText(conferenceProvider.getName());
            onlineMeetingTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.matrix_emerald));
            onlineMeetingSubheading.setVisibility(View.GONE);
            // The 15 dp value named paddingLeftPx is applied as the title's bottom padding here.
            onlineMeetingTitle.setPadding(onlineMeetingTitle.getPaddingLeft(),onlineMeetingTitle.getPaddingTop(),onlineMeetingTitle.getPaddingRight(),paddingLeftPx);
            removeMeetingLinkButton.setVisibility(View.VISIBLE);
            existingOnlineMeetingLayout.setVisibility(View.VISIBLE);
        } else {
            conferenceProviderId = defaultConferenceProvider.getId();
            removeMeetingLinkButton.setVisibility(View.VISIBLE);
            onlineMeetingTitle.setText(defaultConferenceProvider.getName());
            onlineMeetingTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.matrix_emerald));
            onlineMeetingSubheading.setText(onlineMeetingNote(bookingSession));
        }
        // Same comparison as in onRemoveMeetingLink, now against the id just chosen.
        changedFields.put(ONLINE_MEETING_CHANGED, !Objects.equals(onlineMeetingTitle.getTag(), conferenceProviderId));
        updateMenuState();
    }

    /**
     * The session is asked again at click time, because the button's label was chosen earlier in
     * updateStickyButtons.
     */
    private void onCheckInClick(BookingSession bookingSession, Booking booking, View v) {
        if (bookingSession.isCheckInAllowed())
            checkIn(booking);
    }

    /**
     * Opens the confirmation only while cancelling or ending early is allowed; the deletion itself
     * happens in onActivityResult under CANCEL_BOOKING.
     */
    private void onCancelClick(PossibleActions actions, View v) {
        if (actions.isCancel() || actions.isEndEarly()) {
            confirmDelete();
        }
    }

    /**
     * Does nothing when the fragment has no FragmentManager, for example once it is detached.
     * Committing with state loss allowed lets server callbacks show dialogs after the state is
     * saved. Any other exception is logged and the dialog is not shown.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        if (getFragmentManager() != null) {
            try {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(dialog, tag);
                fragmentTransaction.commitAllowingStateLoss();
            }
            catch(Exception e) {
                Timber.w(e,"Error opening a dialog/fragment.");
            }
        }
    }

    /**
     * Only calls keyed COST_CODE_CHANGED reach this step, and it rewrites costCodeField. setText
     * re-triggers the watcher, but the second pass finds the text already in upper case and stops.
     */
    private void forceUppercase(Editable s, int changeId) {
        if (changeId == COST_CODE_CHANGED) {
            String upper = s.toString();
            if (!upper.equals(upper.toUpperCase())) {
                upper = upper.toUpperCase();
                costCodeField.setText(upper);
                costCodeField.setSelection(costCodeField.getText().length());
            }
        }
    }

    /**
     * Chooses one of three bar states: check-in and cancel together (two buttons, 130 dp), a
     * single cancel or end-now button (70 dp), or no bar. Both click listeners are attached in
     * every state and check their own conditions when clicked.
     */
    private void updateStickyButtons(Booking booking) {
        BookingSession instance = BookingSession.getInstance();
        PossibleActions possibleActions = instance.getPossibleActions();
        boolean currentCheckin = instance.isCheckInAllowed();
        if (currentCheckin && (possibleActions.isCancel()||possibleActions.isEndEarly())) {
            stickyPrimaryButton.setText(R.string.check_in);
            stickySecondaryButton.setVisibility(View.VISIBLE);
            stickySecondaryButton.setText(R.string.cancel_booking);
            adjustStickyPadding(2);
        } else if (possibleActions.isCancel() || possibleActions.isEndEarly()) {
            stickySecondaryButton.setVisibility(View.VISIBLE);
            // When ending early is allowed, it takes priority over cancel for both the label and
            // the background.
            stickySecondaryButton.setText(possibleActions.isEndEarly() ? R.string.end_now : R.string.cancel_booking);
            stickySecondaryButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            if (possibleActions.isEndEarly())
                stickySecondaryButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rebranded_btn_midnight_blue));
            else
                stickySecondaryButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rebranded_btn_red));
            // 10 dp on every side; the cast assumes the button sits in a LinearLayout.
            int padding = AppUtils.dpToPx(10);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) stickySecondaryButton.getLayoutParams();
            layoutParams.setMargins(padding,padding,padding,padding);
            stickySecondaryButton.setLayoutParams(layoutParams);
            stickyPrimaryButton.setVisibility(View.GONE);
            adjustStickyPadding(1);
        } else {
            stickyLayout.setVisibility(View.GONE);
            adjustStickyPadding(0);
        }
        stickyPrimaryButton.setOnClickListener(v->this.onCheckInClick(instance,booking,v));
        stickySecondaryButton.setOnClickListener(v->this.onCancelClick(possibleActions,v));
    }

    /**
     * Updates the session, the local field and the "(n)" header together so they cannot drift
     * apart.
     */
    private void setAttendeeCount(int count) {
        BookingSession.getInstance().setAttendeeCount(count);
        attendeeCount = count;
        attendeeCountView.setText("(" + attendeeCount + ")");
    }

    private void showCostCodeLayout() {
        costCodeLayout.setVisibility(View.VISIBLE);
    }

    private void showLoadingDialog() {
        loadingDialog = new LoadingDialogFragment();
        showDialog(loadingDialog,"LoadingDialog");
    }

    /**
     * Any true flag enables save. invalidateOptionsMenu leads to onPrepareOptionsMenu, which
     * applies saveEnabled, so this needs an attached activity.
     */
    private void updateMenuState() {
        for(Map.Entry<Integer,Boolean> value : changedFields.entrySet()) {
            if (value.getValue()) {
                saveEnabled = true;
                getActivity().invalidateOptionsMenu();
                return;
            }
        }
        saveEnabled = false;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Rebuilds the list from the session on each call. Non-visitor rows are added first in session
     * order, then a bold "Visitors" heading and the visitor rows. An empty session leaves the list
     * empty with no heading.
     */
    private void refreshAttendees() {
        BookingSession booking = BookingSession.getInstance();
        if (booking.hasHostAttendee()) {
            ownerIsAttendee = true;
        } else
            ownerIsAttendee = false;
        LongSparseArray<Attendee> attendees = booking.getAttendees();
        attendeeList.removeAllViews();
        if (attendees.size() > 0) {
            List<View> visitors = new ArrayList<>();
            for (int ix = 0; ix < attendees.size(); ix++) {
                final Attendee attendee = attendees.valueAt(ix);
                View view = getActivity().getLayoutInflater().inflate(R.layout.row_booking_attendee, attendeeList, false);
                TextView attendeeName = (TextView) view.findViewById(R.id.booking_attendee_name);
                TextView attendeeCompany = (TextView) view.findViewById(R.id.booking_attendee_company);
                TextView attendeeEmail = (TextView) view.findViewById(R.id.booking_attendee_email);
                View line = view.findViewById(R.id.line);
                attendeeName.setText(attendee.getName());
                if (attendee.isVisitor() && !AppUtils.isEmptyOrNull(attendee.getCompany())) {
                    attendeeCompany.setText(attendee.getCompany());
                    attendeeCompany.setVisibility(View.VISIBLE);
                }
                if (!AppUtils.isEmptyOrNull(attendee.getEmail())) {
                    attendeeEmail.setText(attendee.getEmail());
                    attendeeEmail.setVisibility(View.VISIBLE);
                }
                // postSticky keeps the event for subscribers that register later, such as a
                // starting activity. The result returns under EDIT_ATTENDEE.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AttendeeFetchedEvent event = new AttendeeFetchedEvent(attendee);
                        EventBus.getDefault().postSticky(event);
                        Intent intent = new Intent(getActivity(), AttendeeDetailActivity.class);
                        startActivityForResult(intent, EDIT_ATTENDEE);  // EDIT ATTENDEE
                    }
                });
                // The listener is always attached; clickability alone decides whether it can fire.
                if (editable)
                    view.setClickable(true);
                else
                    view.setClickable(false);
                // A non-visitor row loses its divider only for a viewer who is not the owner and
                // only when it is the last entry of the whole session list, not the last
                // non-visitor.
                if (!attendee.isVisitor()) {
                    if (!isOwner && ix == attendees.size() - 1)
                        line.setVisibility(View.GONE);
                    attendeeList.addView(view);
                } else {
                    visitors.add(view);
                }
            }
            if (visitors.size() > 0) {
                TextView visitorHeading = new TextView(getActivity());
                visitorHeading.setText("Visitors");
                visitorHeading.setPadding(
                    AppUtils.dpToPx(15), AppUtils.dpToPx(10),
                    AppUtils.dpToPx(15), 0
                );
                visitorHeading.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                visitorHeading.setTypeface(null, Typeface.BOLD);
                attendeeList.addView(visitorHeading);
                for(int ix = 0 ; ix < visitors.size() ; ix++) {
                    View v = visitors.get(ix);
                    // The last visitor row always loses its divider, whoever views it.
                    if (ix == visitors.size()-1) {
                        View line = v.findViewById(R.id.line);
                        line.setVisibility(View.GONE);
                    }
                    attendeeList.addView(v);
                }
            }
        }
    }

    /**
     * Only extras ending exactly at the old end move to the new end. For example, when a
     * 09:00–10:00 booking ends at 10:30 instead, an extra from 09:30 to 10:00 becomes 09:30–10:30,
     * while one from 09:00 to 09:30 stays.
     */
    private void shiftExtrasEnd(Date oldEnd) {
        BookingSession booking = BookingSession.getInstance();
        List<ExtraRequest> extras = booking.getExtraRequests();
        for(ExtraRequest extra : extras) {
            if (extra.getEndDate().equals(oldEnd))
                extra.setEndDate(endDate);
        }
        refreshExtras();
    }

    /**
     * Moves every extra's start and end by the same number of minutes, so startDate must already
     * hold the new start. For example, a start moving from 09:00 to 09:15 gives an offset of 15,
     * and an extra from 09:30 to 10:00 becomes 09:45–10:15.
     */
    private void shiftExtrasStart(Date oldStart) {
        int offset = minutesBetween(oldStart,startDate);
        BookingSession booking = BookingSession.getInstance();
        List<ExtraRequest> extras = booking.getExtraRequests();
        for(ExtraRequest extra : extras) {
            Calendar adjustedStart = Calendar.getInstance();
            adjustedStart.setTime(extra.getStartDate());
            adjustedStart.add(Calendar.MINUTE,offset);
            extra.setStartDate(adjustedStart.getTime());
            Calendar adjustedEnd = Calendar.getInstance();
            adjustedEnd.setTime(extra.getEndDate());
            adjustedEnd.add(Calendar.MINUTE, offset);
            extra.setEndDate(adjustedEnd.getTime());
        }
        refreshExtras();
    }

    /**
     * Clears and refills the catering, equipment and service lists from the session. Extras whose
     * type is empty or not one of those three get no row. The cost-code section is shown when any
     * extra requires a cost code, and is never hidden here.
     */
    private void refreshExtras() {
        BookingSession booking = BookingSession.getInstance();
        List<ExtraRequest> extras = booking.getExtraRequests();
        cateringList.removeAllViews();
        equipmentList.removeAllViews();
        serviceList.removeAllViews();
        boolean foundCostCode = false;
        if (extras.size() > 0) {
            for(int ix = 0 ; ix < extras.size() ; ix++) {
                final ExtraRequest extra = extras.get(ix);
                if (extra.isCostCodeRequired())
                    foundCostCode = true;
                View view = getActivity().getLayoutInflater().inflate(R.layout.row_booking_extras, cateringList, false);
                TextView extraName = (TextView) view.findViewById(R.id.booking_extra_name);
                TextView extraTime = (TextView) view.findViewById(R.id.booking_extra_time);
                View extraNotes = view.findViewById(R.id.extra_notes);
                View line = view.findViewById(R.id.line);
                String extraText = extra.getText();
                // A quantity of 1 or less shows the name alone, for example "Sandwiches x 4" only
                // for a quantity above 1.
                if (extra.getQuantity() > 1)
                    extraText += " x " + extra.getQuantity();
                extraName.setText(extraText);
                extraTime.setText(extraDateLabel(booking.getBooking(),extra));
                if (extra.getNote() != null && !extra.getNote().isEmpty())
                    extraNotes.setVisibility(View.VISIBLE);
                else
                    extraNotes.setVisibility(View.INVISIBLE);
                // Reopens ExtraActivity for this extra, identified by id, extraId and timestamp,
                // with editExistingExtra set; the result returns under ADD_EXTRA_REQUEST.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putLong("id",extra.getId());
                        args.putLong("extraId",extra.getExtraId());
                        args.putString("name",extra.getText());
                        args.putString("quantityType",extra.getQuantityType());
                        args.putString("timeType",extra.getTimeType());
                        args.putLong("timestamp",extra.getTimestamp());
                        args.putBoolean("fromSavedBooking",false);
                        args.putBoolean("editExistingExtra",true);
                        Intent intent = new Intent(getActivity(), ExtraActivity.class);
                        intent.putExtras(args);
                        startActivityForResult(intent, ADD_EXTRA_REQUEST);
                    }
                });
                if (editable)
                    view.setClickable(true);
                else
                    view.setClickable(false);
                // The type is matched ignoring case, so "catering" and "CATERING" land in the same
                // list.
                if (!AppUtils.isEmptyOrNull(extra.getType())) {
                    if (extra.getType().equalsIgnoreCase("CATERING")) {
                        if (!isOwner && isLastOfType(extras,ix,extra.getType()))
                            line.setVisibility(View.GONE);
                        cateringList.addView(view);
                    }
                    else if (extra.getType().equalsIgnoreCase("EQUIPMENT")) {
                        if (!isOwner && isLastOfType(extras,ix,extra.getType()))
                            line.setVisibility(View.GONE);
                        equipmentList.addView(view);
                    }
                    else if (extra.getType().equalsIgnoreCase("SERVICE")) {
                        if (!isOwner && isLastOfType(extras,ix,extra.getType()))
                            line.setVisibility(View.GONE);
                        serviceList.addView(view);
                    }
                }
            }
        }
        if (foundCostCode)
            showCostCodeLayout();
    }

    /**
     * State 0 hides the bar but still reserves 70 dp, state 1 reserves 70 dp and state 2 reserves
     * 130 dp; any other value reserves nothing.
     */
    private void adjustStickyPadding(int state) {
        // Adjust the visible state and set the padding on the scroll view bottom
        int stickyHeight = 0;
        switch (state) {
            case 0      : stickyLayout.setVisibility(View.GONE);
                stickyHeight = AppUtils.dpToPx(70);
                break;
            case 1      : stickyHeight = AppUtils.dpToPx(70);
                break;
            case 2      : stickyHeight = AppUtils.dpToPx(130);
                break;
            default     : stickyHeight = 0;
        }
        // The scroll view's bottom margin matches the bar height so the bar does not cover the
        // last content. Both casts need the two views to sit in a FrameLayout.
        FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        scrollParams.setMargins(
                scrollParams.leftMargin, scrollParams.topMargin,scrollParams.rightMargin, stickyHeight
        );
        scrollView.setLayoutParams(scrollParams);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyLayout.getLayoutParams();
        params.height = stickyHeight;
        stickyLayout.setLayoutParams(params);
    }

    /**
     * Flags are keyed by the field's view id, with the original text kept in its tag. A null
     * original never equals any typed text, so after a first edit a field loaded as null stays
     * flagged even when emptied again.
     */
    private void watchField(EditText field, String originalValue, int changeId) {
        changedFields.put(field.getId(), false);
        field.setTag(originalValue);
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The flag is stored before upper-casing. The setText inside forceUppercase runs this
            // method again for the upper-case text, and that nested pass overwrites the flag
            // before this outer call reaches updateMenuState.
            public void afterTextChanged(Editable s) {
                changedFields.put(field.getId(), !Objects.equals(field.getTag(),s.toString()));
                forceUppercase(s,changeId);
                updateMenuState();
            }
        });
    }

    /**
     * The end is always start plus duration. For example, a 09:00 start with 90 minutes gives
     * 10:30, and the duration label is refreshed to match.
     */
    private void updateEndTime() {
        scratchCalendar.setTime(startDate);
        scratchCalendar.add(Calendar.MINUTE, durationMinutes);
        endDate = scratchCalendar.getTime();
        endTimeView.setText(timeFormat.format(endDate));
        durationView.setText(durationText());
    }

    /**
     * Writes the local edits into the session before asking the server to check the booking.
     * SUCCESS or an empty status hides the alerts, WARNING shows the message with the info icon
     * and ERROR with the important icon. Any other status leaves the alerts unchanged. A null
     * result or a server error hides them.
     */
    private void runBookingCheck() {
        pushFieldsToBooking();
        DataManager.getInstance().checkBooking(bookingId, new ServerCallback() {
            public void onSuccess(Object result) {
                if (result!=null) {
                    BookingCheck bookingCheck = (BookingCheck) result;
                    Timber.d("Booking check status -> %s",bookingCheck.getStatus());
                    if (bookingCheck.getStatus().equals("SUCCESS")) {
                        //EVERYTHING IS OKAY
                        alertsView.setVisibility(View.GONE);
                    } else if (bookingCheck.getStatus().equals("WARNING")) {
                        // SHOW WARNING
                        alertLayout.setVisibility(View.VISIBLE);
                        alertText.setText(bookingCheck.getMessage());
                        alertIcon.setImageResource(R.drawable.matrix_alert_info);
                        alertsView.setVisibility(View.VISIBLE);

                    } else if (bookingCheck.getStatus().equals("ERROR")) {
                        // SHOW REJECT AS AN ERROR
                        alertText.setText(bookingCheck.getMessage());
                        alertLayout.setVisibility(View.VISIBLE);
                        alertIcon.setImageResource(R.drawable.matrix_alert_important);
                        alertsView.setVisibility(View.VISIBLE);
                    } else if (bookingCheck.getStatus().isEmpty()) {
                        alertsView.setVisibility(View.GONE);
                    }
                } else
                    alertsView.setVisibility(View.GONE);
            }
            public void onError(MatrixServerError error) {
                alertsView.setVisibility(View.GONE);
                Timber.e("Error doing the booking check. Error -> %s" , error.getMessage());
            }
        });
    }

    /**
     * Both id lists are sorted before comparing, so order does not matter; for example, an
     * original list of [3, 1] and a current list of [1, 3] count as unchanged.
     */
    private void markAttendeesChanged(BookingSession bookingSession) {
        List<Long> ids = extractIds(bookingSession.getAttendees());
        Collections.sort(originalAttendeeIds, Comparator.comparingLong(a->a));
        Collections.sort(ids, Comparator.comparingLong(a->a));
        changedFields.put(ATTENDEE_CHANGED,!originalAttendeeIds.equals(ids));
        updateMenuState();
    }

    /**
     * Both lists are sorted by text, ignoring case, and compared element by element with
     * List.equals. Any current extra reporting itself as changed forces the flag to true even when
     * the lists match.
     */
    private void markExtrasChanged(BookingSession bookingSession) {
        List<ExtraRequest> currentExtras = bookingSession.getBooking().getExtras();
        Collections.sort(originalExtras,(first, second) -> first.getText().compareToIgnoreCase(second.getText()));
        Collections.sort(currentExtras,(first, second) -> first.getText().compareToIgnoreCase(second.getText()));
        boolean result = !originalExtras.equals(currentExtras);
        for(ExtraRequest extra : currentExtras) {
            if (extra.getChanged())
                result = true;
        }
        changedFields.put(EXTRA_CHANGED,result);
        updateMenuState();
    }

    /**
     * On success the host activity closes if the fragment is still attached. On failure the
     * server's message is shown in a dialog with no target fragment.
     */
    private void checkIn(Booking booking) {
        DataManager.getInstance().checkIn(booking.getId(), new ServerCallback() {
            public void onSuccess(Object result) {
                if (getActivity() != null)
                    getActivity().finish();
            }
            public void onError(MatrixServerError error) {
                Bundle args = new Bundle();
                args.putString("Message", error.getMessage());
                DialogFragment newFragment = new ConfirmDialogFragment();
                newFragment.setArguments(args);
                showDialog(newFragment, "CHECK-IN_FAILED");
            }
        });
    }

    /**
     * Title and notes are trimmed. The cost code is stored in upper case, or as null when the
     * field is empty. The booking group is always cleared to null before the session is checked or
     * saved.
     */
    private void pushFieldsToBooking() {
        BookingSession sessionBooking = BookingSession.getInstance();
        sessionBooking.setTimeFrom(startDate);
        sessionBooking.setTimeTo(endDate);
        sessionBooking.setLabel(titleField.getText().toString().trim());
        sessionBooking.setLocationId(location.getId());
        sessionBooking.setAttendeeCount(attendeeCount);
        sessionBooking.setOwnerIsAttendee(ownerIsAttendee);
        sessionBooking.setNotes(notesField.getText().toString().trim());
        if (selectedLayoutId != 0) {
            sessionBooking.setLayoutId(selectedLayoutId);
        } else
            sessionBooking.setLayoutId(0);

        if (costCodeField != null && !costCodeField.getText().toString().isEmpty())
            sessionBooking.setCostCode(costCodeField.getText().toString().toUpperCase());
        else
            sessionBooking.setCostCode(null);

        sessionBooking.setBookingGroup(null);
    }

    /**
     * Needs the views bound by onCreateView and a non-null location. The originals are copied
     * first so that later comparisons start from the loaded state.
     */
    public void populateFields() {
        User user = SessionManager.getInstance().getUser();
        BookingSession booking = BookingSession.getInstance();
        Booking iBooking = booking.getBooking();
        originalExtras = new ArrayList<>(iBooking.getExtras());
        originalAttendeeIds = extractIds(booking.getAttendees());
        mainLayout.setVisibility(View.VISIBLE);
        // The cost-code field is watched only when the booking already has a cost code, so edits
        // are flagged only in that case; refreshExtras can still reveal the section later without
        // a watcher.
        if (!TextUtils.isEmpty(booking.getCostCode())) {
            costCodeLayout.setVisibility(View.VISIBLE);
            String defaultCostCode = booking.getCostCode().toUpperCase();
            costCodeField.setText(defaultCostCode);
            watchField(costCodeField,defaultCostCode,COST_CODE_CHANGED);
        } else {
            costCodeLayout.setVisibility(View.GONE);
            costCodeField.setText(null);
        }
        // Only layouts whose code is not UNKNOWN get a radio button, and each is inserted at index
        // 0, so they appear in reverse list order; for example, layouts A, B and C show as C, B,
        // A.
        if (location != null && location.getLayouts().size() > 0) {
            layoutsLayout.setVisibility(View.VISIBLE);
            for(int i = 0 ; i < location.getLayouts().size() ; i++) {
                LocationLayout locationLayout = location.getLayouts().get(i);
                RadioButton radioButton = new RadioButton(getActivity());
                radioButton.setText(locationLayout.getText());
                // The radio button id is derived from the layout id by secondHalfToInt. The layout
                // id itself is kept in the tag, which onLayoutSelected stores in selectedLayoutId.
                radioButton.setId(AppUtils.secondHalfToInt(locationLayout.getId()));
                radioButton.setTag(locationLayout.getId());
                radioButton.setChecked(locationLayout.getId() == booking.getLayoutId());
                radioButton.setButtonDrawable(null);
                radioButton.setTextColor(getResources().getColorStateList(R.color.layout_names));
                LayoutCode code = locationLayout.getCode();
                if (code != LayoutCode.UNKNOWN) {
                    radioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), ResourceMapper.getLayoutSelectorIcon(code)), null, null);
                    radioButton.setCompoundDrawablePadding(10);
                    radioButton.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(10, 10, 10, 10);

                    // The matching layout becomes both the selection and the original, so checking
                    // it again later clears the layout flag.
                    if (booking.getLayoutId() == locationLayout.getId()) {
                        radioButton.setChecked(true);
                        selectedLayoutId = locationLayout.getId();
                        originalLayoutId = selectedLayoutId;
                    } else
                        radioButton.setChecked(false);
                    layoutRadioGroup.addView(radioButton, 0, layoutParams);
                }
            }
            // The listener is attached after the buttons are added, so the initial checked state
            // does not trigger onLayoutSelected or a change flag.
            layoutRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onLayoutSelected(group,checkedId));
        } else {
            layoutsLayout.setVisibility(View.GONE);
        }
        // The hint only tells the user; onOptionsItemSelected enforces the required title.
        if (location.isLabelRequired()) {
            titleField.setHint("Title (required)");
        } else {
            titleField.setHint("Title (optional)");
        }
        titleField.setText(title);
        titleField.setSelection(titleField.length());
        // -1 matches no change id, so the title is never upper-cased; the notes field below is
        // watched the same way.
        watchField(titleField,title,-1);
        String notes = iBooking.getNotes();
        notesField.setText(notes);
        watchField(notesField, notes, -1);
        if (iBooking.getOwner() != null) {
            ownerView.setText(iBooking.getOwner().getName());
        }
        // Ownership compares the booking owner's id with the signed-in user's id; with no owner,
        // isOwner stays false.
        if (iBooking.getOwner() != null && iBooking.getOwner().getId() == user.getId())
            isOwner = true;
        // The owner row shows for an owner who may change the owner, or for a non-owner who may
        // not, and stays hidden in the other two cases.
        if (isOwner && booking.getPossibleActions().canChangeOwner()) {
            ownerLayout.setVisibility(View.VISIBLE);
            ownerLayout.setClickable(false);
        } else if (!isOwner && !booking.getPossibleActions().canChangeOwner()) {
            ownerLayout.setVisibility(View.VISIBLE);
            ownerView.setClickable(false);
        } else
            ownerLayout.setVisibility(View.GONE);

        // Three states: a booking with a provider shows it with join and share options, a booking
        // without one shows an "add" prompt naming the default provider, and with neither the
        // whole section is hidden.
        ConferenceProvider conferenceProvider = iBooking.getConferenceProvider();
        ConferenceProvider defaultConferenceProvider = DataManager.getInstance().getConferenceProvider();
        onlineMeetingLayout.setVisibility(View.VISIBLE);
        int paddingLeftPx = AppUtils.dpToPx(15);
        if (conferenceProvider != null) {
            conferenceProviderId = conferenceProvider.getId();
            onlineMeetingTitle.setText(conferenceProvider.getName());
            onlineMeetingTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.matrix_emerald));
            onlineMeetingSubheading.setVisibility(View.GONE);
            onlineMeetingTitle.setPadding(onlineMeetingTitle.getPaddingLeft(),onlineMeetingTitle.getPaddingTop(),onlineMeetingTitle.getPaddingRight(),paddingLeftPx);
            removeMeetingLinkButton.setVisibility(View.VISIBLE);
            // The tag holds the original provider id and is set only in this branch; the change
            // checks in the online meeting handlers compare against it.
            onlineMeetingTitle.setTag(conferenceProviderId);
            existingOnlineMeetingLayout.setVisibility(View.VISIBLE);
            joinMeetingButton.setOnClickListener(v->onJoinMeeting(conferenceProvider,v));
            shareMeetingButton.setOnClickListener(v->onShareMeeting(conferenceProvider,v));
        } else if (defaultConferenceProvider != null) {
            conferenceProviderId = 0;
            removeMeetingLinkButton.setVisibility(View.GONE);
            onlineMeetingTitle.setText(R.string.add_online_meeting);
            onlineMeetingTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.matrix_text_grey));
            onlineMeetingSubheading.setText("Via " + defaultConferenceProvider.getName());
        } else
            onlineMeetingLayout.setVisibility(View.GONE);
        // The default provider is passed when one exists, otherwise the booking's own; its name
        // fills the "Via" line after removal.
        removeMeetingLinkButton.setOnClickListener(v->onRemoveMeetingLink(defaultConferenceProvider != null ? defaultConferenceProvider : conferenceProvider,v));
        onlineMeetingTitle.setOnClickListener(v->onOnlineMeetingTitleClick(conferenceProvider,paddingLeftPx,defaultConferenceProvider,booking,v));

        locationNameView.setText(location.getName());
        locationQualifierView.setText(location.getLongQualifier());
        dateHeaderView.setText(dateFormat.format(startDate));
        startTimeValue.setText(timeFormat.format(startDate));
        // The tags keep the loaded start, end and duration text; the picker results in
        // onActivityResult compare against them to set their flags.
        startTimeValue.setTag(startDate);
        endTimeView.setText(timeFormat.format(endDate));
        endTimeView.setTag(endDate);
        durationView.setText(durationText());
        durationView.setTag(durationText());
        repeatView.setText(repeatText);
        // The repeat row shows only for a booking in a group with repeat text, set in onCreate.
        if (repeatText!=null) repeatLayout.setVisibility(View.VISIBLE);
        else repeatLayout.setVisibility(View.GONE);
        setAttendeeCount(iBooking.getAttendeeCount());
        equipmentLayout.setVisibility(View.GONE);
        serviceLayout.setVisibility(View.GONE);
        cateringLayout.setVisibility(View.GONE);
        // All three extra sections are hidden first, then each is shown if the location offers at
        // least one extra of that type, matched ignoring case.
        if (location.getLocationExtras().size() > 0) {
            equipmentLayout.setVisibility(View.GONE);
            for(LocationExtra locationExtra : location.getLocationExtras()) {
                if (locationExtra.getType().equalsIgnoreCase("EQUIPMENT"))
                    equipmentLayout.setVisibility(View.VISIBLE);
                else if (locationExtra.getType().equalsIgnoreCase("SERVICE"))
                    serviceLayout.setVisibility(View.VISIBLE);
                else if (locationExtra.getType().equalsIgnoreCase("CATERING"))
                    cateringLayout.setVisibility(View.VISIBLE);
            }
        }
        attendeesLayout.setVisibility(View.VISIBLE);
        if (location.getLayouts().size() > 0) {
            layoutsLayout.setVisibility(View.VISIBLE);
        } else {
            layoutsLayout.setVisibility(View.GONE);
        }
        notesLayout.setVisibility(View.VISIBLE);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AvailabilityDetailsActivity.class);
                intent.putExtra("fromSavedBooking", true);
                intent.putExtra("locationName", location.getName());
                startActivity(intent);
            }
        });
        // The flag is cleared before the picker opens and set again only on a RESULT_OK answer, so
        // a dismissed picker leaves it false. The result returns under SHOW_TIME_FROM_PICKER.
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("date", DateFormat.getDateTimeInstance().format(startDate));
                changedFields.put(START_CHANGED,false);
                DialogFragment newFragment = new TimeDialogFragment();
                newFragment.setArguments(args);
                newFragment.setTargetFragment(EditBookingFragment.this, SHOW_TIME_FROM_PICKER);
                showDialog(newFragment, "TimePickerDialogFragment");
            }
        });
        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("date", DateFormat.getDateTimeInstance().format(endDate));
                changedFields.put(END_CHANGED,false);
                DialogFragment newFragment = new TimeDialogFragment();
                newFragment.setArguments(args);
                newFragment.setTargetFragment(EditBookingFragment.this, SHOW_TIME_TO_PICKER);
                showDialog(newFragment, "TimePickerFragment");
            }
        });
        durationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changedFields.put(DURATION_CHANGED,false);
                DialogFragment dialog = new DurationDialogFragment();
                dialog.setTargetFragment(EditBookingFragment.this, SHOW_DURATION_PICKER);
                showDialog(dialog,"DurationPickerDialog");
            }
        });
        // Local edits are written to the session before ExtraActivity starts. Catering gets the
        // attendee count as its starting quantity, while equipment and service below start at 1.
        addCateringButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushFieldsToBooking();
                Bundle args = new Bundle();
                args.putInt("quantity", attendeeCount);
                args.putBoolean("fromSavedBooking",true);
                args.putBoolean("editExistingExtra",false);
                args.putLong("locationId", location.getId());
                args.putString("type", "CATERING");
                Intent intent = new Intent(getActivity(), ExtraActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, ADD_EXTRA_REQUEST);
            }
        });
        addEquipmentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushFieldsToBooking();
                Bundle args = new Bundle();
                args.putInt("quantity", 1);
                args.putBoolean("fromSavedBooking",true);
                args.putBoolean("editExistingExtra",false);
                args.putLong("locationId", location.getId());
                args.putString("type", "EQUIPMENT");
                Intent intent = new Intent(getActivity(), ExtraActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, ADD_EXTRA_REQUEST);
            }
        });
        addServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushFieldsToBooking();
                Bundle args = new Bundle();
                args.putInt("quantity", 1);
                args.putBoolean("fromSavedBooking",true);
                args.putBoolean("editExistingExtra",false);
                args.putLong("locationId", location.getId());
                args.putString("type", "SERVICE");
                Intent intent = new Intent(getActivity(), ExtraActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, ADD_EXTRA_REQUEST);
            }
        });
        // The picker receives a clone of the session's attendees through AttendeeCache; the result
        // returns under SHOW_ATTENDEE_PICKER.
        addAttendeeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AttendeeActivity.class);
                AttendeeCache.getInstance().setAttendees(BookingSession.getInstance().getAttendees().clone());
                startActivityForResult(intent, SHOW_ATTENDEE_PICKER);   // EDIT ATTENDEES
            }
        });
        alertsView.setVisibility(View.GONE);
        alertLayout1.setVisibility(View.GONE);
        alertLayout2.setVisibility(View.GONE);
        alertDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertsView.setVisibility(View.GONE);
            }
        });
        // Any touch on the scroll view hides the alerts. Returning false leaves the event
        // unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                alertsView.setVisibility(View.GONE);
                return false;
            }
        });
        // The dialog gets the number of listed attendees, the current count and the location
        // capacity; it opens only when a location is known.
        addAttendeeCountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (location!=null) {
                    int capacity = location.getCapacity();
                    DialogFragment dialog = AttendeeCountDialog.newInstance(booking.getAttendees().size(), attendeeCount, capacity);
                    dialog.setTargetFragment(EditBookingFragment.this, EDIT_ATTENDEE_COUNT); // EDIT ATTENDEE COUNT
                    showDialog(dialog, "AttendeeCountDialogFragment");
                }
            }
        });
        // Edit rights come from possibleActions.isEdit in onCreate; without them every add button
        // is hidden and every field and picker row is locked.
        if (editable) {
            addAttendeeButton.setVisibility(View.VISIBLE);
            addAttendeeCountButton.setVisibility(View.VISIBLE);
            addCateringButton.setVisibility(View.VISIBLE);
            addEquipmentButton.setVisibility(View.VISIBLE);
            addServiceButton.setVisibility(View.VISIBLE);
            startTimeLayout.setClickable(true);
            endTimeLayout.setClickable(true);
            durationLayout.setClickable(true);
            costCodeField.setEnabled(true);
            notesField.setEnabled(true);
            titleField.setEnabled(true);

        } else {
            addAttendeeButton.setVisibility(View.GONE);
            addAttendeeCountButton.setVisibility(View.GONE);
            addCateringButton.setVisibility(View.GONE);
            addEquipmentButton.setVisibility(View.GONE);
            addServiceButton.setVisibility(View.GONE);
            startTimeLayout.setClickable(false);
            endTimeLayout.setClickable(false);
            durationLayout.setClickable(false);
            costCodeField.setEnabled(false);
            notesField.setEnabled(false);
            titleField.setEnabled(false);
        }
        updateStickyButtons(iBooking);
    }

    /**
     * Returns true when no later request has the same type, ignoring case. For example, in
     * [CATERING, EQUIPMENT, CATERING], index 0 gives false and index 2 gives true.
     */
    boolean isLastOfType(List<ExtraRequest> requests, int index, String type) {
        for(int ix = index+1 ; ix < requests.size() ; ix++) {
            if (requests.get(ix).getType().equalsIgnoreCase(type))
                return false;
        }
        return true;
    }

    /**
     * The booking id rides in the dialog arguments and comes back in the result intent under
     * CANCEL_BOOKING, where the deletion is sent.
     */
    void confirmDelete() {
        Timber.d(String.valueOf(bookingId));
        Bundle args = new Bundle();
        args.putLong("id",bookingId);
        if (hasStarted) {
            args.putString("Title","End Booking");
            args.putString("Message","This booking has already started. Would you like to end it early?");
        } else {
            args.putString("Title", "Delete Booking");
            args.putString("Message","Are you sure that you want to delete this booking?");
        }
        DialogFragment newFragment = new ConfirmCancelDialogFragment();
        newFragment.setArguments(args);
        newFragment.setTargetFragment(EditBookingFragment.this, CANCEL_BOOKING);     // DELETE BOOKING CONFIRMATION
        showDialog(newFragment,"DeleteBookingConfirmation");
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Results other than RESULT_OK are ignored. Most branches read returnedIntent without a
        // null check; only ADD_EXTRA_REQUEST tests for it.
        if (resultCode == Activity.RESULT_OK) {
            BookingSession booking = BookingSession.getInstance();
            switch (requestCode) {
                case CANCEL_BOOKING:
                    // The id comes back from the confirmation dialog, falling back to 0 when
                    // absent.
                    long bookingID = returnedIntent.getLongExtra("id",0);
                    DataManager.getInstance().deleteBooking(bookingID, new ServerCallback() {
                        public void onSuccess(Object result) {
                            if (getActivity()!=null)
                                getActivity().finish();
                        }
                        public void onError(MatrixServerError error) {
                            if (getFragmentManager()!=null) {
                                Bundle args = new Bundle();
                                args.putString("Title", "Delete Error");
                                args.putString("Message", error.getMessage());
                                DialogFragment newFragment = new ConfirmDialogFragment();
                                newFragment.setArguments(args);
                                newFragment.setTargetFragment(EditBookingFragment.this, DELETE_ERROR);   //DELETE BOOKING ERROR
                                showDialog(newFragment, "BookingDeleteFailed");
                            }
                        }
                    });
                    break;
                // Keeps the start's date and replaces only its hour and minute. When the start
                // changes, the end keeps the same duration and the extras move by the same offset.
                // For example, moving a 09:00–10:00 booking to 09:30 gives 09:30–10:30, with every
                // extra shifted by 30 minutes.
                case SHOW_TIME_FROM_PICKER:
                    startCalendar.setTime(startDate);
                    startCalendar.set(Calendar.HOUR_OF_DAY, returnedIntent.getIntExtra("hour",0));
                    startCalendar.set(Calendar.MINUTE,returnedIntent.getIntExtra("minute",0));
                    final Date oldStart = startDate;
                    startDate = startCalendar.getTime();
                    if (!oldStart.equals(startDate)) {
                        startTimeValue.setText(timeFormat.format(startDate));
                        updateEndTime();
                        setUpdating(1);
                        shiftExtrasStart(oldStart);
                    }
                    // The server check runs even when the picked time equals the current one.
                    runBookingCheck();
                    // Compares with the loaded start kept in the view's tag, so returning to the
                    // original time clears the flag.
                    changedFields.put(START_CHANGED,!startTimeValue.getTag().equals(startDate));
                    updateMenuState();
                    break;
                // The picked time replaces the end's hour and minute; the duration is then
                // recomputed from it. For example, a 09:00 start and a picked 11:15 give 135
                // minutes. A time before the start gives a negative duration.
                case SHOW_TIME_TO_PICKER:
                    endCalendar.setTime(endDate);
                    endCalendar.set(Calendar.HOUR_OF_DAY,returnedIntent.getIntExtra("hour",0));
                    endCalendar.set(Calendar.MINUTE,returnedIntent.getIntExtra("minute",0));
                    final Date oldEnd = endDate;
                    endDate = endCalendar.getTime();
                    if (!oldEnd.equals(endDate)) {
                        durationMinutes = minutesBetween(startDate,endDate);
                        // End is recomputed from start plus the new duration, which gives the
                        // picked time again and refreshes the duration label.
                        updateEndTime();
                        setUpdating(1);
                        shiftExtrasEnd(oldEnd);
                    }
                    runBookingCheck();
                    changedFields.put(END_CHANGED,!endTimeView.getTag().equals(endDate));
                    updateMenuState();
                    break;
                case SHOW_DURATION_PICKER:
                    setUpdating(1);
                    // The returned value is used as an index into R.array.duration_values, not as
                    // a number of minutes.
                    int position = returnedIntent.getIntExtra("duration",60);
                    int[] minutes = getResources().getIntArray(R.array.duration_values);
                    int newValue = minutes[position];
                    if (newValue != durationMinutes) {
                        durationMinutes = minutes[position];
                        setUpdating(1);
                        final Date previousEnd = endDate;
                        updateEndTime();
                        shiftExtrasEnd(previousEnd);
                    }
                    runBookingCheck();
                    // Compares duration text rather than minutes, using the loaded text kept in
                    // the tag.
                    changedFields.put(DURATION_CHANGED,!durationView.getTag().equals(durationText()));
                    updateMenuState();
                    break;
                case ADD_EXTRA_REQUEST:
                    // A null intent or an allReadyExists flag shows the "Extra Exists" dialog
                    // instead of recording a change.
                    if (returnedIntent!=null && !returnedIntent.getBooleanExtra("allReadyExists",false)) {
                        // Focus moves to the catering add button once the picker returns.
                        addCateringButton.setFocusable(true);
                        addCateringButton.setFocusableInTouchMode(true);
                        addCateringButton.requestFocus();
                        addCateringButton.requestFocusFromTouch();
                        markExtrasChanged(booking);
                        break;
                    } else {
                        Bundle args = new Bundle();
                        args.putString("Title", "Extra Exists");
                        args.putString("Message","This extra has already been added to the list");
                        DialogFragment newFragment = new ConfirmDialogFragment();
                        newFragment.setArguments(args);
                        newFragment.setTargetFragment(EditBookingFragment.this, EXTRA_EXISTS);
                        showDialog(newFragment,"ExtraExistsDialogFragment");
                        break;
                    }
                case SHOW_ATTENDEE_PICKER:
                    // The count only ever rises here to match the listed attendees; removing
                    // attendees in the picker does not lower it.
                    if (booking.getAttendees().size() > attendeeCount)
                        setAttendeeCount(booking.getAttendees().size());
                    if (conferenceProviderId != 0)
                        onlineMeetingSubheading.setText(onlineMeetingNote(booking));
                    // ATTENDEE-priced quantities are reset to the count, and the attendee flag is
                    // recomputed, only when the attendee list size equals
                    // getAttendeeCountAtLeastOne; onResume recomputes the flag in every case.
                    if (booking.getAttendees().size() == booking.getAttendeeCountAtLeastOne()) {
                        List<ExtraRequest> extras = BookingSession.getInstance().getExtraRequests();
                        for (ExtraRequest extra : extras) {
                            if (extra != null && extra.getQuantityType() != null && extra.getQuantityType().equals("ATTENDEE")) {
                                extra.setQuantity(attendeeCount);
                                refreshExtras();
                            }
                        }
                        markAttendeesChanged(booking);
                    }
                    // The warning is shown only for a positive capacity that the count exceeds;
                    // nothing hides an earlier warning when the count drops.
                    if (location!=null && location.getCapacity()>0) {
                        if (attendeeCount > location.getCapacity()) {
                            alertLayout.setVisibility(View.VISIBLE);
                            alertText.setText("The number of attendees exceeds the location capacity of " + location.getCapacity() + ".");
                            alertIcon.setImageResource(R.drawable.matrix_alert_info);
                            alertsView.setVisibility(View.VISIBLE);
                        }
                    }
                    addAttendeeButton.setFocusable(true);
                    addAttendeeButton.setFocusableInTouchMode(true);
                    addAttendeeButton.requestFocus();
                    addAttendeeButton.requestFocusFromTouch();
                    break;

                case EDIT_ATTENDEE_COUNT:
                    setUpdating(1);
                    // Falls back to a count of 1 when the dialog returns none.
                    int newCount = returnedIntent.getIntExtra("count", 1);
                    int oldCount = attendeeCount;
                    setAttendeeCount(newCount);
                    List<ExtraRequest> extras = BookingSession.getInstance().getExtraRequests();
                    for(ExtraRequest extra : extras) {
                        if (extra!=null && extra.getQuantityType()!=null && extra.getQuantityType().equals("ATTENDEE")) {
                            // ATTENDEE-priced quantities follow the count when they matched the
                            // old count, or when they were below the old count and the new count
                            // is below them. For example, with an old count of 5: a quantity of 5
                            // and a new count of 8 gives 8. A quantity of 3 and a new count of 2
                            // gives 2. A quantity of 3 and a new count of 4 or 6 stays 3.
                            int value = extra.getQuantity();
                            if (oldCount==value)
                                value = attendeeCount;
                            else if (oldCount > value && attendeeCount < value) {
                                value = attendeeCount;
                            }
                            extra.setQuantity(value);
                            refreshExtras();
                        }
                    }
                    if (location!=null && location.getCapacity()>0) {
                        if (attendeeCount > location.getCapacity()) {
                            alertLayout.setVisibility(View.VISIBLE);
                            alertText.setText("The number of attendees exceeds the location capacity of " + location.getCapacity() + ".");
                            alertIcon.setImageResource(R.drawable.matrix_alert_info);
                            alertsView.setVisibility(View.VISIBLE);
                        }
                    }
                    addAttendeeButton.setFocusable(true);
                    addAttendeeButton.setFocusableInTouchMode(true);
                    addAttendeeButton.requestFocus();
                    addAttendeeButton.requestFocusFromTouch();
                    break;
                // When the attendee list plus one still reaches getAttendeeCountAtLeastOne, the
                // count and every ATTENDEE-priced quantity drop by one. For example, with a count
                // of 4 and 3 attendees left, 3 + 1 ≥ 4, so the count becomes 3.
                case EDIT_ATTENDEE:
                    if (booking.getAttendees().size()+1 >= booking.getAttendeeCountAtLeastOne()) {
                        for(ExtraRequest extra : booking.getExtraRequests()) {
                            if (extra.getQuantityType()!=null && extra.getQuantityType().equals("ATTENDEE")) {
                                extra.setQuantity(extra.getQuantity()-1);
                            }
                        }
                        setAttendeeCount(attendeeCount-1);
                    }
                    if (conferenceProviderId != 0)
                        onlineMeetingSubheading.setText(onlineMeetingNote(booking));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The check runs before any field is read, so none of the singletons is used when one is
        // missing.
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull() || BookingSession.isInstanceNull()) {
            getActivity().finish();
            return;
        }
        changedFields = new HashMap<>();
        BookingSession booking = BookingSession.getInstance();
        bookingId = booking.getBookingId();
        title = booking.getLabel();
        locationId = booking.getLocationId();
        startDate = booking.getTimeFrom();
        endDate = booking.getTimeTo();
        ownerIsAttendee = booking.isOwnerIsAttendee();
        // When the owner is an attendee, the owner is added to the session's attendees so they
        // appear in the list and the id snapshot.
        if (ownerIsAttendee)
            booking.addAttendee(new Attendee(booking.getBooking().getOwner()));
        location = DataManager.getInstance().getBookingLocationById(locationId);
        // Without a known location the main screen is started instead, and onCreateView later
        // finishes this activity.
        if (location==null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setAction("EDIT_BOOKING_FROM_NOTIFICATION");
            startActivity(intent);
        }
        durationMinutes = minutesBetween(startDate,endDate);
        BookingGroup bookingGroup = booking.getBookingGroup();
        if (bookingGroup != null) {
            repeatText = bookingGroup.getRepeatText();
        }
        // Null actions leave the booking read-only and not started.
        PossibleActions possibleActions = booking.getPossibleActions();
        if (possibleActions != null) {
            if (possibleActions.isEndEarly()) {
                hasStarted = true;
            }
            if (possibleActions.isEdit())
                editable = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_edit_booking, menu);
        // Kept so onPrepareOptionsMenu can enable or disable it; save starts disabled until a flag
        // turns true.
        saveMenuItem = menu.findItem(R.id.action_save);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null gives the fragment no view, so populateFields and every field that refers
        // to a view are skipped.
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull())
            return null;
        if (location == null) {
            getActivity().finish();
            return null;
        }

        if (editable)
            getActivity().setTitle("Edit Booking");
        else
            getActivity().setTitle("View Booking");

        View rootView = inflater.inflate(R.layout.fragment_booking, container, false);

        scrollView = (ScrollView) rootView.findViewById(R.id.booking_scroll_view);
        mainLayout = rootView.findViewById(R.id.booking_main_layout);
        titleField = (EditText) rootView.findViewById(R.id.booking_title);
        locationLayout = rootView.findViewById(R.id.booking_location_layout);
        locationNameView = (TextView) rootView.findViewById(R.id.booking_location_name);
        locationQualifierView = (TextView) rootView.findViewById(R.id.booking_location_qualifier);
        ownerLayout = rootView.findViewById(R.id.booking_owner_layout);
        ownerView = (TextView) rootView.findViewById(R.id.booking_owner_value);
        costCodeLayout = rootView.findViewById(R.id.booking_cost_code_layout);
        costCodeField = (EditText) rootView.findViewById(R.id.booking_cost_code_value);
        dateHeaderView = (TextView) rootView.findViewById(R.id.booking_date_header_text);
        startTimeLayout = rootView.findViewById(R.id.booking_start_time_layout);
        startTimeValue = (TextView) rootView.findViewById(R.id.booking_start_time_value);
        endTimeLayout = rootView.findViewById(R.id.booking_end_time_layout);
        endTimeView = (TextView) rootView.findViewById(R.id.booking_end_time_value);
        durationLayout = rootView.findViewById(R.id.booking_duration_layout);
        durationView = (TextView) rootView.findViewById(R.id.booking_duration_value);
        repeatLayout = rootView.findViewById(R.id.booking_repeat_layout);
        repeatView = (TextView) rootView.findViewById(R.id.booking_repeat_value);
        repeatEndDateLayout = rootView.findViewById(R.id.booking_repeat_end_date_layout);
        repeatEndDateView = (TextView) rootView.findViewById(R.id.booking_repeat_end_date_value);
        // Layouts
        layoutsLayout = rootView.findViewById(R.id.booking_layouts_layout);
        layoutRadioGroup = (RadioGroup) rootView.findViewById(R.id.booking_layouts_radiogroup);
        attendeesLayout = rootView.findViewById(R.id.booking_attendees_layout);
        attendeeList = (LinearLayout) rootView.findViewById(R.id.booking_attendees_list_layout);
        addAttendeeButton = (TextView) rootView.findViewById(R.id.booking_attendees_add_button);
        cateringLayout = rootView.findViewById(R.id.booking_catering_layout);
        cateringList = (LinearLayout) rootView.findViewById(R.id.booking_catering_list_layout);
        addCateringButton = (TextView) rootView.findViewById(R.id.booking_catering_add_button);
        equipmentLayout = rootView.findViewById(R.id.booking_equipment_layout);
        equipmentList = (LinearLayout) rootView.findViewById(R.id.booking_equipment_list_layout);
        addEquipmentButton = (TextView) rootView.findViewById(R.id.booking_equipment_add_button);
        serviceLayout = rootView.findViewById(R.id.booking_otherservices_layout);
        serviceList = (LinearLayout) rootView.findViewById(R.id.booking_otherservices_list_layout);
        addServiceButton = (TextView) rootView.findViewById(R.id.booking_otherservices_add_button);
        // Text Fields
        notesLayout = rootView.findViewById(R.id.booking_notes_layout);
        notesField = (EditText) rootView.findViewById(R.id.booking_notes);
        // Warnings
        alertsView = rootView.findViewById(R.id.booking_alerts);
        alertLayout = rootView.findViewById(R.id.dialog_alert_layout0);
        alertLayout1 = rootView.findViewById(R.id.dialog_alert_layout1);
        alertLayout2 = rootView.findViewById(R.id.dialog_alert_layout2);
        alertText = (TextView) rootView.findViewById(R.id.dialog_alert_text0);
        alertIcon = (ImageView) rootView.findViewById(R.id.dialog_alert_icon0);
        alertDismissButton = (ImageView) rootView.findViewById(R.id.dialog_alert_dismiss_button0);
        // Attendee count
        addAttendeeCountButton = (TextView) rootView.findViewById(R.id.booking_attendees_add_count);
        attendeeCountView = (TextView) rootView.findViewById(R.id.booking_attendees_header_count_value);
        stickyLayout = (LinearLayout) rootView.findViewById(R.id.sticky_layout_view);
        stickyPrimaryButton = (TextView) rootView.findViewById(R.id.sticky_primary_button);
        stickySecondaryButton = (TextView) rootView.findViewById(R.id.sticky_secondary_button);

        onlineMeetingLayout = (LinearLayout) rootView.findViewById(R.id.booking_online_meeting_layout);
        existingOnlineMeetingLayout = (LinearLayout) rootView.findViewById(R.id.existing_online_meeting_options_layout);
        onlineMeetingTitle = (TextView) rootView.findViewById(R.id.booking_online_meeting_body_title);
        onlineMeetingSubheading = (TextView) rootView.findViewById(R.id.booking_online_meeting_body_subheading);
        removeMeetingLinkButton = (ImageView) rootView.findViewById(R.id.remove_meeting_link);
        joinMeetingButton = (TextView) rootView.findViewById(R.id.booking_online_join_meeting);
        shareMeetingButton = (TextView) rootView.findViewById(R.id.booking_online_share_meeting_url);

        // Runs only after every view field has been bound, since populateFields touches nearly all
        // of them.
        populateFields();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // A required title blocks saving; the error shows on the field and nothing is sent.
            if (location.isLabelRequired() && titleField.getText().toString().length()==0) {
                titleField.setError("A title is required");
                return false;
            }
            pushFieldsToBooking();
            // The meeting choice is handed to the session only at save time, not in
            // pushFieldsToBooking.
            BookingSession.getInstance().setConferenceProviderId(conferenceProviderId);
            saveMenuItem = item;
            // The item stays disabled after a successful save and is re-enabled only on error.
            item.setEnabled(false);
            // Show loading dialog.
            if (!saving) {
                showLoadingDialog();
                saving = true;
                DataManager.getInstance().updateBooking(bookingId, new ServerCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        saving = false;
                        dismissLoadingDialog();
                        // The session is reset once the server accepts the changes; the cast
                        // assumes the result is a status string.
                        BookingSession.getInstance().reset();
                        String status = (String) result;
                        String heading = "Your booking";
                        String message = "Changes have been saved to your booking";
                        // Only "Bad Request" changes the wording; "TENTATIVE" and every other
                        // status show the default message.
                        switch (status) {
                            case "TENTATIVE":
                                break;
                            case "Bad Request":
                                heading = "A problem";
                                message = "The booking wasn't completed";
                                break;
                            default:
                                break;
                        }
                        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(heading,message);
                        showDialog(messageDialogFragment,"BookingResultDialogFragment");
                    }

                    @Override
                    public void onError(MatrixServerError error) {
                        saving = false;
                        dismissLoadingDialog();
                        saveMenuItem.setEnabled(true);
                        Bundle args = new Bundle();
                        args.putString("Title", "Booking Error");
                        args.putString("Message", error.getMessage());
                        DialogFragment newFragment = new ConfirmDialogFragment();
                        newFragment.setArguments(args);
                        newFragment.setTargetFragment(EditBookingFragment.this, UPDATE_ERROR);   // ERROR ON SAVE
                        showDialog(newFragment, "ErrorAlertDialog");
                    }
                });
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Needs saveMenuItem from onCreateOptionsMenu, which runs first.
        saveMenuItem.setEnabled(saveEnabled);
        BookingSession bookingSession = BookingSession.getInstance();
        bookingSession.getPossibleActions();
    }
    /**
     * Rebuilds both lists from the session every time the fragment returns to the front, picking
     * up changes made in child activities, then recomputes the attendee flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull())
            return;
        BookingSession booking = BookingSession.getInstance();
        refreshExtras();
        refreshAttendees();
        markAttendeesChanged(booking);
    }

    /**
     * 1 sets the flag and any other value clears it; the menu is rebuilt in both cases.
     */
    public void setUpdating(int value) {
        updating = (value == 1);
        androidx.core.app.ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    public int minutesBetween(Date start, Date end) {
        // Either date being null gives 0 minutes.
        if (start==null || end ==null)
            return 0;
        // Each time is cut to whole minutes before subtracting, so seconds are dropped. For
        // example, 10:00:59 to 10:30:00 gives 1800 − 1800 + 30 = 30 minutes. The result is
        // negative when end is before start.
        return (int) ((end.getTime() / 60000) - (start.getTime() / 60000));
    }

    /**
     * Splits the minutes into hours and leftover minutes, each formatted with plural resources,
     * and leaves out any zero part. For example, 135 minutes gives the 2-hour text and the
     * 15-minute text joined by a space, and 60 gives only the hour text. Zero or any negative
     * duration gives an empty string.
     */
    public String durationText() {
        long hours = TimeUnit.MINUTES.toHours(durationMinutes);
        long minute = durationMinutes - (TimeUnit.HOURS.toMinutes(hours));
        String hrs = getResources().getQuantityString(R.plurals.hour, (int) hours, (int) hours);
        String min = getResources().getQuantityString(R.plurals.minute, (int) minute, (int) minute);
        String text = "";
        if (hours > 0)
            text = text + hrs;
        if (hours > 0 && minute > 0)
            text = text + " ";
        if (minute > 0)
            text = text + min;
        return text;
    }

}
