/*
 * Feeds a grid with one cell per Facility, showing its text and an icon looked up from its kind.
 * getView reuses a recycled cell when one is given and caches a FacilityViewHolder in the view's
 * tag, so each cell looks up its child views only once.
 */
package com.peldato.app.availability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.model.Facility;

import java.util.List;

/**
 * This Adapter is used to display the gridview of facilities.
 *
 */

public final class FacilityGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Facility> facilities;

    public FacilityGridAdapter(final Context context, final List<Facility> items) {
        inflater = LayoutInflater.from(context);
        facilities = items;
    }

    @Override
    public int getCount() {
        return facilities.size();
    }

    @Override
    public Object getItem(int position) {
        return facilities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the facility if
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if(convertView == null) {
            view = inflater.inflate(R.layout.griditem_facility, parent, false);
        } else {
            view = convertView;
        }

        // A recycled cell already carries its holder in the tag; only a freshly inflated one needs
        // a new holder.
        FacilityViewHolder holder = (FacilityViewHolder) view.getTag();
        if (holder == null) {
            holder = new FacilityViewHolder(view);
            view.setTag(holder);
        }

        final Facility item = (Facility) getItem(position);
        holder.name.setText(item.getText());
        holder.icon.setImageResource(ResourceMapper.getFacilityIcon(item.getKind()));
        // Visibility is set in both branches because a recycled cell may still be hidden from an
        // earlier OTHER facility.
        if(item.getKind().label().equals("OTHER")) {
            holder.icon.setVisibility(View.INVISIBLE);
        }else {
            holder.icon.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
