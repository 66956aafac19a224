/*
 * Feeds a RecyclerView of floorplan entries, choosing one of four layouts per item.
 * getItemViewType maps an "IMAGE" or "TEXT" header type to 0 or 1, and otherwise maps the enabled
 * flag to 2 or 3. onCreateViewHolder inflates the matching layout. Taps go to an optional
 * FloorplanItemClickListener with the adapter position.
 */
package com.peldato.app.availability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldato.app.R;
import com.peldato.app.model.FloorplanRecyclerItem;

import java.util.List;

public class FloorplanAdapter extends RecyclerView.Adapter<FloorplanAdapter.FloorplanViewHolder> {

    private List<FloorplanRecyclerItem> items;
    private LayoutInflater inflater;
    private FloorplanItemClickListener itemClickListener;

    public interface FloorplanItemClickListener {
        void onItemClick(View view, int position);
    }
    public class FloorplanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView subtitleView;
        TextView noFloorplanTextView;

        FloorplanViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            noFloorplanTextView = (TextView) itemView.findViewById(R.id.noFloorplanText);

            // Click handling is attached only to views that have both a title and a subtitle and
            // no no-floorplan text. Whether an item can be tapped therefore depends on which ids
            // its layout contains.
            if (titleView != null && subtitleView != null && noFloorplanTextView == null) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout change
                // is pending, so listeners can receive -1.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public FloorplanAdapter(Context context, List<FloorplanRecyclerItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public FloorplanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View image = inflater.inflate(R.layout.recycler_item_floorplan_header, parent, false);
                return new FloorplanViewHolder(image);
            case 1:
                View text = inflater.inflate(R.layout.recycler_item_floorplan_header_text, parent, false);
                return new FloorplanViewHolder(text);
            case 2:
                View item = inflater.inflate(R.layout.recycler_item_floorplan, parent, false);
                return new FloorplanViewHolder(item);
            case 3:
                View disabledItem = inflater.inflate(R.layout.recycler_item_floorplan_disabled, parent, false);
                return new FloorplanViewHolder(disabledItem);
            default:
                return null;
        }

    }

    @Override
    public void onBindViewHolder(FloorplanViewHolder holder, int position) {

        FloorplanRecyclerItem item = items.get(position);

        // Position 0 is never bound, so the first item shows its layout as inflated. Items from
        // position 1 on must use a layout with title and subtitle views.
        if (position > 0) {
            holder.titleView.setText(item.getTitle());

            // An empty subtitle hides its view. The else branch makes it visible again, because a
            // recycled holder may have hidden it earlier.
            if (item.getSubtitle().isEmpty()) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setText(item.getSubtitle());
                holder.subtitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        FloorplanRecyclerItem item = items.get(position);

        // Header types are matched exactly and case-sensitively; any other header type falls
        // through to the enabled check.
        if (item.getHeaderType() != null && item.getHeaderType().equals("IMAGE")) {
            return 0;
        }
        if (item.getHeaderType() != null && item.getHeaderType().equals("TEXT")) {
            return 1;
        }
        if (item.isEnabled()) {
            return 2;
        }
        if (!item.isEnabled()) {
            return 3;
        }

        return -1;
    }

    public void setOnItemClickListener(FloorplanItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
