package com.peldato.app.availability;

import com.peldato.app.model.FloorplanRecyclerItem;

import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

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

    /**
     * Java's default Comparator methods, forwarded to java.util.Comparator's defaults.
     */
    @Override
    public Comparator reversed() {
        return Comparator.super.reversed();
    }

    @Override
    public Comparator thenComparing(Function function) {
        return Comparator.super.thenComparing(function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator.super.thenComparing(function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator.super.thenComparing(comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator.super.thenComparingDouble(toDoubleFunction);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator.super.thenComparingInt(toIntFunction);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator.super.thenComparingLong(toLongFunction);
    }
}
