package com.peldato.app.booking;

import com.peldato.app.model.ExtraRequest;

import java.util.Comparator;

/**
 * Orders extra requests by delegating to a synthetic accessor of EditBookingFragment; a single
 * shared instance is enough.
 */
public final class ExtraRequestComparator2 implements Comparator<ExtraRequest> {
  public static final ExtraRequestComparator2 INSTANCE = new ExtraRequestComparator2();

  private ExtraRequestComparator2() {}

  @Override
  public final int compare(ExtraRequest first, ExtraRequest second) {
    // All ordering logic lives in EditBookingFragment, so changing the order there changes it here
    // too.
    return EditBookingFragment.access$1000(first, second);
  }
}
