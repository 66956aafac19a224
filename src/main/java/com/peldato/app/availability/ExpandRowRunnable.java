/*
 * Runs 250 ms after a row is toggled open and asks the list view to fill the row's parent layout
 * with the clicked slot.
 */
package com.peldato.app.availability;

class ExpandRowRunnable implements Runnable {
    final ExpandToggleListener toggleListener;
    final ExpandingTimeSlotListView listView;

    ExpandRowRunnable(ExpandToggleListener toggleListener, ExpandingTimeSlotListView listView) {
        this.toggleListener = toggleListener;
        this.listView = listView;
    }

    @Override
    public void run() {
        this.listView.populateExpandedSlots(this.toggleListener.holder.parentLayout, this.toggleListener.slot);
    }
}
