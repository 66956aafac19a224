/*
 * Pages availability lists for a single category; the pager always has exactly one page. That page
 * is a new AvailabilityListFragment whose argument bundle holds only the category id under
 * "category".
 */
package com.peldato.app.availability;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AvailabilityPagerAdapter extends FragmentStatePagerAdapter {

    private DateFormat headerDateFormat = new SimpleDateFormat("EEE, dd MMMM", Locale.UK);
    private DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
    private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.UK);
    private long categoryId = 1;


    public AvailabilityPagerAdapter(FragmentManager fm, long categoryId) {
        super(fm);
        this.categoryId = categoryId;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putLong("category", categoryId);
        // FragmentStatePagerAdapter may destroy this fragment and call getItem again, which
        // creates another fresh instance.
        return AvailabilityListFragment.newInstance(args);
    }

    @Override
    public int getCount() {
        return 1;
    }
}
