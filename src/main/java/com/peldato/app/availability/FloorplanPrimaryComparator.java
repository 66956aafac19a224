package com.peldato.app.availability;

import com.peldato.app.model.FloorplanRecyclerItem;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

/**
 * A stateless singleton that orders floorplan items by calling the ordering logic in
 * FloorplanOverlayActivity. Both arguments must be FloorplanRecyclerItem, or the casts throw
 * ClassCastException.
 */
public final class FloorplanPrimaryComparator implements Comparator, j$.util.Comparator {
    public static final FloorplanPrimaryComparator INSTANCE = new FloorplanPrimaryComparator();

    private FloorplanPrimaryComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return FloorplanOverlayActivity.access$900((FloorplanRecyclerItem) obj, (FloorplanRecyclerItem) obj2);
    }

    /**
     * Java's default Comparator methods, forwarded through the j$ helpers, so reversing and
     * chaining behave the same on runtimes with or without those defaults.
     */
    @Override
    public Comparator reversed() {
        return Comparator$_CC.$default$reversed(this);
    }

    @Override
    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator$_CC.$default$thenComparingDouble(this, toDoubleFunction);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator$_CC.$default$thenComparingInt(this, toIntFunction);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator$_CC.$default$thenComparingLong(this, toLongFunction);
    }
}
