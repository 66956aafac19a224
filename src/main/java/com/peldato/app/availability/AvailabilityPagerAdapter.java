package com.peldato.app.availability;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import b.p.a.b_2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Pager with a single page holding the list for one category.
 */
public class AvailabilityPagerAdapter extends b_2 {

    private DateFormat headerDateFormat = new SimpleDateFormat("EEE, dd MMMM", Locale.UK);
    private DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
    private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.UK);
    /**
     * Always replaced by the constructor argument.
     */
    private long categoryId = 1;


    public AvailabilityPagerAdapter(FragmentManager fm, long categoryId) {
        super(fm);
        this.categoryId = categoryId;
    }

    @Override
    public Fragment m(int position) {
        Bundle args = new Bundle();
        args.putLong("category", categoryId);
        return AvailabilityListFragment.newInstance(args);
    }

    @Override
    public int c() {
        // Exactly one page regardless of position.
        return 1;
    }
}
