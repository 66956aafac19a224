/*
 * Holds the one shared search filter state and builds the menu model shown for it. Pickers write
 * the date, time, count and duration through setters, and the location dialog clears and refills
 * the locations; screens then read labels or hasActiveFilters. loadSections builds the sections
 * once per category and caches them until clearAll. reset restores defaults, including the user's
 * default search locations, and unselects every cached option. updateDate and updateTime derive
 * each value from the other, so the order in which they are called matters.
 */
package com.peldato.app.filter;

import android.util.LongSparseArray;

import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.model.Category;
import com.peldato.app.model.Facility;
import com.peldato.app.model.Location;
import com.peldato.app.network.DataManager;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class to retrieve data from menu or programmaticaly to setup it.
 */
public class FilterManager {

    /**
     * Created eagerly when the class loads; every caller shares this instance.
     */
    private static FilterManager instance = new FilterManager();

    private List<FilterSection> sections;
    /**
     * Reused by isToday, which overwrites its time on every call.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Formats the weekday name, two-digit day, short month and four-digit year with UK locale for
     * the date label.
     */
    private DateFormat dayFormat = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.UK);
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

    /**
     * Selected locations keyed by location id, so each id has at most one entry.
     */
    private LongSparseArray<Location> locations = new LongSparseArray<>();

    private int numberOfPeople;
    private Date date;
    private Date time;
    /**
     * -1 means no category; loadSections then returns null.
     */
    private long categoryId = -1;

    private int interval;
    private boolean dateSelected;
    private boolean timeSelected;
    private boolean anywhere;

    private FilterManager() { }

    /**
     * Returns the shared instance.
     */
    public static FilterManager getInstance() {
        return instance;
    }

    /**
     * Set the selected filter to an interval
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Flag value when date selected from UI
     */
    public void setDateSelected(boolean dateSelected) {
        this.dateSelected = dateSelected;
    }

    /**
     * Set the numberOfPeople
     */
    public void setNumberOfPeople(int numberOfPeople) {
        this.numberOfPeople = numberOfPeople;
    }

    /**
     * Setter for time
     */
    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * Flag value when time was selected from UI
     */
    public void setTimeSelected(boolean timeSelected) {
        this.timeSelected = timeSelected;

    }

    /**
     * Add a new location
     */
    public void addLocation(Location location) {
        // append behaves like put for keys not above the last one, so a repeated id replaces the
        // earlier location.
        this.locations.append(location.getId(), location);
    }


    /**
     * Clear existing values and reset them to default
     */
    public void reset() {
        Timber.d("Clearing Filter");
        interval = 0;
        numberOfPeople = 0;

        locations.clear();

        // Adding defaults, when the user has any (the same chain is checked in hasActiveFilters).
        if (DataManager.getInstance().getUser() != null && DataManager.getInstance().getUser().getDefaults() != null && DataManager.getInstance().getUser().getDefaults().getSearchLocations() != null) {
            // Replaces the array with a clone of the user's defaults, so later filter edits don't
            // alter the defaults' array; without defaults the cleared array stays.
            locations = DataManager.getInstance().getUser().getDefaults().getSearchLocations().clone();
        }

        // The flags are cleared first so updateDate takes its else branch and sets date to now;
        // updateTime then relies on that non-null date.
        dateSelected = false;
        timeSelected = false;

        updateDate();
        updateTime();

        if (getSections() != null && getSections().size() > 0) {
            for (FilterSection section : getSections()) {
                if (section.getItems() != null && section.getItems().size() > 0) {
                    for (FilterOption option : section.getItems()) {
                        // Unselects cached options such as facility checkboxes; their value
                        // strings are left as they are.
                        option.setSelected(false);
                    }
                }
            }
        }
    }

    public List<FilterSection> loadSections() {

        // Built once and cached; later calls return the same list until clearAll drops it.
        if (sections == null) {
            sections = new ArrayList<>();
            FilterSection section;

            // Section 1 - When
            section = new FilterSection();

            section.setTitle("When");
            section.setIconRes(R.drawable.matrix_section_header_when);

            List<FilterOption> list = new ArrayList<>();

            FilterOption option = new FilterOption("Date", FilterType.DATE);
            option.setValue("Today");
            list.add(option);

            option = new FilterOption("Time", FilterType.TIME);
            option.setValue("Any");
            list.add(option);

            option = new FilterOption("Duration", FilterType.INTERVAL);
            option.setValue("Any");
            list.add(option);

            section.setItems(list);
            sections.add(section);

            // Section 2 - Where
            section = new FilterSection();

            section.setTitle("Location");
            section.setIconRes(R.drawable.matrix_section_header_location);

            list = new ArrayList<>();

            option = new FilterOption("Searching in", FilterType.OPTION);
            option.setValue("All locations");
            list.add(option);

            section.setItems(list);
            sections.add(section);


            // The capacity and facilities sections depend on the category, so an unset (-1) or
            // unknown id goes to the else branch.
            if (getCategoryId() != -1 && DataManager.getInstance().getCategory(getCategoryId()) != null) {

                // A capacity section with a number-of-people option is added only when the
                // category's indicator label is "C".
                if (DataManager.getInstance().getCategory(getCategoryId()).getCqIndicator().label().equals("C")) {
                    section = new FilterSection();

                    section.setTitle("Capacity");
                    section.setIconRes(R.drawable.matrix_section_header_attendees);

                    list = new ArrayList<>();

                    option = new FilterOption("Number of people", FilterType.NUMBER);
                    option.setValue("Any");
                    list.add(option);

                    section.setItems(list);
                    sections.add(section);
                }

                Category category = DataManager.getInstance().getCategory(categoryId);
                if (category != null && category.getFacilities().size() > 0) {

                    section = new FilterSection();

                    section.setTitle("Facilities");
                    section.setIconRes(R.drawable.matrix_section_header_facilities);

                    list = new ArrayList<>();

                    // One checkbox option per facility, carrying the facility id and an icon
                    // resource from ResourceMapper; with three facilities only index 2 is marked
                    // last.
                    for (int i=0;i<category.getFacilities().size();i++) {
                        Facility facility = category.getFacilities().get(i);

                        option = new FilterOption(facility.getText(), FilterType.CHECKBOX);
                        option.setId(facility.getId());
                        option.setKind(ResourceMapper.getFacilityIcon(facility.getKind()));

                        if (category.getFacilities().size() - 1 == i) {
                            option.setLast(true);
                        }

                        list.add(option);
                    }

                    section.setItems(list);
                    sections.add(section);
                }
            } else {
                // Drops the When and Location sections built above and returns null, so a later
                // call, once the category is known, starts again.
                sections = null;
                return null;
            }
        }

        return sections;
    }

    /**
     * Reports whether the filter differs from its defaults. It checks, in order, the people count,
     * a picked time, a picked date, the locations, and then the selected facilities; the first hit
     * returns true.
     */
    public boolean hasActiveFilters() {

        /* Number of checks */

        if (numberOfPeople > 0) {
            return true;
        }

        /* Time checks */

        if (timeSelected) {
            return true;
        }

        /* Date checks */

        if (dateSelected) {
            return true;
        }

        /* Location checks */

        boolean anywhereChecked = true;

        // Each outer pass overwrites this flag. Example: defaults {1, 2} and selected {2, 5}: key
        // 2 ends false, key 5 ends true, so true is returned. With empty defaults the inner loop
        // never runs and it stays false.
        boolean different = false;
        LongSparseArray<Location> searchLocations = null;

        if (DataManager.getInstance() != null && DataManager.getInstance().getUser() != null && DataManager.getInstance().getUser().getDefaults() != null && DataManager.getInstance().getUser().getDefaults().getSearchLocations() != null) {
            searchLocations = DataManager.getInstance().getUser().getDefaults().getSearchLocations().clone();
            for (int i=0;i<locations.size();i++) {

                for (int j=0;j<searchLocations.size();j++) {
                    if (searchLocations.keyAt(j) == locations.keyAt(i)) {
                        different = false;
                        break;
                    } else {
                        different = true;
                    }
                }
            }
        }


        // The last selected location is not one of the defaults
        if (different) {
            return true;
        }

        // True unless some selected location is one of the defaults
        if (searchLocations != null) {

            for (int i=0;i<locations.size();i++) {

                for (int j=0;j<searchLocations.size();j++) {
                    if (searchLocations.keyAt(j) == locations.keyAt(i)) {
                        anywhereChecked = false;
                        break;
                    }
                }
            }
        }

        // Stays true when there are no defaults or no selected locations; for example, an empty
        // selection with defaults {1, 2} returns true here before the facility checks.
        if (anywhereChecked) {
            return true;
        }

        /* Other sections checks */

        if (getSections() != null && getSections().size() > 0) {
            for (FilterSection section : getSections()) {
                // Sections are matched by their title strings, so this relies on the titles that
                // loadSections sets.
                if (section.getTitle().equals("Facilities")) {
                    for (FilterOption option : section.getItems()) {
                        if (option.isSelected()) {
                            return true;
                        }
                    }
                } else if (section.getTitle().equals("Other")) {
                    if (section.getItems().get(0).isSelected()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public List<FilterSection> getSections() {
        return sections;
    }

    public LongSparseArray<Location> getLocations() {
        return locations;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Gives "Today" when no date is set or the date falls on the current day; otherwise it gives
     * the full formatted day.
     */
    public String getDateLabel() {
        String date = "Today";

        if (this.date != null && !isToday(this.date)) {
            date = dayFormat.format(this.date);
        }

        return date;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isDateSelected() {
        return dateSelected;
    }

    public int getNumberOfPeople() {
        return numberOfPeople;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Gives "Any" until a time is both set and flagged as picked, then the 24-hour form, e.g. 9:05
     * pm gives "21:05".
     */
    public String getTimeLabel() {
        String time = "Any";

        if (this.time != null && timeSelected) {
            time = timeFormat.format(this.time);
        }

        return time;
    }

    public boolean isTimeSelected() {
        return timeSelected;
    }

    public boolean isAnywhere() {
        return anywhere;
    }

    /**
     * Compares only day, month and year in the default time zone, so any time on the current day
     * counts.
     */
    public boolean isToday(Date date) {
        Date currentDate = new Date();

        calendar.setTime(currentDate);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        calendar.setTime(date);

        if ((calendar.get(Calendar.DAY_OF_MONTH) == day) && (calendar.get(Calendar.MONTH) == month) && (calendar.get(Calendar.YEAR) == year)) {
            return true;
        } else {
            return false;
        }
    }

    public void clearLocations() {
        locations.clear();
    }

    public void removeLocation(Location location) {
        locations.remove(location.getId());
    }

    /**
     * With a picked time, date becomes now with that hour and minute while seconds stay from now;
     * e.g. time 14:30 at 09:12:45 gives today 14:30:45. This needs time to be non-null whenever
     * timeSelected is true.
     */
    public void updateDate() {
        if (timeSelected) {
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(time);

            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));

            date = dateCalendar.getTime();
        } else {
            date = new Date();
        }
    }

    /**
     * reset runs while the sections still exist, so their options are unselected; dropping the
     * list then makes the next loadSections rebuild for the current category.
     */
    public void clearAll() {
        reset();

        if (sections != null) {
            sections.clear();
            sections = null;
        }
    }

    /**
     * Keeps date's day and sets the current hour and minute on it; date must be non-null, which
     * reset ensures by calling updateDate first.
     */
    public void updateTime() {
        Calendar currentTime = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();

        dateCalendar.setTime(date);
        dateCalendar.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
        dateCalendar.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
        time = dateCalendar.getTime();
    }

    /**
     * Only stores the id; cached sections are rebuilt only after clearAll.
     */
    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setAnywhere(boolean anywhere) {
        this.anywhere = anywhere;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
