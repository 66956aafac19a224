/*
 * Shows one floorplan in a WebView that loads a bundled HTML page, and draws a marker for each
 * current availability that belongs to that floorplan. The fragment arguments, or a later Bundle
 * pushed by the activity through FloorplanCommunicator, supply the title, the subtitle and the
 * floorplan JSON, and init() then rebuilds the header, the click listeners and the page. The page
 * reports "ready", "click" and "map-click" events through the AndroidBridge object. The fragment
 * answers by sending a full JSON payload of map size, image URL and markers back to the page's
 * handleNativeEvent function. Every redraw recomputes the markers from DataManager, and the
 * floorplan title decides which locations count as part of this map.
 */
package com.peldato.app.availability.floorplan;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.peldato.app.R;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.availability.AvailabilitySelection;
import com.peldato.app.booking.NewBookingActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.model.Availability;
import com.peldato.app.model.Booking;
import com.peldato.app.model.Floorplan;
import com.peldato.app.model.FloorplanElement;
import com.peldato.app.model.FloorplanRecyclerItem;
import com.peldato.app.model.Location;
import com.peldato.app.network.DataManager;

import timber.log.Timber;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilityMapFragment extends Fragment implements View.OnClickListener, AvailabilityActivity.ConnectionListener {

    //Floorplan variables
    Floorplan floorplan;
    /**
     * Ordered set of trimmed qualifier parts, collected while walking a location and its parents;
     * the set drops repeated names, and the insertion order is reversed later to build the
     * subtitle.
     */
    private LinkedHashSet<String> floorplanHierarchy = new LinkedHashSet<>();
    /**
     * floorplanTitle is matched as a substring of each location's long qualifier to filter
     * markers, and exactly against FloorplanRecyclerItem titles to derive the subtitle.
     */
    String floorplanTitle, floorplanSubTitle;
    /**
     * Defaults to true when the key is absent; when true, initFloorplan asks the page to zoom to
     * the first marker in set order.
     */
    private boolean zoomAtSuggestedResource;

    // Web view
    private static final String ROOT_FLOORPLAN_HTML = "file:///android_asset/index.html";
    WebView floorplanWebView;
    private FrameLayout progressBar;
    /**
     * Created again on every initWebView; every payload send goes through it, so it must exist
     * before the page's first "ready" event is handled.
     */
    WebViewJsInterface androidBridge;

    // Header views
    private TextView locationHeaderTitle;
    private TextView locationHeaderSubtitle;
    private TextView locationHeaderChangeButton;

    // Floating buttons
    private ImageView floatingListImage;
    private TextView floatingListText;
    private ImageView floatingFilterImage;
    private TextView floatingFilterText;

    //bottom sheet
    private ImageView closeBottomSheet;
    private LinearLayout bottomSheet;
    private TextView bottomSheetTitle;
    private TextView bottomSheetSubtitle;
    private TextView bottomSheetBody;

    private LinearLayout noDesksInfoHeader;
    private TextView noDesksInfoHeaderText;

    //Context
    private Activity parentActivity;
    private AvailabilityActivity.ConnectionListener fragmentCommunicationListener;


    /**
     * Lets the activity push a replacement Bundle that uses the same keys as the fragment
     * arguments: floorplanJson, floorplanTitle, floorplanSubTitle and zoomAtSuggestedResource.
     */
    public interface FloorplanCommunicator {
        void update(Bundle bundle);
    }

    public FloorplanCommunicator listener;


    /**
     * Registers this fragment as the activity's ConnectionListener so isConnecting can toggle the
     * map and the progress view; the cast requires the host to be AvailabilityActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AvailabilityActivity)getActivity()).setFragmentCommunicationListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the first non-null activity is stored, so parentActivity is not replaced on later
        // attachments of the same instance.
        if (getActivity() != null && parentActivity == null){
            parentActivity = getActivity();
        }
    }

    @Override
    public void onClick(View v){
        // Only the change-floor header button routes here; it opens ChangeFloorActivity, and any
        // other id is ignored.
        switch (v.getId()) {
            case R.id.changeFloorFromMap:
                Intent intent = new Intent(parentActivity, ChangeFloorActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not resolved against the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_availability_map, null, false);
        // Parses floorplanJson only when present; if the key is missing or parsing fails, the
        // previous floorplan stays. Title, subtitle and zoom flag are overwritten every time, and
        // init() then reloads the page, which leads to a new "ready" event and a fresh draw.
        listener = extras -> {

            // Get dto object
            try {
                String json = extras.getString("floorplanJson");
                if(json != null){
                    ObjectMapper om = new ObjectMapper();
                    floorplan = om.readValue(json, Floorplan.class);
                }
            } catch (IOException e) {
                Timber.e(e);
            }

            // Set header title
            floorplanTitle = extras.getString("floorplanTitle");

            // Set header subtitle
            floorplanSubTitle = extras.getString("floorplanSubTitle");

            // Zoom to id if found in available desk list
            zoomAtSuggestedResource = extras.getBoolean("zoomAtSuggestedResource", true);

            // Init all the incoming data
            init();

        };

        ((AvailabilityActivity)parentActivity).setListener(listener);

        // Order matters: the title and subtitle must be read, and the views and floorplan set up
        // by findViews, before init() writes them into the header and reloads the page.
        getIntentData();

        findViews(rootView);

        init();

        return rootView;
    }

    /**
     * The subtitle argument only decides visibility; its text is never written to the view, only
     * the hierarchy derived by generateHeaderSubtitle is.
     */
    private void init() {
        locationHeaderTitle.setText(floorplanTitle);
        if (floorplanSubTitle != null && !floorplanSubTitle.isEmpty()) {
            generateHeaderSubtitle();
            locationHeaderSubtitle.setVisibility(View.VISIBLE);
        } else {
            locationHeaderSubtitle.setVisibility(View.GONE);
        }
        // setOnClickListener replaces any earlier listener, so calling init() again does not stack
        // handlers; initWebView reloads the page on each call.
        initClickListeners();
        initWebView();
    }

    private void showBottomSheet() {
        bottomSheet.setVisibility(View.VISIBLE);
    }

    private void hideBottomSheet() {
        bottomSheet.setVisibility(View.GONE);
    }

    /**
     * Starts the process of initiating the webview and precreating the javascript interface
     */
    private void initWebView() {
        FloorplanWebView.init(floorplanWebView, parentActivity);
        floorplanWebView.loadUrl(ROOT_FLOORPLAN_HTML);
        androidBridge = new WebViewJsInterface(parentActivity);
        // Only methods annotated with @JavascriptInterface, here triggerNativeEvent, can be called
        // by the page through this name.
        floorplanWebView.addJavascriptInterface(androidBridge, "AndroidBridge");
    }

    /**
     * Adds the marker of the given availability to the set when it belongs to this floorplan
     * @param floorplanElements set of markers being collected
     * @param availability that needs to be put in the set
     * @param bookingStatus available, not available or booked desk
     */
    private void addMarkerToMap(LinkedHashSet<FloorplanElement> floorplanElements, Availability availability, String bookingStatus){
        // The availability's location id drives two lookups: the activity's Location, and this
        // floorplan's element with the same location id.
        long locationID = availability.getLocationId();
        Location location = ((AvailabilityActivity) parentActivity).getLocationById(locationID);
        FloorplanElement floorplanElement = getMarkerFromLocation(location);

        if(floorplanElement != null){
            // The substring test means a title such as "Floor 1" also matches a qualifier
            // containing "Floor 10".
            if(location.getLongQualifier().contains(floorplanTitle)){
                // The current location of the floorplan contains the location of the element
                if(!floorplanElement.isAlert() && (!location.getAlert().isEmpty() &&
                (bookingStatus.equals(Availability.IconTypeEnum.AVAILABLE_FOR_BOOKING.toString()) ||
                bookingStatus.equals(Availability.IconTypeEnum.AVAILABLE_WITHOUT_BOOKING.toString())))){
                    // The alert flag is only ever switched on here, when the location has alert
                    // text and the desk is in one of the two available states; it is never
                    // cleared.
                    floorplanElement.setAlert(true);
                }
            }

            if (location.getLongQualifier().contains(floorplanTitle)){
                floorplanElement.setBookingStatus(bookingStatus);
                // Elements are collected in availability order, and duplicates collapse according
                // to FloorplanElement equality.
                floorplanElements.add(floorplanElement);
            }
        }
    }

    /**
     * Return specific floorplan marker based on given location
     * @param location passed to look if the location is part of the markers
     * @return floorplan element that represents location
     */
    private FloorplanElement getMarkerFromLocation(Location location){
        // Linear scan over the floorplan elements; the first element with the location's id wins,
        // and null means the location has no element on this floorplan.
        List<FloorplanElement> floorplanElements = floorplan.getElements();
        for(FloorplanElement floorplanElement : floorplanElements){
            if(location.getId() == floorplanElement.getLocationId()){
                return floorplanElement;
            }
        }
        return null;
    }

    /**
     * Looks within all the availabilities for a specific one that contains the given location id
     * @param locationId to search for within all the availabilities
     * @return the matching availability object or null if not found
     */
    private Availability getAvailabilityByLocationId(long locationId){
        // Returns the first availability with the given location id, in DataManager list order, or
        // null when none matches.
        List<Availability> availabilities = DataManager.getInstance().getAvailabilities();
        for(Availability availability : availabilities){
            if(locationId == availability.getLocationId()){
                return availability;
            }
        }
        return null;
    }

    /**
     * Finds the first booking for the location whose start falls on the same calendar day as the
     * filter date; comparing yyyyMMdd strings in the default time zone ignores the time of day, so
     * starts at 08:00 and 23:30 on the filter day both match.
     */
    private Booking getBookingByLocationId(long locationId){
        List<Booking> bookings = DataManager.getInstance().getBookings();
        for (Booking booking : bookings){
            Date selectedDate = FilterManager.getInstance().getDate();
            Date bookingDate = booking.getTimeFrom();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            if(dateFormatter.format(selectedDate).equals(dateFormatter.format(bookingDate)) && locationId == booking.getLocationId()){
                return booking;
            }
        }
        return null;
    }

    /**
     * Reads only the scalar arguments; the floorplan JSON itself is parsed by
     * getFloorplanFromIntent from findViews.
     */
    private void getIntentData() {
        Bundle extras = getArguments();

        floorplanTitle = extras.getString("floorplanTitle");
        floorplanSubTitle = extras.getString("floorplanSubTitle");
        zoomAtSuggestedResource = extras.getBoolean("zoomAtSuggestedResource", true);

    }

    /**
     * Reads the floorplan passed in the fragment arguments
     * @return parsed floorplan or null when none was passed
     */
    private Floorplan getFloorplanFromIntent() {
        try {
            String jsonFloorplan = getArguments().getString("floorplanJson");
            if(jsonFloorplan != null){
                ObjectMapper om = new ObjectMapper();
                return om.readValue(jsonFloorplan, Floorplan.class);
            } else {
                return null;
            }
        } catch (IOException e) {
            // A parse failure is logged and ends in the null return below, like a missing key.
            Timber.e(e);
        }
        return null;
    }

    /**
     * This method will look at all the availabilities and derive the icontypeenum (booking status)
     * from them to show the correct icon and the appropriate info
     * @return Set with all icons (FloorplanMarkers) of the current objects (desks/sites) that need to be shown
     */
    private Set<FloorplanElement> getFloorplanMarkers() {
        // Insertion order follows the DataManager availability order, so the first element is the
        // one initFloorplan zooms to; a null availability list yields an empty set.
        LinkedHashSet<FloorplanElement> compressedFloorplanElements = new LinkedHashSet<>();

        List<Availability> availabilities = DataManager.getInstance().getAvailabilities();
        if(availabilities != null) {

            for (Availability availability : availabilities) {

                //find the correct floorplanelement within this floorplan
                // An unknown icon type leaves the enum null, and its marker gets the status "null".
                String bookingStatus = String.valueOf(availability.getIconTypeEnum());
                addMarkerToMap(compressedFloorplanElements, availability, bookingStatus);


            }
        }
        return compressedFloorplanElements;
    }

    /**
     * Registers the click listeners of the header, the floating buttons and the bottom sheet
     */
    private void initClickListeners() {
        // Change floorplan via popup
        locationHeaderChangeButton.setOnClickListener(this);

        // Go back to list view
        View.OnClickListener goToList = view -> ((AvailabilityActivity) parentActivity).clearBackstack();
        floatingListImage.setOnClickListener(goToList);
        floatingListText.setOnClickListener(goToList);

        // Filter icon
        View.OnClickListener goToFilter = view -> ((AvailabilityActivity)parentActivity).goToFilterActivity();
        floatingFilterImage.setOnClickListener(goToFilter);
        floatingFilterText.setOnClickListener(goToFilter);

        // Close the bottomsheet
        closeBottomSheet.setOnClickListener(view -> {
            // Sends a payload with every marker unselected so the page clears the highlight before
            // the sheet closes.
            deselectAllMarkers();
            hideBottomSheet();
        });

    }

    private void findViews(View rootView) {
        // The floorplan is parsed here, before any view lookup, so it is ready when init() runs.
        floorplan = getFloorplanFromIntent();
        floorplanWebView = rootView.findViewById(R.id.floorplanWebView);

        //Header elements
        locationHeaderTitle = rootView.findViewById(R.id.locationTitleHeader);
        locationHeaderSubtitle = rootView.findViewById(R.id.locationSubtitleHeader);
        locationHeaderChangeButton = rootView.findViewById(R.id.changeFloorFromMap);

        //Floating elements
        floatingListImage = rootView.findViewById(R.id.availability_list_image);
        floatingListText = rootView.findViewById(R.id.availability_list);
        floatingFilterImage = rootView.findViewById(R.id.availability_filter_image);
        floatingFilterText = rootView.findViewById(R.id.availability_filter_text);

        //Bottom sheet
        bottomSheet = rootView.findViewById(R.id.map_bottom_sheet);
        bottomSheetTitle = rootView.findViewById(R.id.bottom_sheet_title);
        closeBottomSheet = rootView.findViewById(R.id.bottom_sheet_close);
        bottomSheetSubtitle = rootView.findViewById(R.id.bottom_sheet_subtitle);
        bottomSheetBody = rootView.findViewById(R.id.bottom_sheet_body);

        noDesksInfoHeader = rootView.findViewById(R.id.no_desks_info);
        noDesksInfoHeaderText = rootView.findViewById(R.id.no_desks_info_text);

        progressBar = rootView.findViewById(R.id.map_progress);
    }

    /**
     * Example: with the location qualifier "Floor 2, Building A" and a parent qualifier "Building
     * A, " the set becomes [Floor 2, Building A, ""]. Reversing gives ["", Building A, Floor 2];
     * the leading empty entry is dropped, so the subtitle reads "Building A, Floor 2".
     */
    private void generateHeaderSubtitle(){
        // Find current floorplan
        List<FloorplanRecyclerItem> floorplanRecyclerItems = DataManager.getInstance().getFloorplanItems();
        FloorplanRecyclerItem currentFloorplanRecyclerItem = null;
        if(floorplanRecyclerItems != null){
            for(FloorplanRecyclerItem floorplanRecyclerItem : floorplanRecyclerItems){
                // Exact title equality is used here, unlike the substring match used to filter
                // markers; when nothing matches, the subtitle view text is left unchanged.
                if(floorplanRecyclerItem.getTitle().equals(floorplanTitle)){
                    currentFloorplanRecyclerItem = floorplanRecyclerItem;
                    break;
                }
            }
        }

        if(currentFloorplanRecyclerItem != null){
            long locationId = currentFloorplanRecyclerItem.getLocationId();
            floorplanHierarchy.clear();
            createSubtitleHierarchy(locationId);

            if(floorplanHierarchy.size() > 0){
                ArrayList<String> floorplanHierarchyList = new ArrayList<>(floorplanHierarchy);
                Collections.reverse(floorplanHierarchyList);
                // Only the first entry is checked, so an empty part elsewhere in the list still
                // appears in the joined text.
                if(floorplanHierarchyList.get(0).isEmpty()){
                    floorplanHierarchyList.remove(0); // Delete first item when it is empty
                }
                floorplanSubTitle = TextUtils.join(", ", floorplanHierarchyList);
                locationHeaderSubtitle.setText(floorplanSubTitle);
            }
        }
    }

    /**
     * Recurses up the parent chain until parentId is 0, adding each level's comma-separated
     * qualifier parts; parts already in the set keep their first position.
     */
    private void createSubtitleHierarchy(long locationId){
        Location location = ((AvailabilityActivity) parentActivity).getLocationById(locationId);

        String[] parents = location.getLongQualifier().split(",");
        for(String parent : parents){
            floorplanHierarchy.add(parent.trim());
        }

        if(location.getParentId() != 0){
            createSubtitleHierarchy(location.getParentId());
        }
    }

    // Handle callbacks from Javascript
    private class WebViewJsInterface {

        Context context;
        /** Instantiate the interface and set the context */
        public WebViewJsInterface(Context context) {
            this.context = context;
        }

        /**
         * Send datadto object to Javascript
         * @param json datadto object that will be sent to the floorplan
          */
        public void handleNativeEvent(String json){
            // Posted to the main looper because WebView methods must run on the UI thread, while
            // JavaScript interface callbacks arrive on a background thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = () -> {
                // Pass the json as a properly escaped JavaScript string literal
                floorplanWebView.evaluateJavascript("handleNativeEvent(" + JSONObject.quote(json) + ");", null);
                // Every payload delivery hides the progress view, whichever event triggered it.
                progressBar.setVisibility(View.GONE);
            };
            mainHandler.post(myRunnable);

        }


        /**
         * Accepts text that parses as either a JSON object or a JSON array: "[1,2]" fails as an
         * object but passes as an array and returns true, while "abc" fails both and returns
         * false.
         */
        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                try {
                    new JSONArray(test);
                } catch (JSONException ex1) {
                    return false;
                }
            }
            return true;
        }

        @JavascriptInterface
        public void triggerNativeEvent(String eventString){
            try {
                ObjectMapper om = new ObjectMapper();

                // The event is read as a generic object; a JSON object becomes a map of field
                // names to values, which the cast relies on.
                HashMap<String, Object> event = (HashMap<String, Object>) om.readValue(eventString, Object.class);

                // Types other than ready, click and map-click are ignored; text that cannot be
                // parsed as JSON is logged in the catch below.
                switch ((String) event.get("type")) {
                    case "ready":

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = () -> {
                            // The first full draw waits for the page's ready event so
                            // handleNativeEvent exists in the page before any payload is sent.
                            initFloorplan();
                        };
                        mainHandler.post(myRunnable);

                        break;
                    case "click":
                        Handler myHandler = new Handler(Looper.getMainLooper());

                        myHandler.post(() -> {
                            // Clears any previous selection first; showSelectedMarker then marks
                            // only the new tap, and a tap that opens booking leaves nothing
                            // selected.
                            deselectAllMarkers();
                            // The clicked marker's data is the element this fragment sent earlier,
                            // so its status string comes from the same enum toString values
                            // compared below.
                            FloorplanElement clickedElement = om.convertValue(event.get("data"), FloorplanElement.class);
                            if(clickedElement.getBookingStatus().equals(Availability.IconTypeEnum.AVAILABLE_FOR_BOOKING.toString())){
                                inflateNewBookingFragment(clickedElement);
                                hideBottomSheet();
                            } else if (clickedElement.getBookingStatus().equals(Availability.IconTypeEnum.UNAVAILABLE.toString())){
                                unavailableMarkerTapped(clickedElement);
                            } else if (clickedElement.getBookingStatus().equals(Availability.IconTypeEnum.BOOKED_OR_OCCUPIED.toString())) {
                                bookedMarkerTapped(clickedElement);
                            } else if (clickedElement.getBookingStatus().equals(Availability.IconTypeEnum.BOOKED_BY_YOU.toString())) {
                                // Desks booked by someone else or occupied, and desks booked by
                                // the current user, share the same sheet; any other status,
                                // including "null", only deselects.
                                bookedMarkerTapped(clickedElement);
                            } else if (clickedElement.getBookingStatus().equals(Availability.IconTypeEnum.AVAILABLE_WITHOUT_BOOKING.toString())) {
                                // All desks that are handled on demand cannot be booked
                                availableWithOutBookingMarkerTapped(clickedElement);
                            }

                        });
                        break;
                    case "map-click":

                        mainHandler = new Handler(Looper.getMainLooper());

                        myRunnable = () -> {
                            deselectAllMarkers();
                        };
                        mainHandler.post(myRunnable);

                        break;
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        /**
         * Open new activity with datadto that needs to be booked.
         * @param floorplanElement that has the information to be booked
         */
        private void inflateNewBookingFragment(FloorplanElement floorplanElement) {
            // The availability is looked up by the tapped element's location id in the current
            // DataManager list.
            Availability availability = getAvailabilityByLocationId(floorplanElement.getLocationId());

            // Default booking end is one hour after the start
            Calendar cal = Calendar.getInstance();
            cal.setTime(availability.getTimeFrom());
            // Example: a 09:00 start gives a default end of 10:00; a 23:30 start rolls over to
            // 00:30 on the next day.
            cal.add(Calendar.HOUR_OF_DAY, 1);
            availability.setDefaultBookingTo(cal.getTime());

            Location location = ((AvailabilityActivity)parentActivity).getLocationById(floorplanElement.getLocationId());

            AvailabilitySelection selection = AvailabilitySelection.getInstance();
            // The shared selection is filled before NewBookingActivity starts.
            selection.setAvailability(availability);
            selection.setLocation(location);

            Intent intent = new Intent(getActivity(), NewBookingActivity.class);
            getActivity().startActivity(intent);
            // Static flag on the activity class, set after the booking screen has been started.
            AvailabilityActivity.newBookingFragmentOpened = true;
        }

    }

    /**
     * Deselect any selected marker and show all markers unselected
     */
    private void deselectAllMarkers() {
        // Rebuilds the whole payload from scratch (map size, image URL, every current marker with
        // its selected flag off) and adds no zoom instruction, so the view does not jump.
        FloorplanDataDTO dto = new FloorplanDataDTO("data");

        int mapWidth = floorplan.getReferenceWidth();
        int mapHeight = floorplan.getReferenceHeight();
        String mapSrc = floorplan.getMedia().getUrl();
        dto.addMapSize("width", mapWidth);
        dto.addMapSize("height", mapHeight);
        dto.setMapSrc(mapSrc);

        for (FloorplanElement element: getFloorplanMarkers()) {
            element.setSelected(false);
            dto.addMarker(element);
        }
        String json = dto.toJson();
        androidBridge.handleNativeEvent(json);
        hideBottomSheet();
    }

    /**
     * With a booking on the filter day the subtitle reads like "09:00 — 10:30 · owner name";
     * without one the desk is shown as "Occupied". The DataManager token is placed into the body
     * text, and any exception is logged, which can leave the sheet partly filled.
     */
    private void bookedMarkerTapped(FloorplanElement clickedElement) {
        try {
            bottomSheetTitle.setText(clickedElement.getName());

            Booking currentBooking = getBookingByLocationId(clickedElement.getLocationId());
            Location location = ((AvailabilityActivity) parentActivity).getLocationById(clickedElement.getLocationId());
            String locationName = location.getKind().text().toLowerCase();
            if(currentBooking != null){
                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
                String bookingFromTime = timeFormatter.format(currentBooking.getTimeFrom());
                String bookingToTime = timeFormatter.format(currentBooking.getTimeTo());
                String bookingUser = currentBooking.getOwner().getName();
                bottomSheetSubtitle.setText(bookingFromTime +" — "+bookingToTime+" · "+bookingUser);
                bottomSheetBody.setText("This "+DataManager.getInstance().getToken()+" is already booked");
            } else {
                bottomSheetSubtitle.setText("Occupied");
                bottomSheetBody.setText("This "+DataManager.getInstance().getToken()+" cannot be booked");
            }

            //Mark selected
            showSelectedMarker(clickedElement);
            //Show bottomsheet
            showBottomSheet();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Desks available without booking get a fixed "Available on demand" subtitle and the "cannot
     * be booked" body, with no booking lookup.
     */
    private void availableWithOutBookingMarkerTapped(FloorplanElement clickedElement) {
        bottomSheetTitle.setText(clickedElement.getName());
        bottomSheetSubtitle.setText("Available on demand");
        Location location = ((AvailabilityActivity) parentActivity).getLocationById(clickedElement.getLocationId());
        String locationName = location.getKind().text().toLowerCase();
        bottomSheetBody.setText("This "+DataManager.getInstance().getToken()+" cannot be booked");
        // Mark object that was tapped as selected
        showSelectedMarker(clickedElement);
        // Show bottom sheet
        showBottomSheet();
    }

    /**
     * Same sheet flow as the other tap handlers, with fixed "Unavailable" text.
     */
    private void unavailableMarkerTapped(FloorplanElement clickedElement) {
        bottomSheetTitle.setText(clickedElement.getName());
        bottomSheetSubtitle.setText("Unavailable");
        Location location = ((AvailabilityActivity) parentActivity).getLocationById(clickedElement.getLocationId());
        String locationName = location.getKind().text().toLowerCase();
        bottomSheetBody.setText("This "+DataManager.getInstance().getToken()+" is not available");
        // Mark object that was tapped as selected
        showSelectedMarker(clickedElement);
        // Show bottom sheet
        showBottomSheet();
    }

    /**
     * Sends the same payload as deselectAllMarkers but flags the markers whose location id matches
     * the tap. It sets no flags to false, so the click handler runs deselectAllMarkers first, and
     * the caller shows the sheet afterwards.
     */
    private void showSelectedMarker(FloorplanElement clickedElement) {
        FloorplanDataDTO dto = new FloorplanDataDTO("data");

        int mapWidth = floorplan.getReferenceWidth();
        int mapHeight = floorplan.getReferenceHeight();
        String mapSrc = floorplan.getMedia().getUrl();
        dto.addMapSize("width", mapWidth);
        dto.addMapSize("height", mapHeight);
        dto.setMapSrc(mapSrc);

        for (FloorplanElement element: getFloorplanMarkers()) {
            // Check location ID
            if(clickedElement.getLocationId() == element.getLocationId()){
                element.setSelected(true);
            }
            dto.addMarker(element);
        }

        String json = dto.toJson();
        androidBridge.handleNativeEvent(json);
    }

    private void initFloorplan(){
        // Builds the first payload after the page reports ready; it differs from later redraws
        // only by the banner and by the optional zoom.
        FloorplanDataDTO dto = new FloorplanDataDTO("data");
        String mapSrc = null;
        try {
            int mapWidth = floorplan.getReferenceWidth();
            int mapHeight = floorplan.getReferenceHeight();
            mapSrc = floorplan.getMedia().getUrl();
            dto.addMapSize("width", mapWidth);
            dto.addMapSize("height", mapHeight);
            dto.setMapSrc(mapSrc);


            Set<FloorplanElement> elements = getFloorplanMarkers();

            // Check if some element is bookable
            boolean hasNoBookingsForAllMarker = true;
            for (FloorplanElement element: elements) {
                if(element.getBookingStatus().equals(Availability.IconTypeEnum.AVAILABLE_FOR_BOOKING.toString())){
                    hasNoBookingsForAllMarker = false;
                    break;
                }
            }

            if(hasNoBookingsForAllMarker){
                // Show info
                String tokenTitle = ((AvailabilityActivity) parentActivity).getActionbarHeaderTitle();
                if(tokenTitle != null && !tokenTitle.isEmpty()){
                    tokenTitle = tokenTitle.toLowerCase();
                    noDesksInfoHeaderText.setText("No "+tokenTitle+" available");
                    noDesksInfoHeader.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide info
                noDesksInfoHeader.setVisibility(View.GONE);
            }

            FloorplanElement firstSuggestedElement = null;
            for (FloorplanElement element: elements) {
                dto.addMarker(element);
            }

            if(elements.size() > 0){
                // Zooms to the first marker in insertion order, that is, the first matching
                // availability in the DataManager list.
                firstSuggestedElement = elements.iterator().next();
                if(firstSuggestedElement != null && zoomAtSuggestedResource){
                    dto.zoomAtMarker(firstSuggestedElement);
                }
            }

            String json = dto.toJson();
            androidBridge.handleNativeEvent(json);

        } catch (Exception e){
            // mapSrc is still null when the failure happened before the media URL was read, in
            // which case no custom key is recorded before logging.
            if(mapSrc != null && !mapSrc.isEmpty()){
                // Log via Crashlytics
                FirebaseCrashlytics.getInstance().setCustomKey("floor_plan_url", mapSrc);
            }
            Timber.e(e);
        }

    }

    /**
     * Reached through the ConnectionListener registration made in onCreate; it only swaps
     * visibility and does not reload the page.
     */
    @Override
    public void isConnecting(boolean isConnecting) {
        // While connecting, the map is hidden and the progress view shown; once connected the map
        // is shown again.
        if(isConnecting) {
            floorplanWebView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            floorplanWebView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }
}
