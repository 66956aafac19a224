/*
 * Shown when there are no floorplans, offering two ways out: go back or open the filter. Each
 * choice has an image and a text view, and both run the same handler.
 */
package com.peldato.app.availability;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldato.app.R;

public class NoFloorplansFragment extends Fragment {

    private TextView listText;
    private TextView filterText;
    private ImageView filterImage;
    private ImageView listImage;

    private void bindViews(View v) {
        listImage = (ImageView) v.findViewById(R.id.availability_list_image);
        listText = (TextView) v.findViewById(R.id.availability_list);
        filterImage = (ImageView) v.findViewById(R.id.availability_filter_image);
        filterText = (TextView) v.findViewById(R.id.availability_filter_text);
    }

    private void initViews() {
        bindClickListeners();
    }

    private void bindClickListeners() {

        listImage.setOnClickListener(v -> onBackClick(v));
        listText.setOnClickListener(v -> onBackClick(v));

        filterImage.setOnClickListener(v -> onFilterClick(v));
        filterText.setOnClickListener(v -> onFilterClick(v));
    }

    private void onBackClick(View v) {
        // Delegates to the activity's back handling, returning to the previous screen or fragment.
        getActivity().onBackPressed();
    }

    private void onFilterClick(View v) {
        // Throws ClassCastException if the host is not an AvailabilityActivity.
        AvailabilityActivity activity = (AvailabilityActivity) getActivity();
        activity.goToFilterActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with no parent, so the root view's layout_ parameters are not
        // applied until the view is added to a container.
        View view = inflater.inflate(R.layout.fragment_availability_no_floorplans, null, false);

        bindViews(view);
        initViews();

        return view;
    }
}
