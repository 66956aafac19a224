package com.peldato.app.availability;

import com.peldato.app.model.FloorplanRecyclerItem;

import java.util.Comparator;

/**
 * A stateless singleton that orders floorplan items by title, ignoring case (the second
 * ordering, after FloorplanPrimaryComparator).
 */
public final class FloorplanSecondaryComparator implements Comparator<FloorplanRecyclerItem> {
    public static final FloorplanSecondaryComparator INSTANCE = new FloorplanSecondaryComparator();

    private FloorplanSecondaryComparator() {
    }

    @Override
    public final int compare(FloorplanRecyclerItem first, FloorplanRecyclerItem second) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(first.getTitle()), String.valueOf(second.getTitle()));
    }
}
