/*
 * Runs collapseItem on the clicked row's parent layout when ExpandToggleListener posts it to the
 * list view's message queue.
 */
package com.peldato.app.availability;

class CollapseRowRunnable implements Runnable {
    final ExpandToggleListener toggleListener;
    final ExpandingTimeSlotListView listView;

    CollapseRowRunnable(ExpandToggleListener toggleListener, ExpandingTimeSlotListView listView) {
        this.toggleListener = toggleListener;
        this.listView = listView;
    }

    @Override
    public void run() {
        this.listView.collapseItem(this.toggleListener.holder.parentLayout);
    }
}
