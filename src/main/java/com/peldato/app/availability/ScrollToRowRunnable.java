/*
 * Posted first when a row opens; it smooth-scrolls the list over 200 ms so the clicked position
 * sits at the top, with offset 0.
 */
package com.peldato.app.availability;

class ScrollToRowRunnable implements Runnable {
    final ExpandToggleListener toggleListener;
    final ExpandingTimeSlotListView listView;

    ScrollToRowRunnable(ExpandToggleListener toggleListener, ExpandingTimeSlotListView listView) {
        this.toggleListener = toggleListener;
        this.listView = listView;
    }

    @Override
    public void run() {
        this.listView.smoothScrollToPositionFromTop(this.toggleListener.position, 0, 200);
    }
}
