package com.peldato.app.booking;

import com.peldato.app.model.ExtraRequest;

import java.util.Comparator;

/**
 * Orders extra requests by text, ignoring case, as EditBookingFragment sorts them; a single shared
 * instance is enough.
 */
public final class ExtraRequestComparator implements Comparator<ExtraRequest> {
  public static final ExtraRequestComparator INSTANCE = new ExtraRequestComparator();

  private ExtraRequestComparator() {}

  @Override
  public final int compare(ExtraRequest first, ExtraRequest second) {
    // A null text throws NullPointerException; texts differing only in case compare as equal, e.g.
    // "Tea" and "tea".
    return first.getText().compareToIgnoreCase(second.getText());
  }
}
