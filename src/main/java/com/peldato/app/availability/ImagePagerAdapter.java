package com.peldato.app.availability;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * The adapter reports urls.size() + 2 pages. Page 0 shows the last image and page size+1 shows the
 * first one. An empty list would fail in getItem, so callers must pass at least one URL.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<String> urls = new ArrayList<>();

    public ImagePagerAdapter(FragmentManager fm,  ArrayList<String> urls) {
        super(fm);
        this.urls = urls;
    }

    // Two extra pages wrap around the real ones
    @Override
    public int getCount() {
        return urls.size() + 2;
    }

    @Override
    public Fragment getItem(int position) {

        int newPosition = 0;
        if (position == 0) {

            newPosition = urls.size() - 1;

        } else if (position == urls.size() + 1) {

            newPosition = 0;

        } else {

            // The real pages are shifted by one because of the leading copy page.
            newPosition = position - 1;

        }

        return FullImageFragment.newInstance(urls.get(newPosition));
    }
}
