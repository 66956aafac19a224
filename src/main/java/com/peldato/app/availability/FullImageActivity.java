/*
 * Shows full-size images in a swipeable pager that loops. The image list and starting index come
 * from the intent. The pager's first and last pages are copies of the last and first images, so
 * the real images sit on pages 1 to size. A page listener jumps from either copy to its real page
 * without animation, so swiping past either end wraps around.
 */
package com.peldato.app.availability;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.peldato.app.EditBookingRedirectActivity;
import com.peldato.app.R;

import java.util.ArrayList;

public class FullImageActivity extends EditBookingRedirectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_image);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // A zero-based index into urls; it defaults to the first image.
        int selectedPosition = getIntent().getIntExtra("position", 0);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");

        // With a missing or empty list no adapter is set, since the adapter needs at least one
        // URL.
        if (urls != null && urls.size() > 0 ) {
            ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            if (pager != null) {

                pager.setAdapter(adapter);
                // Real images start at page 1, so index 2 of five URLs opens page 3.
                pager.setCurrentItem(selectedPosition + 1);

                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {

                        // The first and last pages are wrap-around copies, jump to the real page
                        if (position == 0) {
                            // With three URLs, page 0 shows the third image and jumps to page 3,
                            // and page 4 shows the first and jumps to page 1.
                            pager.setCurrentItem(urls.size(), false);
                        } else if (position == urls.size() + 1) {
                            pager.setCurrentItem(1, false);
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });



            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // As in the details screen, home finishes and then still falls through to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);

    }
}
