package com.peldato.app.availability;

import com.peldato.app.model.FloorplanRecyclerItem;

import java.util.Comparator;

/**
 * A stateless singleton that orders floorplan items with enabled ones (those with a plan)
 * first.
 */
public final class FloorplanPrimaryComparator implements Comparator<FloorplanRecyclerItem> {
    public static final FloorplanPrimaryComparator INSTANCE = new FloorplanPrimaryComparator();

    private FloorplanPrimaryComparator() {
    }

    @Override
    public final int compare(FloorplanRecyclerItem first, FloorplanRecyclerItem second) {
        return Boolean.compare(!first.isEnabled(), !second.isEnabled());
    }
}
