/*
 * Handles header clicks on rows with two or more availabilities, and reads the expanding layout's
 * visibility to choose between opening and closing the row. To open a row, it hides the count
 * label, shows the up icon, posts a 200 ms scroll that brings the row to the top, and posts the
 * fill 250 ms later. To close a row, it posts the collapse and restores the count label and down
 * icon. It uses the same holder, slot and position that getView bound to the row.
 */
package com.peldato.app.availability;

import android.view.View;
import android.view.ViewGroup;

import com.peldato.app.R;
import com.peldato.app.model.TimeSlot;

class ExpandToggleListener implements View.OnClickListener {
    final TimeSlotAdapter adapter;
    final ViewGroup group;
    final TimeSlotViewHolder holder;
    final int position;
    final TimeSlot slot;

    ExpandToggleListener(TimeSlotAdapter timeSlotAdapter, ViewGroup viewGroup, TimeSlotViewHolder timeSlotViewHolder, int position, TimeSlot timeSlot) {
        this.adapter = timeSlotAdapter;
        this.group = viewGroup;
        this.holder = timeSlotViewHolder;
        this.position = position;
        this.slot = timeSlot;
    }

    @Override
    public void onClick(View view) {
        // The parent from getView must be an ExpandingTimeSlotListView, or this cast throws
        // ClassCastException.
        final ExpandingTimeSlotListView expandingTimeSlotListView = (ExpandingTimeSlotListView) this.group;
        if (this.holder.expandingLayout.getVisibility() == View.GONE) {
            this.holder.moreNumber.setVisibility(View.GONE);
            this.holder.moreText.setVisibility(View.GONE);
            this.holder.moreImage.setImageResource(R.drawable.ic_expand_circle_up);
            expandingTimeSlotListView.post(new ScrollToRowRunnable(this, expandingTimeSlotListView));
            // The 250 ms delay is longer than the 200 ms scroll posted just before it, so the row
            // is filled after the scroll has had time to run.
            expandingTimeSlotListView.postDelayed(new ExpandRowRunnable(this, expandingTimeSlotListView), 250L);
        } else {
            expandingTimeSlotListView.post(new CollapseRowRunnable(this, expandingTimeSlotListView));
            this.holder.moreNumber.setVisibility(View.VISIBLE);
            this.holder.moreText.setVisibility(View.VISIBLE);
            // Resets the count label to the white that getView uses, so reopened and freshly bound
            // rows look the same.
            this.holder.moreNumber.setTextColor(this.adapter.activity.getResources().getColor(R.color.white));
            this.holder.moreText.setTextColor(this.adapter.activity.getResources().getColor(R.color.white));
            this.holder.moreImage.setImageResource(R.drawable.ic_expand_circle_down);
        }
    }
}
