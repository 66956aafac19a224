/*
 * Shows one page of time slots for a category in an expanding list, with pull-to-refresh.
 * loadTimeSlots clears the old data, shows a progress view and asks DataManager for availability
 * by category id. On success it builds the adapter in showTimeSlots, passes the slots to the host
 * AvailabilityActivity and shows a no-result panel when no slot has any availability. onResume
 * starts a deferred reload unless the map view is showing and the filter is not set to "anywhere".
 * The FilterManager flag is cleared by every successful load, which ties onResume to
 * loadTimeSlots.
 */
package com.peldato.app.availability;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.R;
import com.peldato.app.availability.floorplan.AvailabilityMapFragment;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.widget.CustomSwipeToRefresh;

import timber.log.Timber;

import java.util.List;

/**
 * One page of time slots for a category; also the pull-to-refresh listener through onRefresh().
 */
public class AvailabilityListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ExpandingTimeSlotListView listView;
    private TimeSlotAdapter adapter;
    private CustomSwipeToRefresh swipeRefresh;
    private FrameLayout progressContainer;
    private TextView noTimeslotsMessage;
    private LinearLayout noResultContainer;
    /**
     * Replaced by the response list on each successful load and cleared in place at the start of
     * the next one.
     */
    private List<TimeSlot> timeSlots;
    /**
     * The host activity, cast in onAttach; the load callbacks and onResume call it without a null
     * check.
     */
    private AvailabilityActivity activity;
    private String date = "now";
    /**
     * -1 means no category, and loadTimeSlots makes no request for it. Note that onCreate
     * overwrites it with the argument value, which is 0 when the key is missing.
     */
    private long categoryId = -1;
    private boolean filtered;

    /**
     * With a non-empty list, a new adapter and scroll listener are installed on every call.
     * Otherwise the list is hidden and the "no timeslots" message is shown.
     */
    private void showTimeSlots() {
        if (timeSlots != null && timeSlots.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            adapter = new TimeSlotAdapter(getActivity(), timeSlots, categoryId);
            listView.setAdapter(adapter);
            listView.setDivider(null);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Belongs to this listener instance, so the automatic expand happens once per
                // load, because each load installs a new listener.
                private boolean headerClicked;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (visibleItemCount > 0) {
                        View firstChild = view.getChildAt(0);
                        if (firstChild != null) {
                            if (!headerClicked) {
                                View header = firstChild.findViewById(R.id.timeslot_header);
                                if (header != null) {
                                    // When the category has exactly one slot, its header is
                                    // clicked programmatically, with the click sound off, so that
                                    // the only slot opens already expanded.
                                    if (timeSlots.size() == 1) {
                                        header.setSoundEffectsEnabled(false);
                                        header.performClick();
                                        headerClicked = true;
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else {
            listView.setVisibility(View.GONE);
            noTimeslotsMessage.setVisibility(View.VISIBLE);
        }
    }

    private void refreshList() {
        loadTimeSlots();
    }

    public static AvailabilityListFragment newInstance(Bundle args) {

        AvailabilityListFragment fragment = new AvailabilityListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void showDialog(DialogFragment dialog) {
        if (getFragmentManager() != null) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, "Dialog");
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Timber.w(e, "Error opening a dialog.");
            }
        }
    }

    // SwipeFreshLayout On-Refresh Listener
    @Override
    public void onRefresh() {
        loadTimeSlots();
    }

    /**
     * Pull-to-refresh, onResume and refreshList all call this. It hides the list and the message,
     * then shows the progress view until a callback answers.
     */
    public void loadTimeSlots() {
        noTimeslotsMessage.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);

        // The list is cleared and the adapter notified, so old rows vanish while the new request
        // runs.
        if (timeSlots != null) {
            timeSlots.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (categoryId == -1) {
            return;
        }


        DataManager.getInstance().requestAvailabilityForDate(categoryId, new ServerCallback() {
            @Override
            public void onSuccess(Object response) {
                // Clearing "anywhere" here means a later onResume with the map fragment visible
                // will skip reloading.
                FilterManager.getInstance().setAnywhere(false);
                timeSlots = (List<TimeSlot>) response;

                showTimeSlots();
                progressContainer.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setVisibility(View.VISIBLE);

                // The activity is given the same list instance the adapter holds, so the
                // activity's other view shows these slots too.
                activity.instructFragmentToUpdateRecyclerView(timeSlots);
                activity.stopLoading();

                // Stays true for an empty list or when every slot has zero availabilities. For
                // example, counts 0, 0, 2 make the loop break at the third slot and hide the
                // panel.
                boolean noTimeSlots = true;

                for (int i = 0; i < timeSlots.size(); i++) {
                    if (timeSlots.get(i).getAvailabilities().size() > 0) {
                        noTimeSlots = false;
                        break;
                    }
                }

                if (noTimeSlots) {
                    noResultContainer.setVisibility(View.VISIBLE);

                    noResultContainer.findViewById(R.id.no_result_search_again)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // "Search again" finishes the activity, returning to whatever
                                    // screen started it.
                                    getActivity().finish();
                                }
                            });
                } else {
                    noResultContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(MatrixServerError error) {

                // Loading state is cleared on every error before the status is checked, so the
                // spinner never stays up.
                progressContainer.setVisibility(View.GONE);

                swipeRefresh.setRefreshing(false);
                swipeRefresh.setVisibility(View.VISIBLE);
                activity.stopLoading();

                // Authentication errors show no dialog here
                if (error.getStatus() == 1) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("Title", "Server Error");
                bundle.putString("Message", error.getMessage());

                DialogFragment dialog = new ConfirmDialogFragment();
                dialog.setArguments(bundle);
                showDialog(dialog);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            // Throws ClassCastException if the host is not an AvailabilityActivity.
            activity = (AvailabilityActivity) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including timeSlots and categoryId, across
        // configuration changes instead of being recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle args = getArguments();

        // The arguments must not be null. For absent keys Bundle returns 0, null and false.
        categoryId = args.getLong("category");
        date = args.getString("date");
        filtered = args.getBoolean("filtered");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_availability, container, false);

        swipeRefresh = (CustomSwipeToRefresh) v.findViewById(R.id.swipe_refresh_layout);
        progressContainer = (FrameLayout) v.findViewById(R.id.attendee_progress);
        listView = (ExpandingTimeSlotListView) v.findViewById(R.id.availability_expanding_list_view);
        noTimeslotsMessage = (TextView) v.findViewById(R.id.no_timeslots_message);
        noResultContainer = (LinearLayout) v.findViewById(R.id.no_result_container);

        // Apply listener to SwipeFreshLayout for onRefresh events
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.matrix_blue,
                R.color.matrix_emerald);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        FilterManager filterManager = FilterManager.getInstance();
        boolean refresh = true;
        // The refresh is skipped only when the visible fragment is the map fragment and
        // FilterManager reports "anywhere" as false.
        Fragment fragment = activity.getVisibleFragment();
        if (fragment != null) {
            if (fragment instanceof AvailabilityMapFragment) {
                if (!filterManager.isAnywhere()) {
                    refresh = false;
                }
            }
        }
        if (refresh) {
            // Posting to the handler runs the reload after onResume has returned, not during the
            // lifecycle call.
            new Handler().post(() -> refreshList());
        } else {
            // No load follows to end the loading state the activity's resume started.
            activity.stopLoading();
        }
    }

    @Override
    public void onStop() {

        // The date string is passed to cancelRequests when present, so requests under that key do
        // not deliver after the fragment stops.
        if (date != null) {
            DataManager.getInstance().cancelRequests(date);
        }
        super.onStop();
    }
}
