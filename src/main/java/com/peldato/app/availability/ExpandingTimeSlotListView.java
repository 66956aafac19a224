/*
 * Animates one time-slot row of a list as it opens and closes. populateExpandedSlots fills the
 * row's expanding layout with one entry per further availability, and collapseItem fades that
 * layout out. Both record every visible row's bounds and run the same two pre-draw passes. On the
 * first pass computeScrollAdjustment splits the height change between the row's top and bottom
 * edges, and the list is re-scrolled with setSelectionFromTop. On the second pass rows are put
 * back at their recorded bounds and animated by those offsets, while rows detached during an
 * expansion are painted by dispatchDraw until the animation ends.
 */
package com.peldato.app.availability;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.booking.NewBookingActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.model.Availability;
import com.peldato.app.model.ConfigSetting;
import com.peldato.app.model.Location;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.network.DataManager;
import com.peldato.app.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ExpandingTimeSlotListView extends ListView {

    private Context context;
    /**
     * True between the first and second pre-draw pass of one expand or collapse; both listeners
     * read this single flag to tell which pass they are in.
     */
    private boolean animating = false;
    /**
     * The {offsetTop, offsetBottom} pair from computeScrollAdjustment, written on the first
     * pre-draw pass and read on the second.
     */
    private int[] scrollOffsets;
    /**
     * Recorded rows that had no parent after an expanding relayout; dispatchDraw paints them by
     * hand, and the end of the expand animation empties this list.
     */
    private List<View> transientViews = new ArrayList<>();

    public ExpandingTimeSlotListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * startY and endY are deltas added to the current top and bottom, not coordinates: equal
     * values slide the row, and different values resize it. The "top" and "bottom" property names
     * map onto View's setTop and setBottom.
     */
    private Animator createTopBottomAnimator(View view, float startY, float endY) {
        int top = view.getTop();
        int bottom = view.getBottom();

        PropertyValuesHolder topAnim = PropertyValuesHolder.ofInt("top", top, (int) (top + startY));
        PropertyValuesHolder bottomAnim = PropertyValuesHolder.ofInt("bottom", bottom, (int) (bottom + endY));

        return ObjectAnimator.ofPropertyValuesHolder(view, topAnim, bottomAnim);
    }

    /**
     * Returns {offsetTop, offsetBottom}, how far the row's top edge moves up and its bottom edge
     * moves down for a height change of heightChange pixels. For example, when expanding a row at
     * 100..200 by 300 pixels in a 400 pixel list, the new bottom 500 overflows by 100, so the top
     * moves up 100 and the bottom moves down 200.
     */
    private int[] computeScrollAdjustment(int oldTop, int oldBottom, int heightChange, boolean expanding) {

        // In every branch offsetTop plus offsetBottom equals heightChange, so the two edges
        // together cover the whole change. When collapsing, the same pair means how far the top
        // moves down and how far the bottom moves up.
        int offsetTop = 0, offsetBottom = 0, listHeight;

        if (expanding) {

            // For a row already cut off at the list's top, offsetTop is oldTop itself and the
            // bottom takes the rest: oldTop -50 with a change of 300 gives {-50, 350}.
            boolean didTopChange = oldTop < 0;
            int newBottom = oldBottom + heightChange;
            boolean didBottomChange = newBottom > getHeight();

            if (didTopChange) {
                offsetTop = oldTop;
                offsetBottom = heightChange - oldTop;
            } else if (didBottomChange) {
                listHeight = getHeight();
                int overflow = newBottom - listHeight;

                offsetTop = oldTop;
                // The top moves up by the overflow only if it stays inside the list; otherwise it
                // moves by oldTop, which pins it at the list's top. A row at 30..130 growing by
                // 400 in a 400 pixel list overflows by 130, more than 30, so the result is {30,
                // 370}.
                if ((oldTop - overflow) >= 0) {
                    offsetTop = overflow;
                }
                offsetBottom = heightChange - offsetTop;
            } else {
                offsetBottom = heightChange;
            }

        } else {
            // Scroll range minus offset minus extent is the scrolling still left below the visible
            // part, whatever the variable names suggest.
            int currentScrollPosition = computeVerticalScrollOffset();
            int allowedScroll = computeVerticalScrollRange() - currentScrollPosition;
            int actualVisibleListHeight = allowedScroll - computeVerticalScrollExtent();

            boolean top = (oldBottom - heightChange) < 0;
            boolean bottom = heightChange > actualVisibleListHeight;

            // When the collapse is larger than the scroll left below, the excess moves the top
            // edge: collapsing by 300 with 100 left gives {200, 100}.
            if (bottom) {
                offsetTop = heightChange - actualVisibleListHeight;
                offsetBottom = heightChange - offsetTop;
            } else if (top) {
                offsetTop = heightChange - oldBottom;
                offsetBottom = oldBottom;
            } else {
                offsetBottom = heightChange;

            }
        }

        return new int[] {offsetTop, offsetBottom};
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Normal children draw first, and each transient view is then painted over them at its own
        // top. The canvas is translated back after each view, so the next one starts from the
        // list's origin.
        super.dispatchDraw(canvas);

        if (transientViews.size() == 0) {
            return;
        }

        for (View view : transientViews) {
            int translate = view.getTop();
            canvas.translate(0, translate);
            view.draw(canvas);
            canvas.translate(0, -translate);
        }
    }

    /**
     * Shrinks an expanded row on the same two pre-draw passes as populateExpandedSlots and fades
     * its expanding layout out; the layout is emptied only once the animation ends.
     */
    public void collapseItem(final View expandedView) {
        final int top = expandedView.getTop();
        final int bottom = expandedView.getBottom();

        final HashMap<View, int[]> expandingSlots = new HashMap<>();
        int numOfViews = getChildCount();

        for (int i = 0; i < numOfViews; i++) {
            View view = getChildAt(i);

            // Transient state keeps these view objects in the list through the relayout; the map
            // keys them by identity so the second pass can find their old bounds.
            view.setHasTransientState(true);
            expandingSlots.put(view, new int[] {view.getTop(), view.getBottom()});
        }

        // Setting new layout params requests a layout, and the pre-draw listener below measures
        // the row after it.
        expandedView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, expandedView.getMeasuredHeight()));

        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // First pass: the layout has changed but nothing has been drawn. It computes the
                // offsets and re-scrolls, then returns false to cancel this frame, so the next
                // pre-draw runs after the new scroll position is laid out.
                if (!animating) {
                    animating = true;

                    int newBottom = expandedView.getBottom();
                    int newTop = expandedView.getTop();

                    int newHeight = newBottom - newTop;
                    int currentHeight = bottom - top;
                    // Old height minus new height, so a shrinking row gives a positive change.
                    int heightChange = currentHeight - newHeight;

                    scrollOffsets = computeScrollAdjustment(top, bottom, heightChange, false);

                    View firstChild = getChildAt(0);
                    // The distance between where the row now lies and its target top, which is its
                    // old top moved down by offsetTop; the loop below turns whole rows of that
                    // distance into a later first position.
                    int itemsJump = expandedView.getTop() - (top + scrollOffsets[0]);
                    int locationOnScreen = firstChild.getTop();
                    int firstVisiblePosition = getFirstVisiblePosition();
                    int newFirstPosition = firstVisiblePosition;

                    int idx = 0;
                    delta_hack: {
                        int childCount = getChildCount();

                        while (idx < childCount) {
                            final View view = getChildAt(idx);

                            // This is the row's visible height; any part above the list's top is
                            // left out.
                            int viewHeight = (view.getBottom() - Math.max(0, view.getTop()));

                            if ((itemsJump - viewHeight) > 0) {
                                // The jump covers this whole row: move the first position down one row
                                // and subtract the row's height from itemsJump
                                newFirstPosition++;
                                itemsJump -= viewHeight;

                                idx++;
                            } else {
                                break delta_hack;
                            }
                        }

                    }

                    // For example, a jump of 250 over rows 100 high skips two rows and leaves 50,
                    // so the list scrolls to the first position plus two with its top at -50. Once
                    // rows are skipped, the remaining jump is measured from the list's top rather
                    // than from the old first row.
                    if (idx > 0) {
                        locationOnScreen = 0;
                    }

                    setSelectionFromTop(newFirstPosition, locationOnScreen - itemsJump);

                    requestLayout();

                    return false;
                } else {
                    // Second pass, after the re-scroll layout; the listener removes itself here,
                    // so it runs once per collapse.
                    animating = false;
                    observer.removeOnPreDrawListener(this);

                    int shriftUp = scrollOffsets[0];
                    int shriftDown = scrollOffsets[1];

                    int expandedPos = indexOfChild(expandedView);

                    int numVisibleSlots = getChildCount();


                    for (int i = 0; i < numVisibleSlots; i++) {
                        View view = getChildAt(i);

                        // Recorded rows go back to the bounds they were drawn at, so the animation
                        // starts from there; rows created by the relayout are pushed toward the
                        // side they come from.
                        int[] oldPosition = expandingSlots.get(view);

                        if (oldPosition != null) {
                            // We have restored old position
                            view.setTop(oldPosition[0]);
                            view.setBottom(oldPosition[1]);

                            view.setHasTransientState(false);
                        } else {
                            // We have freshly populated slot
                            int translate;
                            if (i > expandedPos) {
                                // Slots below time slot shift down
                                translate = shriftDown;
                            } else {
                                // Slots above time slot shift up
                                translate = -shriftUp;
                            }
                            view.setTop(view.getTop() + translate);
                            view.setBottom(view.getBottom() + translate);

                        }
                    }

                    final LinearLayout expandingLayout = (LinearLayout) expandedView.findViewById(R.id.expanding_layout);
                    ArrayList<Animator> animList = new ArrayList<>();



                    for (int i = 0; i < numVisibleSlots; i++) {
                        View view = getChildAt(i);
                        // Rows above the collapsing row slide down by shriftUp and rows below
                        // slide up by shriftDown, matching how the row's own edges move.
                        if (view != expandedView) {
                            float translate;
                            if (i > expandedPos) {
                                translate = -shriftDown;
                            } else {
                                translate = shriftUp;
                            }
                            animList.add(createTopBottomAnimator(view, translate, translate));
                        }
                    }

                    // Shrink slot from both ends
                    animList.add(createTopBottomAnimator(expandedView, shriftUp, -shriftDown));

                    // Fade out expanding layout
                    animList.add(ObjectAnimator.ofFloat(expandingLayout, View.ALPHA, 1, 0));


                    // The list ignores touches while rows are moving; onAnimationEnd turns them
                    // back on.
                    setEnabled(false);
                    setClickable(false);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animList);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The expanding layout loses its rows only after the fade.
                            // WRAP_CONTENT lets the row size to its content again, and alpha goes
                            // back to 1 so the layout is not left transparent.
                            expandingLayout.setVisibility(View.GONE);
                            expandingLayout.removeAllViews();
                            expandedView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            setEnabled(true);
                            setClickable(true);

                            expandingLayout.setAlpha(1);
                        }
                    });
                    animatorSet.start();

                    return true;
                }
            }
        });

    }

    /**
     * Expands a row by filling its expanding layout with the slot's availabilities, then
     * re-scrolls and animates the rows apart on the same two pre-draw passes as collapseItem.
     */
    public void populateExpandedSlots(final View expandedView, final TimeSlot timeslot) {
        final int top = expandedView.getTop();
        final int bottom = expandedView.getBottom();

        final HashMap<View, int[]> collapsedSlots = new HashMap<>();
        int numOfViews = getChildCount();

        for (int i = 0; i < numOfViews; i++) {
            View view = getChildAt(i);

            // Recorded as in collapseItem; here a recorded view may have no parent after the
            // relayout, and the second pass handles that case.
            view.setHasTransientState(true);
            collapsedSlots.put(view, new int[]{view.getTop(), view.getBottom()});
        }

        LinearLayout expandingView = (LinearLayout) expandedView.findViewById(R.id.expanding_layout);

        // Cleared first so that expanding the same row again does not stack a second set of
        // entries.
        expandingView.removeAllViews();

        // Shared by every separator line: full width and 2 dp tall.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(2));

        // 24-hour format with a fixed locale; a time-to of exactly midnight prints as 00:00, which
        // the row text below treats as the rest of the day.
        DateFormat localTimeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

        ConfigSetting occupancySetting = DataManager.getInstance().getConfigSetting("OCCUPANCY_PROVIDER");


        // The loop starts at index 1, so the slot's first availability gets no entry here and a
        // slot with only one availability adds nothing. Entries whose location is not among the
        // available locations are skipped.
        for(int i = 1; i < timeslot.getAvailabilities().size(); i++) {
            final Availability availability = timeslot.getAvailabilities().get(i);
            final Location location = DataManager.getInstance().getAvailableLocationById(availability.getLocationId());

            if (location != null) {
                // getContext() must be an Activity, or this cast throws.
                View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.row_availability, null);
                TextView title = (TextView) view.findViewById(R.id.availability_title);
                TextView qualifier = (TextView) view.findViewById(R.id.booking_location);
                TextView time = (TextView) view.findViewById(R.id.availability_time);
                TextView availableCapacity = (TextView) view.findViewById(R.id.availability_capacity);
                TextView bookingDuration = (TextView) view.findViewById(R.id.availability_duration);
                ImageView listImageIcon = (ImageView) view.findViewById(R.id.availability_image_type);
                FrameLayout flBackground = (FrameLayout) view.findViewById(R.id.availability_image_layout);

                title.setText(location.getName());
                qualifier.setText(location.getLongQualifier());

                String until = localTimeFormat.format(availability.getTimeTo());

                if (until.equals("00:00"))
                    time.setText("Available for the rest of the day");
                else
                    time.setText("Available until " + until);

                // Display booking duration
                bookingDuration.setText(formatDuration(availability.getDefaultBookingFrom(), availability.getTimeTo()));

                int typeColour = ResourceMapper.getLocationColor(location.getKind());

                availableCapacity.setTextColor(getResources().getColor(typeColour));

                // A capacity of zero or less shows a dash.
                if (location.getCapacity() > 0)
                    availableCapacity.setText(String.valueOf(location.getCapacity()));
                else
                    availableCapacity.setText("—");

                flBackground.setBackgroundResource(ResourceMapper.getLocationListIcon(location.getKind()));


                listImageIcon.setImageResource(ResourceMapper.getParkingOrPeopleIcon(location.getKind()));

                View viewTri = view.findViewById(R.id.availability_approval_required);

                View viewAlert = view.findViewById(R.id.availability_alert);

                // Occupancy counts when a provider is configured, the location is occupied and the filter date passes the check
                boolean isOccupancyExist = (occupancySetting != null && !AppUtils.isEmptyOrNull(occupancySetting.getKey()))
                        && (location.getOccupancy() != null && location.getOccupancy().getStatus().contains("OCCUPIED"))
                        && (FilterManager.getInstance().getDate() != null && FilterManager.getInstance().isToday(FilterManager.getInstance().getDate()));

                // With approval required, the triangle is always shown and the alert is too unless
                // there is neither alert text nor occupancy; the triangle sits bottom-right when
                // alone and bottom-left beside the alert. Without approval the triangle is hidden
                // and the alert shows when there is alert text or occupancy. With none of the
                // three, both are hidden.
                if(location.isApprovalRequired() && AppUtils.isEmptyOrNull(location.getAlert()) && !isOccupancyExist) {
                    // viewTri visible
                    // viewAlert gone
                    viewTri.setVisibility(View.VISIBLE);
                    viewAlert.setVisibility(View.GONE);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewTri.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    viewTri.setLayoutParams(layoutParams);

                } else if(location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert()) && !isOccupancyExist) {
                    // viewTri visible
                    // viewAlert visible
                    viewTri.setVisibility(View.VISIBLE);
                    viewAlert.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewTri.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    viewTri.setLayoutParams(layoutParams);

                } else if(location.isApprovalRequired() && AppUtils.isEmptyOrNull(location.getAlert()) && isOccupancyExist) {
                    // viewTri visible
                    // viewAlert visible
                    viewTri.setVisibility(View.VISIBLE);
                    viewAlert.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewTri.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    viewTri.setLayoutParams(layoutParams);
                } else if(location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert()) && isOccupancyExist) {
                    // viewTri visible
                    // viewAlert visible
                    viewTri.setVisibility(View.VISIBLE);
                    viewAlert.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewTri.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    viewTri.setLayoutParams(layoutParams);
                } else if(!location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert())&& !isOccupancyExist) {
                    // viewTri gone
                    // viewAlert visible
                    viewTri.setVisibility(View.GONE);
                    viewAlert.setVisibility(View.VISIBLE);
                } else if(!location.isApprovalRequired() && AppUtils.isEmptyOrNull(location.getAlert()) && isOccupancyExist) {
                    // viewTri gone
                    // viewAlert visible
                    viewTri.setVisibility(View.GONE);
                    viewAlert.setVisibility(View.VISIBLE);
                } else if(!location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert()) && isOccupancyExist) {
                    // viewTri gone
                    // viewAlert visible
                    viewTri.setVisibility(View.GONE);
                    viewAlert.setVisibility(View.VISIBLE);
                }
                else {
                    // viewTri gone
                    // viewAlert gone
                    viewTri.setVisibility(View.GONE);
                    viewAlert.setVisibility(View.GONE);
                }
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The availability, location and slot are stored in the shared selection
                        // before the booking screen starts.
                        final AvailabilitySelection selection = AvailabilitySelection.getInstance();
                        selection.setAvailability(availability);
                        selection.setLocation(location);
                        selection.setTimeSlot(timeslot);

                        final Intent newBooking = new Intent(getContext(), NewBookingActivity.class);
                        getContext().startActivity(newBooking);
                    }
                });

                // Each entry gets a separator above it, so the layout alternates line and entry.
                View lineView = ListView.inflate(this.getContext(), R.layout.view_availability_list_line, null);

                expandingView.addView(lineView, params);
                expandingView.addView(view);

            }
        }
        // Showing the layout and requesting a layout lets the row grow to its new content height,
        // which the listener's first pass measures.
        expandingView.setVisibility(View.VISIBLE);

        invalidate();
        requestLayout();

        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!animating) {
                    animating = true;

                    int newBottom = expandedView.getBottom();
                    int newTop = expandedView.getTop();

                    int newHeight = newBottom - newTop;
                    int currentHeight = bottom - top;
                    // New height minus old height, positive when the row grows.
                    int heightChange = newHeight - currentHeight;

                    scrollOffsets = computeScrollAdjustment(top, bottom, heightChange, true);

                    View firstChild = getChildAt(0);
                    // The target top is the old top moved up by offsetTop: a row at 100..200
                    // growing by 300 in a 400 pixel list gets offsets {100, 200}, so its target
                    // top is 0.
                    int itemsJump = expandedView.getTop() - (top - scrollOffsets[0]);
                    int locationOnScreen = firstChild.getTop();
                    int firstVisiblePosition = getFirstVisiblePosition();
                    int newFirstPosition = firstVisiblePosition;

                    int idx = 0;
                    delta_hack: {
                        int childCount = getChildCount();

                        while (idx < childCount) {
                            final View view = getChildAt(idx);

                            int viewHeight = (view.getBottom() - Math.max(0, view.getTop()));

                            if ((itemsJump - viewHeight) > 0) {
                                // The jump covers this whole row: move the first position down one row
                                // and subtract the row's height from itemsJump
                                newFirstPosition++;
                                itemsJump -= viewHeight;

                                idx++;
                            } else {
                                break delta_hack;
                            }
                        }

                    }

                    if (idx > 0) {
                        locationOnScreen = 0;
                    }

                    setSelectionFromTop(newFirstPosition, locationOnScreen - itemsJump);
                    requestLayout();

                    return false;
                } else {
                    // Second pass; unlike collapseItem, it walks the recorded views rather than
                    // the current children, since the relayout may have detached some of them.
                    animating = false;
                    observer.removeOnPreDrawListener(this);

                    int shriftUp = scrollOffsets[0];
                    int shriftDown = scrollOffsets[1];

                    ArrayList<Animator> animList = new ArrayList<>();

                    int expandedViewIndex = indexOfChild(expandedView);

                    Set<View> bleeds = collapsedSlots.keySet();

                    Iterator<View> iterator = bleeds.iterator();
                    while (iterator.hasNext()) {

                        View view = iterator.next();

                        int[] oldPosition = collapsedSlots.get(view);
                        view.setTop(oldPosition[0]);
                        view.setBottom(oldPosition[1]);

                        // A recorded row with no parent is no longer drawn by the list. It joins
                        // transientViews for dispatchDraw and keeps its transient state until the
                        // animation ends.
                        if (view.getParent() == null) {
                            // We have a bleeding view, need to draw by hand. First add it to list of transient views
                            transientViews.add(view);

                            // We need to shift this slot too - depends on which side it is
                            float translate;
                            // A detached view has no child index, so its side is judged against
                            // the expanded row's old top.
                            if (oldPosition[0] < top) {
                                // Bleeding view is on top, shift it up
                                translate = -shriftUp;
                            } else {
                                // Bleeding view is on bottom, shift it down
                                translate = shriftDown;
                            }

                            animList.add(createTopBottomAnimator(view, translate, translate));
                        } else {
                            // Normal view
                            int currentViewIndex = indexOfChild(view);

                            // Rows below slide down by shriftDown and rows above slide up by
                            // shriftUp, matching the expanded row's edges.
                            if (view != expandedView) {
                                float translate;
                                if (currentViewIndex > expandedViewIndex) {
                                    translate = shriftDown;
                                } else {
                                    translate = -shriftUp;
                                }
                                animList.add(createTopBottomAnimator(view, translate, translate));
                            }

                            view.setHasTransientState(false);
                        }
                    }
                    // Expand view
                    animList.add(createTopBottomAnimator(expandedView, -shriftUp, shriftDown));

                    // Fade in expanding layout
                    LinearLayout expanding = (LinearLayout) expandedView.findViewById(R.id.expanding_layout);
                    // The expanded row was recorded too, so its animator above starts from its old
                    // bounds and grows by shriftUp plus shriftDown, which is heightChange;
                    // meanwhile the new entries fade in from transparent.
                    animList.add(ObjectAnimator.ofFloat(expanding, View.ALPHA, 0, 1));

                    // We need to make the slots unclickable during animation
                    setEnabled(false);
                    setClickable(false);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animList);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setEnabled(true);
                            setClickable(true);

                            // Clearing transient state releases the detached views, and emptying
                            // the list stops dispatchDraw from painting them.
                            int numOfTVs = transientViews.size();
                            if (numOfTVs > 0) {
                                for (View v : transientViews) {
                                    v.setHasTransientState(false);
                                }
                            }
                            // Need to clear the transient list afterwards
                            transientViews.clear();
                        }
                    });
                    animatorSet.start();

                    return true;
                }
            }
        });

    }

    /**
     * Formats the time from one date to the other as whole hours plus zero-padded minutes: 90
     * minutes gives 1h30, 65 gives 1h05, 120 gives 2h and 5 gives 05m. A null date, or a
     * difference under a minute or negative, gives an empty string.
     */
    public String formatDuration(Date from, Date to) {

        String res = "";


        if (from == null || to == null) {
            return res;
        }

        long diff = to.getTime() - from.getTime();

        long hours = TimeUnit.MILLISECONDS.toHours(diff);

        // These are the minutes left over after the whole hours.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(hours);

        if (hours > 0) {
            res = hours + "h";
        }

        // The minutes carry their own m suffix only when there are no whole hours.
        if (hours <= 0 && minutes > 0) {
            if (minutes < 10)
                res += "0" + minutes + "m";
            else
                res += minutes + "m";
        } else if (minutes > 0) {
            if (minutes < 10)
                res += "0" + minutes;
            else
                res += minutes;
        }

        return res;
    }
}
