/*
 * Shows availability for one category on a chosen day, and lets the user open floorplan views
 * layered over the content area. New time slots arrive through
 * instructFragmentToUpdateRecyclerView. The map buttons and later updates take the first slot with
 * availabilities and turn its location into a floor, car level, building or car park, then match
 * that location's name to a floorplan item. Overlays are fragments added to android.R.id.content
 * and found again by the tags selectFloor, noFloors and map, so showing one usually means hiding
 * or removing the others. Date picks arrive as EventBus events, update FilterManager and rebuild
 * the pager adapter. onResume either replays a floorplan stored in shared preferences or rebuilds
 * the pager, unless a static flag asks it to skip once.
 */
package com.peldato.app.availability;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldato.app.EditBookingRedirectActivity;
import com.peldato.app.R;
import com.peldato.app.availability.floorplan.AvailabilityMapFragment;
import com.peldato.app.filter.DatePickerFragment;
import com.peldato.app.filter.FilterActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Category;
import com.peldato.app.model.ConfigSetting;
import com.peldato.app.model.FloorplanRecyclerItem;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationKind;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.network.DataManager;
import com.peldato.app.util.AppUtils;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class AvailabilityActivity extends EditBookingRedirectActivity {

    /**
     * Intent extra keys read in onCreate; CATEGORY_KEY is also passed on to FilterActivity.
     */
    public static final String SOURCE = "source";
    public static final String CATEGORY_KIND = "category_kind";
    public static final String CATEGORY_KEY = "category_key";
    public static final int DIALOG_DATE_PICKER = 1;
    /**
     * One-shot flag: the next onResume clears it and returns at once, before any floorplan replay
     * or pager rebuild.
     */
    public static boolean newBookingFragmentOpened;
    /**
     * Cleared by onResume; it skips the pager rebuild only when no stored floorplan title is
     * waiting, and a replayed floorplan clears it as well.
     */
    public static boolean changeFloorplanActivityOpened;
    /**
     * Copied from FilterManager at creation and again whenever new time slots arrive.
     */
    Date selectedDate;
    private String actionbarHeaderTitle;
    /**
     * Title of the floorplan last passed to goToMapFragment; updateViewsAfterFilterApplied uses it
     * to reopen the same floor after new data.
     */
    private String floorCurrentlyViewing;
    private ImageView backButton;
    private TextView actionbarTitle;
    private TextView actionbarSubtitle;
    private ProgressBar mProgressBar;
    private ImageView calendarIcon;
    private View customActionbar;
    private LinearLayout floatingMapLayout;
    private ImageView floatingFilterImage;
    private TextView floatingFilterText;
    private ImageView floatingMapImage;
    private TextView floatingMapText;
    private ViewPager mPager;
    private AvailabilityPagerAdapter availabilityPagerAdapter;
    private long mCategory;
    private String mCategoryKind;
    private String mSource;
    /**
     * Told true when changeViewPagerPosition starts a reload and false in stopLoading.
     */
    private ConnectionListener fragmentCommunicationListener;
    /**
     * Latest slots from instructFragmentToUpdateRecyclerView; null until the first delivery, which
     * the map buttons treat as still loading.
     */
    List<TimeSlot> timeSlots;
    /**
     * Created once in onCreate and reused: the first time it is added with tag selectFloor, and
     * afterwards it is only shown or hidden.
     */
    private AvailabilityFloorplanFragment selectFloorplanFragment;
    /**
     * Callback of an existing map fragment; goToMapFragment hands it the new bundle when an update
     * is requested.
     */
    AvailabilityMapFragment.FloorplanCommunicator listener;

    /**
     * Lets a fragment follow whether availability is being fetched.
     */
    public interface ConnectionListener {
        void isConnecting(boolean isConnecting);
    }

    public void setListener(AvailabilityMapFragment.FloorplanCommunicator listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the app back to the main screen when the session or data singletons are gone,
        // returning before anything below dereferences DataManager.
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull()) {
            AppUtils.restartMainActivity(this);
            return;
        }
        selectedDate = FilterManager.getInstance().getDate();
        // Paired with the unregister in onDestroy; without it onEvent receives no date picks.
        EventBus.getDefault().register(this);

        if (getSupportActionBar() != null) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setElevation((float) 0);
            LayoutInflater inflator = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.actionbar_availability, null);
            // The custom layout fills the bar, so the title, subtitle, back and calendar views
            // below all come from it.
            actionBar.setCustomView(v, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowCustomEnabled(true);
            customActionbar = getSupportActionBar().getCustomView();
            backButton = (ImageView) findViewById(R.id.actionbar_availability_back_button);
            actionbarTitle = (TextView) customActionbar.findViewById(R.id.actionbar_availability_title);
            actionbarSubtitle = (TextView) customActionbar.findViewById(R.id.actionbar_availability_subtitle);
            calendarIcon = (ImageView) customActionbar.findViewById(R.id.actionbar_availability_calendar);
            // Opened with state loss allowed, so a tap that races with state saving does not
            // throw.
            calendarIcon.setOnClickListener(view -> {
                DialogFragment datePicker = new DatePickerFragment();
                openDialogAllowingStateLoss(datePicker, "DatePickerDialogFragment");
            });
        }

        setContentView(R.layout.activity_availability);
        backButton.setOnClickListener(v -> onBackPressed());

        // With extras present but no category key, the category defaults to 1; with no extras at
        // all mCategory stays 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mCategory = getIntent().getExtras().getLong(CATEGORY_KEY, 1L);
            mCategoryKind = getIntent().getExtras().getString(CATEGORY_KIND);
            mSource = getIntent().getExtras().getString(SOURCE);
        }
        floatingFilterImage = findViewById(R.id.availability_filter_image);
        floatingFilterText = findViewById(R.id.availability_filter_text);
        // Image and text share one handler, so either one opens the filter screen.
        floatingFilterImage.setOnClickListener(v -> goToFilterActivity());
        floatingFilterText.setOnClickListener(v -> goToFilterActivity());
        floatingMapLayout = findViewById(R.id.floating_map_layout);
        floatingMapImage = findViewById(R.id.availability_map_image);
        floatingMapText = findViewById(R.id.availability_map);
        selectFloorplanFragment = new AvailabilityFloorplanFragment();
        // Chooses which overlay the map image opens. With no time slots yet it only shows a toast,
        // and only while the progress bar is still in its initial INVISIBLE state. Otherwise the
        // first slot with any availability supplies a location for
        // launchMapFragmentWithFirstFloorplan. If no slot has one and there is exactly one floor
        // with a floorplan, that floor opens directly. Anything left falls through to the floor
        // list or the no-floorplans screen.
        floatingMapImage.setOnClickListener(v -> {
            if (timeSlots == null || timeSlots.isEmpty()) {
                if (mProgressBar.getVisibility() == View.INVISIBLE) {
                    Toast.makeText(AvailabilityActivity.this, "Fetching data please wait", Toast.LENGTH_SHORT).show();
                }
            } else {
                TimeSlot firstTimeSlot = null;
                // Example: slots [A with no availabilities, B with locations 42 and 43] select B,
                // and location 42 is tried.
                for (TimeSlot timeSlot : timeSlots) {
                    if (!timeSlot.getAvailabilities().isEmpty()) {
                        firstTimeSlot = timeSlot;
                        break;
                    }
                }
                if (firstTimeSlot != null && !firstTimeSlot.getAvailabilities().isEmpty()) {
                    long locationId = firstTimeSlot.getAvailabilities().get(0).getLocationId();
                    if (launchMapFragmentWithFirstFloorplan(locationId, false)) {
                        return;
                    }
                } else {
                    List<FloorplanRecyclerItem> floors = DataManager.getInstance().getFloorplanItems();
                    if (floors != null) {
                        if (floors.size() == 1 && floors.get(0).getFloorplan() != null) {
                            Bundle bundle = createBundleForMapFragment(floors.get(0));
                            goToMapFragment(bundle, false);
                            return;
                        }
                    }
                }
            }
            // Fallback: reuse the floor list if it was already added, showing it and dropping any
            // map; otherwise add it once with a back stack entry.
            if (DataManager.getInstance().getHasFloorplans()) {
                if (selectFloorplanFragment != null && selectFloorplanFragment.isAdded()) {
                    getFragmentManager().beginTransaction().show(selectFloorplanFragment).commit();
                    Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
                    if (mapFragment != null) {
                        getFragmentManager().beginTransaction().remove(mapFragment).commit();
                    }
                } else {
                    getFragmentManager().beginTransaction().add(android.R.id.content, selectFloorplanFragment, "selectFloor")
                            .addToBackStack("SelectFloorPlan").commit();
                }
            } else {
                // The no-floorplans screen is added only while the progress bar is not VISIBLE,
                // that is before loading starts or after it ends.
                if ((mProgressBar.getVisibility() == View.INVISIBLE) || (mProgressBar.getVisibility() == View.GONE)) {
                    getFragmentManager().beginTransaction().add(android.R.id.content, new NoFloorplansFragment(), "noFloors")
                            .addToBackStack("NoFloorsTransaction").commit();
                }
            }
        });
        // Same routing as the map image, so both parts of the floating button behave alike.
        floatingMapText.setOnClickListener(v -> {
            if (timeSlots == null || timeSlots.isEmpty()) {
                if (mProgressBar.getVisibility() == View.INVISIBLE) {
                    Toast.makeText(AvailabilityActivity.this, "Fetching data please wait", Toast.LENGTH_SHORT).show();
                }
            } else {
                TimeSlot firstTimeSlot = null;
                for (TimeSlot timeSlot : timeSlots) {
                    if (!timeSlot.getAvailabilities().isEmpty()) {
                        firstTimeSlot = timeSlot;
                        break;
                    }
                }
                if (firstTimeSlot != null && !firstTimeSlot.getAvailabilities().isEmpty()) {
                    long locationId = firstTimeSlot.getAvailabilities().get(0).getLocationId();
                    if (launchMapFragmentWithFirstFloorplan(locationId, false)) {
                        return;
                    }
                } else {
                    List<FloorplanRecyclerItem> floors = DataManager.getInstance().getFloorplanItems();
                    if (floors != null) {
                        if (floors.size() == 1 && floors.get(0).getFloorplan() != null) {
                            Bundle bundle = createBundleForMapFragment(floors.get(0));
                            goToMapFragment(bundle, false);
                            return;
                        }
                    }
                }
            }
            if (DataManager.getInstance().getHasFloorplans()) {
                if (selectFloorplanFragment != null && selectFloorplanFragment.isAdded()) {
                    getFragmentManager().beginTransaction().show(selectFloorplanFragment).commit();
                    Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
                    if (mapFragment != null) {
                        getFragmentManager().beginTransaction().remove(mapFragment).commit();
                    }
                } else {
                    getFragmentManager().beginTransaction().add(android.R.id.content, selectFloorplanFragment, "selectFloor")
                            .addToBackStack("SelectFloorPlan").commit();
                }
            } else {
                if ((mProgressBar.getVisibility() == View.INVISIBLE) || (mProgressBar.getVisibility() == View.GONE)) {
                    getFragmentManager().beginTransaction().add(android.R.id.content, new NoFloorplansFragment(), "noFloors")
                            .addToBackStack("NoFloorsTransaction").commit();
                }
            }
        });
        // The floating map button appears only when the FLOOR_PLAN setting exists and its value
        // equals true, ignoring case; a missing setting hides it.
        ConfigSetting floorplan = DataManager.getInstance().getConfigSetting("FLOOR_PLAN");
        if (floorplan != null) {
            if (floorplan.getValue().equalsIgnoreCase("true")) {
                floatingMapLayout.setVisibility(View.VISIBLE);
            } else {
                floatingMapLayout.setVisibility(View.GONE);
            }
        } else {
            floatingMapLayout.setVisibility(View.GONE);
        }
        mPager = findViewById(R.id.pager);
        // Consuming every touch turns off swiping, so pages change only through code.
        mPager.setOnTouchListener((v, event) -> true);
        mPager.setOffscreenPageLimit(1);
        // Pager and spinner start hidden; changeViewPagerPosition makes the pager visible.
        mPager.setVisibility(View.INVISIBLE);
        mProgressBar = findViewById(R.id.availability_progress);
        mProgressBar.setVisibility(View.INVISIBLE);

        // Sets the bar title to the plural name of the category whose id matches. With several
        // matches the last one wins, and with none the title is left unset.
        List<Category> categories = DataManager.getInstance().getCategories();
        for (Category category : categories) {
            if (category.getId() == mCategory) {
                actionbarHeaderTitle = category.getNamePlural();
                actionbarTitle.setText(category.getNamePlural());
            }
        }
        // A missing user also sends the app back to the main screen, but only after the layout is
        // built.
        if (DataManager.getInstance().getUser() == null) {
            AppUtils.restartMainActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as onCreate; here it only skips work, since onCreate already redirected.
        if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull()) {
            return;
        }
        // Cleared first so that only this one resume is skipped.
        if (newBookingFragmentOpened) {
            newBookingFragmentOpened = false;
            return;
        }
        // A floorplan title saved in the Floorplan preferences is replayed as a map update. Only
        // the title key is removed, so the replay happens once while the subtitle and JSON stay
        // stored.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Floorplan", Context.MODE_PRIVATE);
        String title = prefs.getString("floorplanTitle", "");
        if (title != null && !title.isEmpty()) {
            Bundle bundle = new Bundle();
            String subTitle = prefs.getString("floorplanSubTitle", "");
            String json = prefs.getString("floorplanJson", "");
            bundle.putString("floorplanTitle", title);
            bundle.putString("floorplanSubTitle", subTitle);
            bundle.putString("floorplanJson", json);
            bundle.putBoolean("zoomAtSuggestedResource", false);
            goToMapFragment(bundle, true);
            prefs.edit().remove("floorplanTitle").commit();
            changeFloorplanActivityOpened = false;
            // Commits run later on the main thread, so these lookups see the fragments present
            // before the map add above. They remove the no-floors screen and any map fragment left
            // from earlier.
            Fragment noFloorsFragment = getFragmentManager().findFragmentByTag("noFloors");
            if (noFloorsFragment != null) {
                getFragmentManager().beginTransaction().remove(noFloorsFragment).commit();
            }
            Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
            if (mapFragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
            return;
        } else if (changeFloorplanActivityOpened) {
            changeFloorplanActivityOpened = false;
            return;
        }
        changeViewPagerPosition();
    }

    /**
     * Tells the registered fragment that fetching has stopped; does nothing when none is
     * registered.
     */
    public void stopLoading() {
        if (fragmentCommunicationListener != null) {
            fragmentCommunicationListener.isConnecting(false);
        }
    }

    /**
     * Packs a floor into the same keys onResume restores. Jackson turns the floorplan object into
     * a JSON string so it fits in a Bundle; on a serialization error the JSON key is simply
     * absent.
     */
    private Bundle createBundleForMapFragment(FloorplanRecyclerItem floorplanRecyclerItem) {
        Bundle bundle = new Bundle();
        bundle.putString("floorplanTitle", floorplanRecyclerItem.getTitle());
        bundle.putString("floorplanSubTitle", floorplanRecyclerItem.getSubtitle());
        try {
            String json = new ObjectMapper().writeValueAsString(floorplanRecyclerItem.getFloorplan());
            bundle.putString("floorplanJson", json);
        } catch (IOException e) {
            Timber.e(e);
        }
        return bundle;
    }

    /**
     * Tries to open a map for the given location and returns true when one was opened. Only
     * floors, car parks, buildings and car levels are matched against floorplan items. Any other
     * kind walks up to its parent and tries again. update is passed through to goToMapFragment.
     */
    private boolean launchMapFragmentWithFirstFloorplan(long locationId, boolean update) {
        List<FloorplanRecyclerItem> floors = DataManager.getInstance().getFloorplanItems();
        Location location = getLocationById(locationId);
        if (location != null &&
                (location.getKind().equals(LocationKind.FLOOR)
                        || location.getKind().equals(LocationKind.CAR_PARK)
                        || location.getKind().equals(LocationKind.BUILDING)
                        || location.getKind().equals(LocationKind.CAR_LEVEL))) {
            // A floor or car level with no floorplan of its own uses its parent instead when the
            // parent has one.
            if ((location.getKind().equals(LocationKind.FLOOR)
                    || location.getKind().equals(LocationKind.CAR_LEVEL))
                    && location.getFloorplan() == null) {
                Location parentLocation = DataManager.getInstance().getAvailableLocation(location.getParentId());
                if (parentLocation.getFloorplan() != null) {
                    location = parentLocation;
                }
            }
            // Titles are matched to location names ignoring case, and only enabled items open; a
            // disabled or unmatched item ends in a false result.
            for (FloorplanRecyclerItem item : floors) {
                if (location.getName().equalsIgnoreCase(item.getTitle())) {
                    if (item.isEnabled()) {
                        Bundle bundle = createBundleForMapFragment(item);
                        goToMapFragment(bundle, update);
                        return true;
                    }
                }
            }
        } else {
            // Example: a location of another kind with parent id 7 retries with 7; a parent id of
            // 0 stops the climb.
            if (location != null && location.getParentId() != 0) {
                return launchMapFragmentWithFirstFloorplan(location.getParentId(), update);
            }
        }
        return false;
    }

    /**
     * Checks the floor list, then the no-floors screen, then the map, and returns the first one
     * that is visible, or null.
     */
    public Fragment getVisibleFragment() {
        Fragment selectFloorFragment = getFragmentManager().findFragmentByTag("selectFloor");
        Fragment noFloorsFragment = getFragmentManager().findFragmentByTag("noFloors");
        Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
        if (selectFloorFragment != null && selectFloorFragment.isVisible()) {
            return selectFloorFragment;
        }
        if (noFloorsFragment != null && noFloorsFragment.isVisible()) {
            return noFloorsFragment;
        }
        if (mapFragment != null && mapFragment.isVisible()) {
            return mapFragment;
        } else {
            return null;
        }
    }

    /**
     * Stores the new slots and refreshes the floor list. Only when one of the three overlays is on
     * screen does it re-route that overlay to match the new data.
     */
    public void instructFragmentToUpdateRecyclerView(List<TimeSlot> tS) {
        selectedDate = FilterManager.getInstance().getDate();
        mProgressBar.setVisibility(View.GONE);
        timeSlots = tS;
        selectFloorplanFragment.refresh();
        if ((getVisibleFragment() instanceof AvailabilityFloorplanFragment) || (getVisibleFragment() instanceof NoFloorplansFragment)
                || (getVisibleFragment() instanceof AvailabilityMapFragment)) {
            updateViewsAfterFilterApplied();
        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Re-routes the overlays after new data, trying in order. First it reopens the floor being
     * viewed. If that title is gone, it opens the first floor with a floorplan, provided the first
     * available location's name is a floorplan title. Next it derives a floor from the first
     * available location. Otherwise it shows the floor list when floorplans exist, or the
     * no-floors screen. Each successful map opening returns early. Needs timeSlots to be non-null,
     * which instructFragmentToUpdateRecyclerView ensures by assigning it first.
     */
    private void updateViewsAfterFilterApplied() {
        boolean locationAvailable = false;
        if (!timeSlots.isEmpty()) {
            TimeSlot firstTimeSlot = null;
            for (TimeSlot timeSlot : timeSlots) {
                if (!timeSlot.getAvailabilities().isEmpty()) {
                    firstTimeSlot = timeSlot;
                    break;
                }
            }
            if (firstTimeSlot != null && firstTimeSlot.getAvailabilities() != null && !firstTimeSlot.getAvailabilities().isEmpty()) {
                long firstSelectedLocationId = firstTimeSlot.getAvailabilities().get(0).getLocationId();
                if (getVisibleFragment() instanceof AvailabilityMapFragment) {
                    // While a map is visible, staying on the same floor takes priority.
                    if (getFloorplanAfterUpdate(getFloorByName(floorCurrentlyViewing))) {
                        return;
                    }
                    // check whether the first available location has a floorplan item
                    if (timeSlots != null && !timeSlots.isEmpty()) {
                        TimeSlot timeSlotWithLocation = null;
                        for (TimeSlot timeSlot : timeSlots) {
                            if (timeSlot.getAvailabilities() != null && !timeSlot.getAvailabilities().isEmpty()) {
                                timeSlotWithLocation = timeSlot;
                                break;
                            }
                        }
                        long locationClientViewing = timeSlotWithLocation.getAvailabilities().get(0).getLocationId();
                        Location locationViewed = getLocationById(locationClientViewing);
                        String locationClientViewingTitle = locationViewed != null ? locationViewed.getName() : null;
                        locationAvailable = false;
                        List<FloorplanRecyclerItem> floors = DataManager.getInstance().getFloorplanItems();
                        for (FloorplanRecyclerItem item : floors) {
                            // Exact, case-sensitive match, unlike the name check in
                            // launchMapFragmentWithFirstFloorplan.
                            if (item.getTitle().equals(locationClientViewingTitle)) {
                                locationAvailable = true;
                                break;
                            }
                        }
                    }

                    // show the first floor that has a floorplan
                    if (locationAvailable && getFloorplanAfterUpdate(getFirstFloorWithFloorplan())) {
                        return;
                    }
                }
                // update is true, so an existing map fragment receives the new bundle through its
                // listener.
                if (launchMapFragmentWithFirstFloorplan(firstSelectedLocationId, true)) {
                    Fragment noFloorsFragment = getFragmentManager().findFragmentByTag("noFloors");
                    if (noFloorsFragment != null) {
                        getFragmentManager().beginTransaction().remove(noFloorsFragment).commit();
                    }
                    Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
                    if (mapFragment != null) {
                        getFragmentManager().beginTransaction().remove(mapFragment).commit();
                    }
                    return;
                }
            } else {
                // No slot has availabilities: a visible map keeps its floor if that title still
                // exists.
                if (getVisibleFragment() instanceof AvailabilityMapFragment) {
                    FloorplanRecyclerItem selectedFloor = getFloorByName(floorCurrentlyViewing);
                    if (getFloorplanAfterUpdate(selectedFloor)) {
                        return;
                    }
                }
            }
        }
        // Reached when no map was opened. Each branch also clears the other overlays, so only one
        // is left on screen.
        if (DataManager.getInstance().getHasFloorplans()) {
            if (selectFloorplanFragment != null && selectFloorplanFragment.isAdded()) {
                getFragmentManager().beginTransaction().show(selectFloorplanFragment).commit();
                Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
                if (mapFragment != null) {
                    getFragmentManager().beginTransaction().remove(mapFragment).commit();
                }
            } else {
                getFragmentManager().beginTransaction().add(android.R.id.content, selectFloorplanFragment, "selectFloor")
                        .addToBackStack("SelectFloorPlan").commit();
                Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
                if (mapFragment != null) {
                    getFragmentManager().beginTransaction().remove(mapFragment).commit();
                }
                Fragment noFloorsFragment = getFragmentManager().findFragmentByTag("noFloors");
                if (noFloorsFragment != null) {
                    getFragmentManager().beginTransaction().remove(noFloorsFragment).commit();
                }
            }
        } else {
            // When the no-floors screen is already visible nothing changes; otherwise it is added
            // and the other overlays are removed.
            if (getVisibleFragment() instanceof NoFloorplansFragment) {
            } else {
                getFragmentManager().beginTransaction().add(android.R.id.content, new NoFloorplansFragment(), "noFloors")
                        .addToBackStack("NoFloorsTransaction").commit();
                Fragment selectFloorFragment = getFragmentManager().findFragmentByTag("selectFloor");
                if (selectFloorFragment != null) {
                    getFragmentManager().beginTransaction().remove(selectFloorFragment).commit();
                }
                Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
                if (mapFragment != null) {
                    getFragmentManager().beginTransaction().remove(mapFragment).commit();
                }
            }
        }
    }

    /**
     * Clears the source and opens filters for the current category. On return, onResume rebuilds
     * the pager unless a skip flag or a stored floorplan applies.
     */
    public void goToFilterActivity() {
        mSource = null;
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra(CATEGORY_KEY, mCategory);
        startActivity(intent);
    }

    /**
     * Adds a fresh map fragment tagged map over the content, with a back stack entry so Back can
     * pop it. With update set and a listener present, the existing map is handed the bundle first.
     * The floor list is hidden rather than removed, so onBackPressed can show it again.
     */
    public void goToMapFragment(Bundle bundle, boolean update) {
        floorCurrentlyViewing = bundle.getString("floorplanTitle", "");
        Fragment fragment = new AvailabilityMapFragment();
        fragment.setArguments(bundle);
        if (listener != null && update) {
            listener.update(bundle);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "map")
                    .addToBackStack("mapTransaction").commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "map")
                    .addToBackStack("mapTransaction").commitAllowingStateLoss();
        }
        Fragment selectFloorFragment = getFragmentManager().findFragmentByTag("selectFloor");
        if (selectFloorFragment != null) {
            getFragmentManager().beginTransaction().hide(selectFloorFragment).commit();
        }
    }

    public void setFragmentCommunicationListener(ConnectionListener fragmentCommunicationListener) {
        this.fragmentCommunicationListener = fragmentCommunicationListener;
    }

    /**
     * Adds a dialog with no container view. State loss is allowed, and any exception is logged as
     * a warning, leaving the screen as it was.
     */
    private void openDialogAllowingStateLoss(DialogFragment dialog, String tag) {
        if (getFragmentManager() != null) {
            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(dialog, tag);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Timber.w(e, "Error opening a dialog/fragment.");
            }
        }
    }

    /**
     * EventBus delivers events to public onEvent methods of registered objects. Day, month and
     * year are written into the current time, keeping the time of day, and the month follows
     * Calendar's zero-based numbering. The result becomes the filter date, anywhere is turned on
     * and the pager reloads.
     */
    public void onEvent(DateSelectedEvent event) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, event.getDay());
        calendar.set(Calendar.MONTH, event.getMonth());
        calendar.set(Calendar.YEAR, event.getYear());

        FilterManager.getInstance().setDate(calendar.getTime());
        FilterManager.getInstance().setAnywhere(true);
        changeViewPagerPosition();
    }

    @Override
    public void onBackPressed() {
        // From the map, the hidden floor list is shown again before the default back action pops
        // the map transaction.
        if (getVisibleFragment() instanceof AvailabilityMapFragment) {
            Fragment selectFloorFragment = getFragmentManager().findFragmentByTag("selectFloor");
            if (selectFloorFragment != null) {
                getFragmentManager().beginTransaction().show(selectFloorFragment).commit();
            }
            super.onBackPressed();
        } else if (getVisibleFragment() instanceof AvailabilityFloorplanFragment) {
            // From the floor list, the whole back stack is cleared so every overlay goes at once.
            clearBackstack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reloads availability by replacing the adapter with a new one for the current category,
     * keeping the page index. The subtitle shows the filter date as weekday abbreviation,
     * two-digit day and full month name in UK English, prefixed with Today when FilterManager
     * reports today.
     */
    private void changeViewPagerPosition() {
        Timber.w("change view pager position");
        // Tells the listening fragment that loading has begun; stopLoading reports the end.
        if (fragmentCommunicationListener != null) {
            fragmentCommunicationListener.isConnecting(true);
        }
        int page = mPager.getCurrentItem();
        availabilityPagerAdapter = new AvailabilityPagerAdapter(getFragmentManager(), mCategory);
        mPager.setAdapter(availabilityPagerAdapter);
        FilterManager filterManager = FilterManager.getInstance();
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE, dd MMMM", Locale.UK);
        String dateString = displayDateFormat.format(filterManager.getDate());

        if (filterManager.isToday(filterManager.getDate())) {
            dateString = "Today, " + displayDateFormat.format(filterManager.getDate());
        }
        actionbarSubtitle.setText(dateString);
        mPager.setCurrentItem(page);
        mPager.setVisibility(View.VISIBLE);
    }

    public void clearBackstack() {
        // Popping with a null name and the inclusive flag removes every back stack entry.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Linear search over the available locations; returns null when no id matches.
     */
    public Location getLocationById(long id) {
        List<Location> locations = DataManager.getInstance().getAvailableLocations();
        for (Location loc : locations) {
            if (loc.getId() == id) {
                return loc;
            }
        }
        return null;
    }

    public List<TimeSlot> getTimeSlots() {
        return timeSlots;
    }

    public String getActionbarHeaderTitle() {
        return actionbarHeaderTitle;
    }

    /**
     * Exact, case-sensitive title match; returns null when none matches.
     */
    public FloorplanRecyclerItem getFloorByName(String name) {
        List<FloorplanRecyclerItem> floors = DataManager.getInstance().getFloorplanItems();
        for (FloorplanRecyclerItem item : floors) {
            if (item.getTitle().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * First floor in list order that has a floorplan object; null if none has one.
     */
    public FloorplanRecyclerItem getFirstFloorWithFloorplan() {
        List<FloorplanRecyclerItem> floors = DataManager.getInstance().getFloorplanItems();
        for (FloorplanRecyclerItem item : floors) {
            if (item.getFloorplan() != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Opens the given floor as a map update and removes the no-floors screen and any earlier map.
     * Returns true only for a non-null floor. A JSON error leaves out the floorplan key but still
     * opens the map.
     */
    private boolean getFloorplanAfterUpdate(FloorplanRecyclerItem floor) {
        if (floor != null) {
            Bundle bundle = new Bundle();
            bundle.putString("floorplanTitle", floor.getTitle());
            bundle.putString("floorplanSubTitle", floor.getSubtitle());
            try {
                String json = new ObjectMapper().writeValueAsString(floor.getFloorplan());
                bundle.putString("floorplanJson", json);
            } catch (IOException e) {
                Timber.e(e);
            }
            goToMapFragment(bundle, true);
            Fragment noFloorsFragment = getFragmentManager().findFragmentByTag("noFloors");
            if (noFloorsFragment != null) {
                getFragmentManager().beginTransaction().remove(noFloorsFragment).commit();
            }
            Fragment mapFragment = getFragmentManager().findFragmentByTag("map");
            if (mapFragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
            return true;
        }
        return false;
    }

    private void addFilterLocations(Location location, List<Location> locations) {
        for (Location child : locations) {
            if (isLocationMatch(child, location)) {
                FilterManager.getInstance().addLocation(location);
                return;
            }
            if (child.hasChildren()) {
                addFilterLocations(location, child.getLocations());
            }
        }
    }

    private LongSparseArray<Location> flattenLocations(LongSparseArray<Location> flatLocations, List<Location> locations) {
        for (Location location : locations) {
            flatLocations.put(location.getId(), location);
            if (location.hasChildren()) {
                LongSparseArray<Location> childLocations = flattenLocations(flatLocations, location.getLocations());
                for (int i = 0; i < childLocations.size(); i++) {
                    Location child = flatLocations.get(flatLocations.keyAt(i));
                    flatLocations.put(child.getId(), child);
                }
            }
        }
        return flatLocations;
    }

    private boolean isLocationMatch(Location location, Location potentialParent) {
        if ((potentialParent.getLeft() > location.getLeft()) && (potentialParent.getRight() < location.getRight())) {
            return true;
        } else if ((potentialParent.getLeft() == location.getLeft()) && (potentialParent.getRight() == location.getRight())) {
            return true;
        } else {
            return false;
        }
    }

}
