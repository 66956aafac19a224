/*
 * Shows a list of floorplans under one image header item and passes taps on to the host
 * AvailabilityActivity. onCreateView binds the views, then fills the shared items list from
 * DataManager, sorting enabled floorplans first, and attaches a FloorplanAdapter over that same
 * list. Adapter positions index items directly, so onItemClick and refresh work on exactly what
 * the adapter shows. refresh does nothing until onCreateView has built the adapter.
 */
package com.peldato.app.availability;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldato.app.R;
import com.peldato.app.model.FloorplanRecyclerItem;
import com.peldato.app.network.DataManager;

import timber.log.Timber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays available floorplans.
 *
 */

public class AvailabilityFloorplanFragment extends Fragment implements FloorplanAdapter.FloorplanItemClickListener {

    RecyclerView recyclerView;

    FloorplanAdapter adapter;
    /**
     * Backing list shared with the adapter: index 0 is always the IMAGE header and the rest are
     * floorplans, so an adapter position is also an index here.
     */
    private ArrayList<FloorplanRecyclerItem> items;

    ImageView listImageView;

    TextView listTextView;

    ImageView filterImageView;

    TextView filterTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_availability_select_floorplan, null, false);
        bindViews(rootView);
        setUpViews();
        return rootView;
    }

    private void bindViews(@NonNull final View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.floorplan_recyclerview);
        listImageView = (ImageView) rootView.findViewById(R.id.availability_list_image);
        listTextView = (TextView) rootView.findViewById(R.id.availability_list);
        filterImageView = (ImageView) rootView.findViewById(R.id.availability_filter_image);
        filterTextView = (TextView) rootView.findViewById(R.id.availability_filter_text);
    }

    private void setUpViews() {
        setUpList();
        setClickListeners();
    }

    private void setClickListeners() {
        // The list icon and its label both clear the back stack, and both filter views open the
        // filter screen; the handlers' casts require the host activity to be an
        // AvailabilityActivity.
        final View.OnClickListener onClickItem = this::onClearBackstackClick;
        listImageView.setOnClickListener(onClickItem);
        listTextView.setOnClickListener(onClickItem);
        final View.OnClickListener onClickFilter = this::onFilterClick;
        filterImageView.setOnClickListener(onClickFilter);
        filterTextView.setOnClickListener(onClickFilter);
    }

    private void setUpList(){
        items = new ArrayList<>();

        // The header is added first so it renders at position 0, above every floorplan.
        final FloorplanRecyclerItem imageItem = new FloorplanRecyclerItem();
        imageItem.setHeaderType("IMAGE");
        items.add(imageItem);

        final List<FloorplanRecyclerItem> floorplanItems = DataManager.getInstance().getFloorplanItems();

        // Enabled floorplans first
        Collections.sort(floorplanItems, (first, second) -> Boolean.compare(!first.isEnabled(), !second.isEnabled()));
        // Boolean.compare orders false before true, so negating isEnabled moves enabled items
        // forward; the sort is stable, so [A off, B on, C on] becomes [B, C, A] before being
        // appended after the header.
        items.addAll(floorplanItems);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets this same items list, which refresh later edits in place before
        // notifying it.
        adapter = new FloorplanAdapter(getActivity(), items);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void onClearBackstackClick(final View v){
        ((AvailabilityActivity)getActivity()).clearBackstack();
    }

    private void onFilterClick(final View v){
        ((AvailabilityActivity)getActivity()).goToFilterActivity();
    }

    @Override
    public void onItemClick(final View v, final int position) {
        final Bundle bundle = new Bundle();
        // The position comes from the adapter and indexes items directly, with the header counted
        // at 0.
        final FloorplanRecyclerItem floorplanRecyclerItem = items.get(position);
        bundle.putString("floorplanTitle", floorplanRecyclerItem.getTitle());
        bundle.putString("floorplanSubTitle", floorplanRecyclerItem.getSubtitle());
        try {
            // The floorplan is serialised to JSON with Jackson so it can travel in the Bundle as a
            // string.
            bundle.putString("floorplanJson", new ObjectMapper().writeValueAsString(floorplanRecyclerItem.getFloorplan()));
        } catch (IOException e) {
            // On a serialisation failure the error is only logged, the bundle has no floorplanJson
            // entry, and navigation to the map still goes ahead.
            Timber.e(e);
        }
        ((AvailabilityActivity)getActivity()).goToMapFragment(bundle, true);
    }

    public void refresh() {
        // adapter is set only in setUpList, so a refresh before onCreateView is skipped instead of
        // reaching a null items list.
        if(adapter != null) {
            // Keep the header item, replace the floorplans
            items.subList(1, items.size()).clear();

            final List<FloorplanRecyclerItem> floorplanItems = DataManager.getInstance().getFloorplanItems();

            // Enabled floorplans first
            Collections.sort(floorplanItems, (first, second) -> Boolean.compare(!first.isEnabled(), !second.isEnabled()));
            items.addAll(floorplanItems);

            // Redraws every row, since the list was cleared and refilled in place.
            adapter.notifyDataSetChanged();
        }
    }
}
