/*
 * Shows the search filters of one category and keeps their rows in step with the shared
 * FilterManager. onCreate reads the category id, kind and source from the intent, titles the bar
 * with the category's plural name and adds FilterListFragment once. Resuming, a date event from
 * the bus, and calls from the row adapter and the duration picker all end in refreshFilters, which
 * copies FilterManager's state into the option values and asks the list's adapter to redraw. The
 * bus registration lasts from onStart to onStop, so dates are received only while the screen is
 * started.
 */
package com.peldato.app.filter;

import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.widget.ListView;

import com.peldato.app.EditBookingRedirectActivity;
import com.peldato.app.R;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.availability.DateSelectedEvent;
import com.peldato.app.model.Category;
import com.peldato.app.model.Location;
import com.peldato.app.network.DataManager;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

/**
 * The search filters of one category: date, time, duration, number of people, locations and
 * facilities, held in FilterManager. Search opens the availability list (when started from the
 * main screen) or returns to it, which then reloads with the filters.
 */
public class FilterActivity extends EditBookingRedirectActivity {

    /**
     * Intent keys shared with AvailabilityActivity, to which search forwards the same values.
     */
    public static final String CATEGORY_KEY = "category_key";
    public static final String CATEGORY_KIND = "category_kind";
    public static final String SOURCE = "source";

    private long categoryId;
    private String categoryKind;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        Bundle extras = getIntent().getExtras();
        // A missing category id falls back to 1.
        categoryId = extras.getLong(CATEGORY_KEY, 1L);
        categoryKind = extras.getString(CATEGORY_KIND);
        source = extras.getString(SOURCE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Without a loaded category list the bar keeps its default title; every category with
            // the matching id sets it, so the last match wins.
            if (!DataManager.isInstanceNull() && DataManager.getInstance().getCategories() != null) {
                for (Category category : DataManager.getInstance().getCategories()) {
                    if (category.getId() == categoryId) {
                        getSupportActionBar().setTitle(category.getNamePlural());
                    }
                }
            }
        }

        // On recreation the fragment manager restores the existing fragment, so a second copy is
        // not added.
        if (savedInstanceState == null) {
            FilterListFragment fragment = new FilterListFragment();
            Bundle args = new Bundle();
            args.putLong("category", categoryId);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.filter_container, fragment).commit();
        }

        findViewById(R.id.filter_search_button).setOnClickListener(v -> search());
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have changed FilterManager meanwhile, so the shown values are rebuilt
        // each time the screen comes back.
        refreshFilters();
    }

    /**
     * Rewrites the values shown on the rows from FilterManager, then redraws the list.
     */
    public void refreshFilters() {
        FilterManager manager = FilterManager.getInstance();
        // Sections or items not yet built are skipped rather than read.
        if (manager.getSections() != null) {
            for (FilterSection section : manager.getSections()) {
                if (section.getItems() == null) {
                    continue;
                }
                for (FilterOption option : section.getItems()) {
                    switch (option.getType()) {
                        case DATE:
                            option.setValue(manager.getDateLabel());
                            break;
                        case TIME:
                            option.setValue(manager.getTimeLabel());
                            break;
                        case INTERVAL:
                            // Duration shows Any until one has been picked; the stored interval
                            // indexes duration_names, so index 2 shows the third name.
                            option.setValue(manager.isDateSelected() ? getResources().getStringArray(R.array.duration_names)[manager.getInterval()] : "Any");
                            break;
                        case NUMBER:
                            // Zero people means no limit and shows Any.
                            option.setValue(manager.getNumberOfPeople() > 0 ? String.valueOf(manager.getNumberOfPeople()) : "Any");
                            break;
                        case OPTION:
                            option.setValue(getLocationsLabel(manager.getLocations()));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // The list may not exist yet, or have no adapter, while the fragment is being set up; the
        // adapter's notifyDataSetChanged also reloads its rows from FilterManager.
        ListView listView = (ListView) findViewById(R.id.list_view);
        if (listView != null && listView.getAdapter() != null) {
            ((FilterListAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    private String getLocationsLabel(LongSparseArray<Location> locations) {
        // For example, no locations gives All locations, one gives its name, and three gives 3
        // locations.
        if (locations == null || locations.size() == 0) {
            return "All locations";
        } else if (locations.size() == 1) {
            return locations.valueAt(0).getName();
        }
        return locations.size() + " locations";
    }

    /**
     * A date picked in DatePickerFragment keeps the filter's time of day.
     */
    public void onEvent(DateSelectedEvent event) {
        Calendar calendar = Calendar.getInstance();
        if (FilterManager.getInstance().getDate() != null) {
            calendar.setTime(FilterManager.getInstance().getDate());
        }
        // Only year, month and day are replaced; hour, minute and seconds stay from the filter
        // date, or from now when it has none.
        calendar.set(event.getYear(), event.getMonth(), event.getDay());
        FilterManager.getInstance().setDate(calendar.getTime());
        refreshFilters();
    }

    private void search() {
        // Only from the main screen is a new availability list started, carrying the same category
        // and source; from anywhere else the screen just closes.
        if ("MAIN".equals(source)) {
            Intent intent = new Intent(this, AvailabilityActivity.class);
            intent.putExtra(CATEGORY_KEY, categoryId);
            intent.putExtra(CATEGORY_KIND, categoryKind);
            intent.putExtra(SOURCE, source);
            startActivity(intent);
        }
        // Otherwise the availability screen below reloads with the filters when it resumes.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
