/*
 * Full-screen dialog where the user picks search locations from a tree. onCreateDialog copies the
 * filter's locations into the shared LocationSelection, and onStart requests the category's
 * locations and builds nested LocationTreeView rows. Edits change LocationSelection only: OK
 * copies it into FilterManager and refreshes the host, while cancel just dismisses.
 */
package com.peldato.app.filter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.R;
import com.peldato.app.model.Category;
import com.peldato.app.model.Location;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;

import timber.log.Timber;

import java.util.List;

/**
 * Dialog view for the entire locations section view.
 */
public class LocationPickerDialog extends DialogFragment{

    private LinearLayout buttonsLayout;
    private LinearLayout listLayout;
    private View anywhereLayout;
    private CheckBox anywhereCheckBox;
    private ScrollView scrollView;
    private FrameLayout progressLayout;

    /**
     * Last list received from the server, reused to rebuild the tree when anywhere is ticked.
     */
    private List<Location> locations;
    private String locationKind;
    private long categoryId = 1;

    /**
     * Controls the scroll of the locations list view.
     */
    LocationTreeView.OnLocationClickedListener locationClickListener = new LocationTreeView.OnLocationClickedListener() {
        /**
         * Scrolls the list so that the clicked location is in view.
         */
        @Override
        public void onLocationClicked(final View view) {
            // Deferred with post so the positions are read on a later pass of the UI thread rather
            // than during the click.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);

                    int y = location[1];
                    int h = view.getHeight();

                    // The scroll view's visible height; y becomes the bottom of the clicked row.
                    int scrollableHeight = scrollView.getBottom() - scrollView.getTop();
                    y += h;
                    int scrollVal = scrollableHeight - y;
                    int scrollViewY = scrollView.getTop() - location[1];

                    // Scrolls only when the row's bottom passes the scroll view's height. With
                    // height 800, top 100 and row y 700: h 200 gives scrollVal -100 and
                    // scrollViewY -600, so it scrolls 100; h 1000 gives -900, which is beyond 600,
                    // so it scrolls 575.
                    if (scrollVal < 0) {
                        if (Math.abs(scrollVal) > Math.abs(scrollViewY)) {
                            scrollView.smoothScrollBy(0, Math.abs(scrollViewY) - 25);
                        } else {
                            scrollView.smoothScrollBy(0, Math.abs(scrollVal));
                        }
                    }
                }
            });
        }

        @Override
        public void onAnywhereChanged(boolean isAnywhere) {
            // Shows the anywhere box ticked when the tree reports true, and hides it unticked
            // otherwise.
            if (isAnywhere) {
                anywhereCheckBox.setChecked(true);
                anywhereCheckBox.setVisibility(View.VISIBLE);
            } else {
                anywhereCheckBox.setChecked(false);
                anywhereCheckBox.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * OK button handler.
     */
    private void onOkClicked(View view) {
        // Refills the filter's own array entry by entry rather than sharing LocationSelection's.
        // The host must be a FilterActivity, which refreshes before the dialog closes.
        LongSparseArray<Location> locations = LocationSelection.getInstance().getLocations();

        FilterManager.getInstance().clearLocations();

        for (int i=0;i<locations.size();i++) {
            FilterManager.getInstance().addLocation(locations.get(locations.keyAt(i)));
        }

        ((FilterActivity) getActivity()).refreshFilters();

        dismiss();
    }


    /**
     * Anywhere Check Changed.
     */
    private void onAnywhereCheckChanged(View view) {
        LocationSelection selection = LocationSelection.getInstance();

        // With locations selected, a click keeps the list layout's first two children, removes the
        // tree rows, clears the selection and rebuilds an unticked tree from the cached list. With
        // nothing selected, the box is forced back to ticked.
        if (selection.getLocations().size() > 0) {
            // reset
            listLayout.removeViews(2, listLayout.getChildCount() - 2);
            selection.clearLocations();

            anywhereCheckBox.setVisibility(View.VISIBLE);

            buildLocationTree(listLayout, locations);
        } else {
            anywhereCheckBox.setChecked(true);
        }
    }

    /**
     * When Anywhere is pressed, default CheckBox
     */
    private void onAnywhereClicked(View view) {
        // Forwards a tap on the row to the checkbox, whose listener then runs
        // onAnywhereCheckChanged.
        anywhereCheckBox.performClick();
    }

    private void showErrorDialog(DialogFragment dialog) {

        // commitAllowingStateLoss avoids the exception a plain commit throws after state is saved;
        // other failures are only logged.
        if (getFragmentManager() != null) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, "Dialog");
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Timber.e(e, "Error opening a dialog.");
            }
        }
    }

    /**
     * Once we have a list of all available locations, create the views in a tree.
     */
    void buildLocationTree(LinearLayout parent, List<Location> locations) {

        // Recurses depth-first. Top-level rows go into the list layout at level 1, and each child
        // goes into its parent tree view one level deeper, with its label indented 15 dp more than
        // the parent's; a level-3 label gets 30 dp plus the level-1 label's own padding.
        if (parent != null && locations != null && locations.size() > 0) {
            for (int i=0;i<locations.size();i++) {
                LocationTreeView view = new LocationTreeView(getActivity());

                view.setOnLocationClickedListener(locationClickListener);
                view.bind(locations.get(i), parent);

                if (parent instanceof LocationTreeView) {
                    view.setLevel(((LocationTreeView)parent).getLevel() + 1);
                    TextView label = (TextView) view.findViewById(R.id.location_text);
                    TextView parentLabel = (TextView) parent.findViewById(R.id.location_text);
                    label.setPadding(AppUtils.dpToPx(15) + parentLabel.getPaddingLeft(), 0, 0, 0);

                    ((LocationTreeView) parent).addChildItem(view);
                } else {
                    view.setLevel(1);
                    parent.addView(view);
                }

                if (locations.get(i).getLocations().size() > 0) {
                    buildLocationTree(view, locations.get(i).getLocations());
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Seeds the working selection with a clone, so ticking rows changes only the copy until
        // OK.
        LocationSelection.getInstance().setLocations(FilterManager.getInstance().getLocations().clone());

        // Requires arguments; FilterListFragment sets "category" before showing the dialog.
        categoryId = getArguments().getLong("category");

        // If several categories share the id, the last match wins; with none, locationKind stays
        // null.
        for (Category category : DataManager.getInstance().getCategories()) {
            if (category.getId() == categoryId) {
                locationKind = category.getLocationKind().label();
            }
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//should be called before setContentView
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_location_picker, container);

        View ok = view.findViewById(R.id.ok_button);
        ok.setOnClickListener(v->{onOkClicked(v);});

        View cancel = view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.location_scrollview);
        listLayout = (LinearLayout) view.findViewById(R.id.location_list_layout);
        anywhereLayout = view.findViewById(R.id.location_anywhere_layout);
        anywhereCheckBox = (CheckBox) view.findViewById(R.id.filter_anywhere_checkbox);
        anywhereCheckBox.setOnClickListener(v->{onAnywhereCheckChanged(v);});
        anywhereLayout.setOnClickListener(v->{onAnywhereClicked(v);});

        buttonsLayout = (LinearLayout) view.findViewById(R.id.filter_bottom_buttons);
        progressLayout = (FrameLayout) view.findViewById(R.id.filter_progress);

        // The list and buttons stay hidden behind the progress view until the request in onStart
        // succeeds.
        buttonsLayout.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // Stretches the window to fill the screen; this is skipped when there is no dialog.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            dialog.getWindow().setLayout(width, height);
        }

        /* Data load */

        DataManager.getInstance().requestFilterLocations(new ServerCallback() {
            @Override
            public void onSuccess(Object object) {
                // A null result leaves the progress view showing. A list replaces the earlier tree
                // rows after the first two children, so repeated loads don't add duplicate rows.
                // Any exception, including a failed cast, is only logged.
                if (object != null) {
                    try {
                        locations = (List<Location>) object;
                        buttonsLayout.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        listLayout.removeViews(2, listLayout.getChildCount() - 2);
                        buildLocationTree(listLayout, locations);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }

            @Override
            public void onError(MatrixServerError error) {
                // The progress view is hidden but the list stays invisible, and a confirm dialog
                // shows the server message under "Server Error".
                progressLayout.setVisibility(View.GONE);

                Bundle args = new Bundle();
                args.putString("Title", "Server Error");
                args.putString("Message", error.getMessage());

                ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                fragment.setArguments(args);

                showErrorDialog(fragment);
            }
        }, categoryId);
    }
}
