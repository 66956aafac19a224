/*
 * Builds a sorted copy of the floor list held by DataManager and shows it through an inner adapter
 * that dims and disables floors marked not enabled. A tap stores the chosen floor's title,
 * subtitle and plan as JSON in shared preferences, then closes. The static flag on
 * AvailabilityActivity and the "Floorplan" preferences carry the outcome back; no activity result
 * is set.
 */
package com.peldato.app.availability.floorplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldato.app.R;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.availability.FloorplanPrimaryComparator;
import com.peldato.app.availability.FloorplanSecondaryComparator;
import com.peldato.app.model.FloorplanRecyclerItem;
import com.peldato.app.network.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Lists the floors of the last search, those with a plan first, and lets one with a plan be
 * picked. The pick goes to the "Floorplan" preferences, where AvailabilityActivity.onResume finds
 * it and opens that floor's map; closing without a pick leaves the search as it was.
 */
public class ChangeFloorActivity extends AppCompatActivity {

    /**
     * A private copy, so sorting it leaves DataManager's list order untouched; the adapter and
     * click handler index into this same list, so positions match.
     */
    private final List<FloorplanRecyclerItem> floors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells AvailabilityActivity.onResume not to reload the search when this screen closes.
        AvailabilityActivity.changeFloorplanActivityOpened = true;
        setContentView(R.layout.activity_change_floor);
        setTitle("Change floor");

        floors.addAll(DataManager.getInstance().getFloorplanItems());
        Collections.sort(floors, FloorplanPrimaryComparator.INSTANCE.thenComparing(FloorplanSecondaryComparator.INSTANCE));

        ListView list = findViewById(R.id.change_floor_list);
        list.setAdapter(new FloorAdapter());
        // Taps on disabled rows never arrive here, because the adapter reports them as not
        // enabled, so selectFloor only sees enabled floors.
        list.setOnItemClickListener((parent, view, position, id) -> selectFloor(floors.get(position)));
    }

    private void selectFloor(FloorplanRecyclerItem item) {
        SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences("Floorplan", Context.MODE_PRIVATE).edit();
        editor.putString("floorplanTitle", item.getTitle());
        editor.putString("floorplanSubTitle", item.getSubtitle());
        try {
            // If the plan cannot be written as JSON, the error is logged and the title and
            // subtitle are still committed without it.
            editor.putString("floorplanJson", new ObjectMapper().writeValueAsString(item.getFloorplan()));
        } catch (JsonProcessingException e) {
            Timber.e(e);
        }
        // commit() writes synchronously, so the pick is stored before finish() hands control back
        // to AvailabilityActivity.
        editor.commit();
        finish();
    }

    private class FloorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return floors.size();
        }

        @Override
        public Object getItem(int position) {
            return floors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return floors.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry the last floor's state, so every field, the notice's visibility
            // and the alpha are set on each call; disabled floors are drawn at half opacity.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.row_change_floor, parent, false);
            FloorplanRecyclerItem item = floors.get(position);
            ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.subtitle)).setText(item.getSubtitle());
            view.findViewById(R.id.noFloorplanText).setVisibility(item.isEnabled() ? View.GONE : View.VISIBLE);
            view.setAlpha(item.isEnabled() ? 1f : 0.5f);
            return view;
        }
    }
}
