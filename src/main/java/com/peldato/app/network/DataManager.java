/*
 * Holds the app's shared client-side state for a booking service and sends all of its API calls
 * through one static Volley queue. Callers get the single instance from getInstance. After login
 * has set user, refreshData runs a config request (served from a three-hour preference cache when
 * fresh) and a bookings request side by side, and reports to its callback once both have finished.
 * requestAvailabilityForDate stores locations, floorplan items, merged bookings and discrete
 * availabilities, then chains into requestAvailabilityTimeSlots, so its callback receives time
 * slots. Both availability queries are built from FilterManager's state at call time, and the
 * session cookie, kept in a static field backed by SharedPreferences, is attached by the nested
 * request classes' getHeaders.
 */
package com.peldato.app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NotFoundError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.peldato.app.MatrixApplication;
import com.peldato.app.R;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.filter.FilterOption;
import com.peldato.app.filter.FilterSection;
import com.peldato.app.model.Attendee;
import com.peldato.app.model.Availability;
import com.peldato.app.model.Booking;
import com.peldato.app.model.BookingCheck;
import com.peldato.app.model.Category;
import com.peldato.app.model.ConferenceProvider;
import com.peldato.app.model.ConfigSetting;
import com.peldato.app.model.DomainCheck;
import com.peldato.app.model.FloorplanRecyclerItem;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationKind;
import com.peldato.app.model.Organisation;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.model.User;
import com.peldato.app.util.AppUtils;

import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.ZoneId;

/**
 * One shared instance holds all the cached results below. Response handlers overwrite these fields
 * in place, so a getter returns whatever the most recent response left there, or null before the
 * first one.
 */
public class DataManager {
    /**
     * Created lazily by createInstance; isInstanceNull reports whether that has happened yet.
     */
    private static DataManager instance;
    /**
     * In-memory session cookie. getCookie refills it from the "cookie_data" preference when it is
     * null or empty, and setCookie writes both places.
     */
    private static String cookie;
    /**
     * Prefix for every endpoint URL built in this class. setBaseUrl redirects later requests only,
     * because queued requests keep the URL string they were built with.
     */
    private String baseUrl = "https://app.deskly.example/api/v1";
    private Context context;

    /**
     * Replaced wholesale by handleBookings, then extended but never replaced by
     * handleAvailabilityForDate, which creates the list only if it is still null.
     */
    private List<Booking> bookings;
    /**
     * Holds both "locations" and "ancestorLocations" from the bookings response, so the same id
     * can appear twice; bookingLocationsById keeps the later entry.
     */
    private List<Location> bookingLocations;
    private Map<Long, Location> bookingLocationsById;
    /**
     * Filled only by handleAvailabilityForDate from both location arrays of the date-availability
     * response, and null until that has first succeeded.
     */
    private List<Location> availableLocations;
    private Map<Long, Location> availableLocationsById;
    private List<Availability> availabilities;

    /**
     * Rebuilt on each date-availability response from its ancestor locations only; the building,
     * car park, floor and car level rules live in handleAvailabilityForDate.
     */
    private List<FloorplanRecyclerItem> floorplanItems;
    /**
     * Reset to false at the start of requestAvailabilityForDate, and set true by its handler only
     * when at least one floorplan item is enabled.
     */
    private boolean hasFloorplans = false;

    private Organisation organisation;
    /**
     * Built only when the organisation JSON carries a configSettings array. It is keyed by
     * ConfigSetting.getKey(), so a repeated key keeps the last entry.
     */
    private Map<String, ConfigSetting> configSettings;
    /**
     * Locations that came with the last time-slot response, replaced on each one.
     */
    private List<Location> timeSlotLocations;
    private User user;
    /**
     * Static and created by the first constructor call, so all requests share one Volley queue and
     * its dispatcher threads.
     */
    private static RequestQueue requestQueue;
    private String token;

    /**
     * Set only when a config response contains a "user" object, and rebuilt from that user's
     * conferenceProviders array.
     */
    private List<ConferenceProvider> conferenceProviders;
    /**
     * These are join flags for refreshData. Each handler of the two parallel requests sets its own
     * flag, then invokes the caller's callback only if the other flag is already set. With Volley
     * delivering listeners one at a time on the main thread, the callback runs once, from
     * whichever request finishes last.
     */
    private boolean configLoaded;
    private boolean bookingsLoaded;

    /**
     * Private, so instances come only from createInstance. The context is the application object,
     * and the static queue is built from it only if no earlier instance made one.
     */
    private DataManager() {
        if (context == null) {
            context = MatrixApplication.getInstance();
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    /**
     * Returns the existing instance without locking; only when none exists yet does it go through
     * the synchronized createInstance.
     */
    public static DataManager getInstance() {
        if (instance == null)
            return createInstance();
        else
            return instance;
    }

    /**
     * Re-checks under the class lock, so two threads that both saw null in getInstance do not each
     * construct a DataManager.
     */
    private static synchronized DataManager createInstance() {
        if (instance == null)
            instance = new DataManager();
        return instance;
    }

    /**
     * Map lookup. It returns null both for an unknown id and when the bookings response has not
     * filled the map yet or filled it with nothing.
     */
    public Location getBookingLocationById(long id) {
        if (bookingLocationsById != null && bookingLocationsById.size() > 0)
            return bookingLocationsById.get(id);
        return null;
    }

    /**
     * Same contract as getBookingLocationById, but over the map built from the last
     * date-availability response.
     */
    public Location getAvailableLocationById(long id) {
        if (availableLocationsById != null && availableLocationsById.size() > 0)
            return availableLocationsById.get(id);

        return null;
    }

    public List<FloorplanRecyclerItem> getFloorplanItems() {
        return floorplanItems;
    }

    public boolean getHasFloorplans() {
        return hasFloorplans;
    }

    public List<Availability> getAvailabilities() {
        return availabilities;
    }

    /**
     * Null when no config with a configSettings array has loaded, or when the key is absent.
     */
    public ConfigSetting getConfigSetting(String key){
        return configSettings != null ? configSettings.get(key) : null;
    }

    public String getToken() {
        return token;
    }

    /**
     * Lazily reloads the persisted cookie when the in-memory copy is null or empty, so requests
     * after a process restart still carry the saved session. The result is null when nothing was
     * ever stored.
     */
    public String getCookie() {
        if ((cookie == null || cookie.isEmpty())) {
            SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
            cookie = prefs.getString("cookie_data", null);
        }

        Timber.d("getting cookie data");

        return cookie;
    }

    public User getUser() {
        return user;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<Booking> getBookings() {
        return bookings;
    }

    public List<Location> getAvailableLocations() {
        return availableLocations;
    }

    public Map<Long, Location> getBookingLocationsById() {
        return bookingLocationsById;
    }

    /**
     * Without an organisation it returns a new empty list, so callers can iterate without a null
     * check.
     */
    public List<Category> getCategories() {
        if (organisation == null) {
            return new ArrayList<>();
        } else {
            return organisation.getCategories();
        }
    }

    /**
     * Linear scan of the organisation's categories where the first id match wins. Null covers both
     * no organisation and no match.
     */
    public Category getCategory(long id) {
        if (organisation != null) {
            for (Category category : organisation.getCategories()) {
                if (category.getId() == id)
                    return category;
            }
        }
        return null;
    }

    /**
     * Only the first provider from the config's user object is used, and an empty list gives null.
     * The list exists only after a config response with a "user" object has been loaded.
     */
    public ConferenceProvider getConferenceProvider() {
        if (!conferenceProviders.isEmpty())
            return conferenceProviders.get(0);
        else
            return null;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAvailabilities(List<Availability> availabilities) {
        this.availabilities = availabilities;
    }

    /**
     * Writes the cookie to memory and to the "cookie_data" preference. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public void setCookie(String newCookie) {
        Timber.d("setting cookie data");

        cookie = newCookie;

        SharedPreferences sharedPref = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("cookie_data", cookie);
        editor.apply();
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setHasFloorplans(boolean hasFloorplans) {
        this.hasFloorplans = hasFloorplans;
    }

    /**
     * Precondition: availableLocations must already be filled by handleAvailabilityForDate, since
     * the loop reads it directly. Returns the first location with the id, or null.
     */
    public Location getAvailableLocation(long id) {
        for (Location location : availableLocations) {
            if (location.getId() == id)
                return location;
        }

        return null;
    }

    /**
     * Looks only in memory and never calls the network. When the bookings response has loaded no
     * locations, it returns without calling either callback method, so the caller hears nothing.
     * Otherwise it reports the first match, or a NotFoundError wrapped in MatrixServerError.
     */
    public void findBookingLocation(long id, ServerCallback serverCallback) {
        if (bookingLocations == null || bookingLocations.isEmpty())
            return;

        Location location = null;
        for (Location aLocation : bookingLocations) {
            if (aLocation.getId() == id) {
                location = aLocation;
                break;
            }
        }

        if (location != null)
            serverCallback.onSuccess(location);
        else {
            Timber.d("Failed to get booking location from in memory with id %s", id);
            serverCallback.onError(new MatrixServerError(new NotFoundError(), "Failed to get booking location from" +
                    "in memory with id " + id));
        }
    }

    /**
     * Posts credentials and, on a parsable reply, replaces the cached user and hands it to
     * onSuccess.
     */
    public void login(String username, String password, final ServerCallback callback) {
        String url = baseUrl + "/user/login";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            // rememberMe is sent as the string "true", not a JSON boolean.
            jsonObject.put("rememberMe", "true");
        } catch (JSONException e) {
            Timber.e(e);
        }

        // Sent through CookieJsonRequest itself, without the header overrides of the nested
        // request classes.
        Request<NetworkResponse> request = new CookieJsonRequest(Method.POST, url, jsonObject,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // A null response or body is reported as an "Empty response" error instead
                        // of being parsed.
                        if (response != null && response.data != null) {
                            try {
                                String data = new String(response.data, "UTF-8");
                                JSONObject jsonObject = new JSONObject(data);
                                // If the JSON text itself fails to parse, user keeps its previous
                                // value; if the User constructor throws, user is left null. Either
                                // way onError runs and the method returns before onSuccess.
                                user = null;
                                user = new User(jsonObject);
                            } catch (Exception e) {
                                Timber.e(e, e.getMessage());
                                callback.onError(new MatrixServerError(e, "DataManager.login()"));
                                return;
                            }
                            callback.onSuccess(user);
                        } else {
                            callback.onError(new MatrixServerError(new Exception("Empty response"), "DataManager.login()"));
                        }
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.login()")));
        // First-attempt timeout of 60 000 ms with Volley's default retry count and backoff, so a
        // slow login POST may be sent again.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Reloads config and the user's bookings together and reports once, after both are done,
     * through the join flags.
     */
    public void refreshData(ServerCallback callback) {
        // Both flags are cleared before either request starts, so a config served synchronously
        // from the cache cannot see a stale bookingsLoaded from an earlier refresh.
        configLoaded = false;
        bookingsLoaded = false;
        // The repeated include parameters ask for related collections in the same response;
        // loadConfig reads the user and organisation objects from it.
        String configUrl = baseUrl + "/config?include=categories&include=facilities&include=domains&include=conferenceProviders";
        requestConfig(configUrl, callback);
        String bookingsUrl = baseUrl + "/me/bookings?include=locations&include=extras&include=bookingSettings&include=layouts";

        // Queued right after the config request, so both run concurrently and either may finish
        // first.
        requestBookings(bookingsUrl, callback);
    }

    /**
     * Serves config from the preference cache when both cache entries exist and are fresh;
     * otherwise fetches it and caches a successfully parsed reply.
     */
    private void requestConfig(String configUrl, final ServerCallback callback) {
        boolean hasTimeStamp = AppUtils.hasPreference(context, "config_data_timestamp");
        boolean hasConfigData = AppUtils.hasPreference(context, "config_data_json");

        if (hasTimeStamp && hasConfigData) {
            boolean isStale;
            long configTimeStamp = AppUtils.getLongPreference(context, "config_data_timestamp");
            // Example: a cache written 179 minutes ago gives isStale false and the stored JSON is
            // reused. At 180 minutes or more, or if either preference is missing, control falls
            // through to a network request.
            long minutesElapsed = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - configTimeStamp);
            // The cached config is reused for three hours
            isStale = minutesElapsed >= 180;

            if (!isStale) {
                String configData = AppUtils.getStringPreference(context, "config_data_json");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(configData);
                    loadConfig(jsonObject);

                    SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // On this cached path the organisation id is also stored under
                    // "organisation_id" in the shared preferences file.
                    editor.putLong("organisation_id", getInstance().getOrganisation().getId()).apply();
                } catch (JSONException e) {
                    // A corrupt cached JSON string is only logged; the flag below is still set, so
                    // the refresh can still end in success.
                    Timber.e(e);
                }

                configLoaded = true;

                // Within refreshData this is false here, because bookingsLoaded was just reset and
                // the bookings request has not been queued yet. The bookings handler invokes the
                // callback instead.
                if (bookingsLoaded)
                    callback.onSuccess(null);

                return;
            }
        }

        // ApiRequest supplies the session cookie and source headers.
        Request<NetworkResponse> request = new ApiRequest(Method.GET, configUrl, null,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        JSONObject jsonObject = null;
                        try {
                            String data = new String(response.data, "UTF-8");
                            jsonObject = new JSONObject(data);
                        } catch (Exception e) {
                            Timber.e(e, e.getMessage());
                        }

                        // Only a parsed body is cached and loaded. The timestamp and the JSON are
                        // written together, so the freshness check applies to the data it guards.
                        if (jsonObject != null) {
                            AppUtils.putPreference(context, "config_data_timestamp", System.currentTimeMillis());
                            AppUtils.putPreference(context, "config_data_json", jsonObject.toString());

                            loadConfig(jsonObject);
                        }

                        // Set even when parsing failed, so a bad config body does not hold back
                        // the refresh. The refresh can then finish with onSuccess and nothing new
                        // loaded.
                        configLoaded = true;

                        if (bookingsLoaded)
                            callback.onSuccess(null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MatrixServerError matrixError = new MatrixServerError(error, "DataManager.requestConfig()");
                        // An error still counts as finished. The error reaches the caller only if
                        // bookings have already finished; if bookings finish later, their handler
                        // reports its own outcome.
                        configLoaded = true;

                        if (bookingsLoaded)
                            callback.onError(matrixError);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Copies the user, conference providers, organisation and config settings out of a config JSON
     * object into the fields.
     */
    private void loadConfig(JSONObject jsonObject) {
        // A missing "user" leaves the current user and conferenceProviders untouched; when it is
        // present, both are replaced.
        JSONObject userJsonObject = jsonObject.optJSONObject("user");
        if (userJsonObject != null) {
            user = new User(userJsonObject);
            conferenceProviders = new ArrayList<>();
            JSONArray cpJsonArray = userJsonObject.optJSONArray("conferenceProviders");
            if (cpJsonArray != null) {
                for (int i = 0; i < cpJsonArray.length(); i++) {
                    JSONObject cpJsonObject = cpJsonArray.optJSONObject(i);
                    if (cpJsonObject != null) {
                        ConferenceProvider conferenceProvider = new ConferenceProvider(cpJsonObject, null);
                        conferenceProviders.add(conferenceProvider);
                    }
                }
            }
        }

        JSONObject jsonOrganisation = jsonObject.optJSONObject("organisation");
        if (jsonOrganisation != null) {
            // organisation is replaced only when its key is present, and configSettings is rebuilt
            // only when the organisation also has a configSettings array. Otherwise the previous
            // settings survive.
            organisation = new Organisation(jsonOrganisation);

            JSONArray configSettingsArray = jsonOrganisation.optJSONArray("configSettings");
            if (configSettingsArray != null) {
                configSettings = new HashMap<>();
                for (int i = 0; i < configSettingsArray.length(); i++) {
                    JSONObject configJsonObject = configSettingsArray.optJSONObject(i);
                    if (configJsonObject != null) {
                        ConfigSetting configSetting = new ConfigSetting(configJsonObject);
                        configSettings.put(configSetting.getKey(), configSetting);
                    }
                }
            }
        }

        List<Location> locations = new ArrayList<>();
        for (Location aLocation : organisation.getLocations()) {
            locations.add(aLocation);
            locations.addAll(aLocation.getAllChildrenLocations());
        }
    }

    /**
     * Uses a 30 000 ms timeout. Success and failure go to separate methods, so the parse-failure
     * path can reuse the error handler.
     */
    private void requestBookings(String bookingsUrl, final ServerCallback callback) {
        Request<NetworkResponse> request = new ApiRequest(Method.GET, bookingsUrl, null,
                response -> handleBookings(callback, response),
                error -> handleBookingsError(callback, error));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Parses the bookings response into bookings, bookingLocations and the id map, then completes
     * the bookings half of the refresh join.
     */
    private void handleBookings(ServerCallback callback, NetworkResponse response) {
        JSONObject jsonObject = null;
        JSONArray jsonArray;
        try {
            String data = new String(response.data, "UTF-8");
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            // A parse failure goes through the same path as a network error, so the join flag is
            // still set and the refresh is not left waiting.
            handleBookingsError(callback, new ParseError(e));
            return;
        }

        // The lists are built fresh for each response, so bookings from an earlier response
        // disappear unless the new one repeats them.
        bookings = new ArrayList<>();
        jsonArray = jsonObject.optJSONArray("bookings");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    Booking booking = new Booking(jsonObj);
                    bookings.add(booking);
                }
            }
        }

        bookingLocations = new ArrayList<>();
        jsonArray = jsonObject.optJSONArray("locations");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    Location location = new Location(jsonObj);
                    bookingLocations.add(location);
                }
            }
        }

        // Ancestor locations are appended to the same list, so lookups by id also find parents of
        // booked locations.
        jsonArray = jsonObject.optJSONArray("ancestorLocations");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    Location location = new Location(jsonObj);
                    bookingLocations.add(location);
                }
            }
        }

        // Later entries overwrite earlier ones with the same id. Example: id 7 in "locations" and
        // again in "ancestorLocations" gives two list entries, while the map holds the ancestor
        // copy.
        bookingLocationsById = new HashMap<>();
        for (Location location : bookingLocations) {
            bookingLocationsById.put(location.getId(), location);
        }

        // The flag is set only after every field above is assigned, so the config side, which
        // checks this flag, never reports before the booking data is in place.
        bookingsLoaded = true;

        if (configLoaded)
            callback.onSuccess(null);
    }

    /**
     * Mirrors the config error path: it marks bookings as finished and reports the error only if
     * config has already finished.
     */
    private void handleBookingsError(ServerCallback callback, VolleyError error) {
        bookingsLoaded = true;
        if (configLoaded)
            callback.onError(new MatrixServerError(error, "DataManager.requestBookings()"));
    }

    /**
     * Loads the locations above the given building id and passes them to the callback. A parse
     * failure is passed on as a parse error.
     */
    public void requestFilterLocations(ServerCallback callback, long id) {
        // Example: id 42 gives baseUrl + "/location?bc=42&select=higher&include=nested". The body
        // must be a top-level JSON array; an object body throws and is reported as a parse error.
        String url = String.format("%1$s/location?bc=%2$d&select=higher&include=nested", baseUrl, id);
        Request<NetworkResponse> request = new ApiRequest(Method.GET, url, null,
                response -> {
                    List<Location> locations = new ArrayList<>();
                    try {
                        String data = new String(response.data, "UTF-8");
                        JSONArray jsonArray = new JSONArray(data);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.optJSONObject(i);
                            if (jsonObj != null) {
                                Location location = new Location(jsonObj);
                                locations.add(location);
                            }
                        }
                        // onSuccess runs inside the try, so an exception thrown by the callback
                        // itself is also caught and turned into onError.
                        callback.onSuccess(locations);
                    } catch (Exception e) {
                        Timber.e(e);
                        callback.onError(new MatrixServerError(new ParseError(e), "DataManager.requestFilterLocations()"));
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.requestFilterLocations()")));

        // No retries: a request that hits the 30 000 ms timeout ends with an error.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    public void requestChildLocations(final ServerCallback callback) {
        long id = organisation.getId();
        String url = String.format("%1$s/location?select=higher&include=nested", baseUrl, id);
        // Parses the reply the same way as requestFilterLocations: a top-level array of locations,
        // with a ParseError on failure.
        Request<NetworkResponse> request = new ApiRequest(Method.GET, url, null,
                response -> {
                    List<Location> locations = new ArrayList<>();
                    try {
                        String data = new String(response.data, "UTF-8");
                        JSONArray jsonArray = new JSONArray(data);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.optJSONObject(i);
                            if (jsonObj != null) {
                                Location location = new Location(jsonObj);
                                locations.add(location);
                            }
                        }
                        callback.onSuccess(locations);
                    } catch (Exception e) {
                        Timber.e(e);
                        callback.onError(new MatrixServerError(new ParseError(e), "DataManager.requestChildLocations()"));
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.requestChildLocations()")));

        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Builds the whole query from FilterManager's state at the moment of the call, so later filter
     * changes do not alter a queued request. The local baseUrl shadows the field and accumulates
     * the query string.
     */
    public void requestAvailabilityTimeSlots(long id, final ServerCallback callback) {
        String baseUrl = getBaseUrl() + "/availability?include=timeslots&bc=" + id;

        // date supplies the day, and time supplies the hour and minute.
        Date date = FilterManager.getInstance().getDate();
        Date time = FilterManager.getInstance().getTime();

        String from;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);

        // With a time chosen, only a start is sent. Example: a selected day with a time of 14:30
        // gives f=<that day>T14:30 and no t parameter.
        if (FilterManager.getInstance().isTimeSelected()) {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            dateCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            dateCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            // The "HH" pattern is the 0 to 23 hour field. The UK locale fixes the digits and
            // separators whatever the device locale is.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.UK);
            from = formatter.format(dateCalendar.getTime());
            baseUrl = baseUrl + "&f=" + from;
        } else {
            // Without a chosen time, the quoted literals fix the hours, so the whole selected day
            // is requested, f=<day>T00:00 and t=<day>T23:59, whatever time of day date holds.
            SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00", Locale.UK);
            from = fromDateFormat.format(date);
            baseUrl = baseUrl + "&f=" + from;

            SimpleDateFormat toDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'23:59", Locale.UK);
            String to = toDateFormat.format(date);
            baseUrl = baseUrl + "&t=" + to;
        }

        FilterManager filterManager = FilterManager.getInstance();
        // A people count of zero or less adds no c parameter.
        if (filterManager.getNumberOfPeople() > 0)
            baseUrl = baseUrl + "&c=" + filterManager.getNumberOfPeople();

        if (filterManager.isDateSelected()) {
            // The interval is an index into the duration_values resource array and must be within
            // its length, or the lookup throws. Example: interval 2 sends the array's third value
            // as d.
            int[] duration_values = context.getResources().getIntArray(R.array.duration_values);
            int intervalIndex = filterManager.getInterval();
            baseUrl = baseUrl + "&d=" + duration_values[intervalIndex];
        }

        // Each selected location key becomes its own l parameter; for example keys 3 and 9 give
        // &l=3&l=9. A null or empty selection adds none.
        LongSparseArray<Location> locations = filterManager.getLocations();
        if (locations != null) {
            if (locations.size() > 0)
                for (int i = 0; i < locations.size(); i++) {
                    long key = locations.keyAt(i);
                    baseUrl = baseUrl + "&l=" + key;
                }
        }

        // Only a section whose title equals "Facilities" exactly contributes, adding one fe
        // parameter per selected option.
        if (filterManager.getSections() != null && filterManager.getSections().size() > 0) {
            List<FilterSection> sections = filterManager.getSections();
            for (FilterSection section : sections) {
                if (section.getTitle().equals("Facilities")) {
                    List<FilterOption> options = section.getItems();
                    for (FilterOption option : options) {
                        if (option.isSelected()) {
                            baseUrl = baseUrl + "&fe=" + option.getId();
                        }
                    }
                }
            }
        }

        baseUrl += "&include=locations&include=bookingSettings&include=extras&include=layouts&include=occupancy";

        // Only available slots are asked for, whereas requestAvailabilityForDate also asks for
        // unavailable and booked ones.
        baseUrl += "&status=available";

        Request<NetworkResponse> request = new ApiRequest(Method.GET, baseUrl, null,
                response -> handleTimeSlots(callback, response),
                error -> callback.onError(new MatrixServerError(error, "DataManager.requestAvailabilityTimeSlots()")));
        // No retries; a 30 000 ms timeout fails the request, and the callback gets onError.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Parses time slots and replaces the time-slot location list. If parsing fails, the caller
     * gets a parse error.
     */
    private void handleTimeSlots(ServerCallback callback, NetworkResponse response) {
        JSONArray jsonArray;
        try {
            String data = new String(response.data, "UTF-8");
            JSONObject jsonObject = new JSONObject(data);

            // A missing "timeslots" array yields an empty list rather than an error.
            List<TimeSlot> timeSlots = new ArrayList<>();
            jsonArray = jsonObject.optJSONArray("timeslots");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        TimeSlot timeSlot = new TimeSlot(jsonObj);
                        timeSlots.add(timeSlot);
                    }
                }
            }

            // timeSlotLocations is replaced before the callback runs, so code in the callback sees
            // the locations from this same response.
            timeSlotLocations = new ArrayList<>();
            jsonArray = jsonObject.optJSONArray("locations");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        Location location = new Location(jsonObj);
                        timeSlotLocations.add(location);
                    }
                }
            }

            callback.onSuccess(timeSlots);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            callback.onError(new MatrixServerError(new ParseError(e), "DataManager.requestAvailabilityTimeSlots()"));
        }
    }

    /**
     * First step of a two-request chain. Its handler stores the date's locations, floorplans,
     * bookings and discrete availability, then issues requestAvailabilityTimeSlots with the same
     * id and callback. The callback therefore receives time slots, or the error of whichever step
     * failed.
     */
    public void requestAvailabilityForDate(long id, final ServerCallback callback) {
        // Cleared before the request, so a failed request leaves hasFloorplans false rather than a
        // value from an earlier call.
        setHasFloorplans(false);
        String baseUrl = getBaseUrl() + "/availability?include=discrete&bc=" + id;

        FilterManager filterManager = FilterManager.getInstance();

        // Apart from this people count coming first, the date, duration, location and facility
        // parameters below are built exactly as in requestAvailabilityTimeSlots, so both queries
        // describe the same filter.
        if (filterManager.getNumberOfPeople() > 0)
            baseUrl = baseUrl + "&c=" + filterManager.getNumberOfPeople();

        Date date = FilterManager.getInstance().getDate();
        Date time = FilterManager.getInstance().getTime();

        String from;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);

        if (FilterManager.getInstance().isTimeSelected()) {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            dateCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            dateCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.UK);
            from = formatter.format(dateCalendar.getTime());
            baseUrl = baseUrl + "&f=" + from;
        } else {
            SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00", Locale.UK);
            from = fromDateFormat.format(date);
            baseUrl = baseUrl + "&f=" + from;

            SimpleDateFormat toDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'23:59", Locale.UK);
            String to = toDateFormat.format(date);
            baseUrl = baseUrl + "&t=" + to;
        }

        if (FilterManager.getInstance().isDateSelected()) {
            int[] duration_values = context.getResources().getIntArray(R.array.duration_values);
            int intervalIndex = filterManager.getInterval();
            baseUrl = baseUrl + "&d=" + duration_values[intervalIndex];
        }

        LongSparseArray<Location> locations = filterManager.getLocations();
        if (locations != null) {
            if (locations.size() > 0)
                for (int i = 0; i < locations.size(); i++) {
                    long key = locations.keyAt(i);
                    baseUrl = baseUrl + "&l=" + key;
                }
        }

        if (filterManager.getSections() != null && filterManager.getSections().size() > 0) {
            List<FilterSection> sections = filterManager.getSections();
            for (FilterSection section : sections) {
                if (section.getTitle().equals("Facilities")) {
                    List<FilterOption> options = section.getItems();
                    for (FilterOption option : options) {
                        if (option.isSelected()) {
                            baseUrl = baseUrl + "&fe=" + option.getId();
                        }
                    }
                }
            }
        }

        // Adds the facilities, floorplan and bookings includes that the handler reads; the
        // time-slot request does not ask for them.
        baseUrl += "&include=locations&include=bookingSettings&include=extras&include=layouts" +
                "&include=facilities&include=floorplan&include=bookings&include=occupancy";

        baseUrl += "&status=available&status=unavailable&status=booked";

        // buildingId is captured by the lambda and passed on to the chained time-slot request.
        Request<NetworkResponse> request = new ApiRequest(Method.GET, baseUrl, null,
                response -> handleAvailabilityForDate(id, callback, response),
                error -> callback.onError(new MatrixServerError(error, "DataManager.requestAvailabilityForDate()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Replaces the date-level caches from the response, merges its bookings into the existing
     * list, and then starts the time-slot request.
     */
    private void handleAvailabilityForDate(long buildingId, ServerCallback callback, NetworkResponse response) {
        JSONObject jsonObject = null;
        JSONArray jsonArray;
        try {
            String data = new String(response.data, "UTF-8");
            jsonObject = new JSONObject(data);

        } catch (Exception e) {
            Timber.e(e);
            callback.onError(new MatrixServerError(new ParseError(e), "DataManager.requestAvailabilityForDate()"));
            return;
        }

        // Both lists are replaced on every response. Floorplan items come only from
        // "ancestorLocations", never from "locations".
        floorplanItems = new ArrayList<>();
        availableLocations = new ArrayList<>();
        jsonArray = jsonObject.optJSONArray("locations");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    Location location = new Location(jsonObj);
                    availableLocations.add(location);
                }
            }
        }

        jsonArray = jsonObject.optJSONArray("ancestorLocations");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    Location location = new Location(jsonObj);
                    availableLocations.add(location);

                    // Only floors, car levels, buildings and car parks can become floorplan items,
                    // and floors and car levels are always listed, enabled or not.
                    if (location.getKind().equals(LocationKind.FLOOR) ||
                            location.getKind().equals(LocationKind.CAR_PARK) ||
                            location.getKind().equals(LocationKind.BUILDING) ||
                            location.getKind().equals(LocationKind.CAR_LEVEL)) {

                        // A building is listed only when none of the children returned by
                        // getAllChildrenLocations is a floor with a floorplan. Example: floors
                        // with and without plans under one building leave it out, while floors
                        // with no plans put it in, enabled only if the building has its own
                        // floorplan.
                        if (location.getKind().equals(LocationKind.BUILDING)) {
                            boolean disabled = true;
                            for (Location child : location.getAllChildrenLocations()) {
                                if (child.getKind().equals(LocationKind.FLOOR) &&
                                        child.getFloorplan() != null)
                                    disabled = false;
                            }

                            if (disabled)
                                addFloorplanItem(location);
                        } else if (location.getKind().equals(LocationKind.CAR_PARK)) {
                            // Car parks follow the same rule, with car levels in place of floors.
                            boolean disabled = true;
                            for (Location child : location.getAllChildrenLocations()) {
                                if (child.getKind().equals(LocationKind.CAR_LEVEL) &&
                                        child.getFloorplan() != null)
                                    disabled = false;
                            }

                            if (disabled)
                                addFloorplanItem(location);
                        } else
                            addFloorplanItem(location);
                    }
                }
            }

            // hasFloorplans becomes true only here; it stays false when the ancestor array is
            // missing or no item has a floorplan.
            for (FloorplanRecyclerItem item : floorplanItems) {
                if (item.isEnabled()) {
                    hasFloorplans = true;
                    break;
                }
            }
        }

        // These bookings are added to the list loaded by handleBookings rather than replacing it.
        // A booking already in the list is kept and its copy here skipped, so repeated calls add
        // no duplicates.
        jsonArray = jsonObject.optJSONArray("bookings");
        if (jsonArray != null) {
            if (bookings == null)
                bookings = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    Booking booking = new Booking(jsonObj);
                    boolean listed = false;
                    for (Booking old : bookings)
                        listed |= old.getId() == booking.getId();
                    if (!listed)
                        bookings.add(booking);
                }
            }
        }

        // Built after both location arrays, so ancestor entries overwrite same-id entries from
        // "locations".
        availableLocationsById = new HashMap<>();
        for (Location location : availableLocations) {
            availableLocationsById.put(location.getId(), location);
        }

        // Availabilities are replaced on every response, with an empty list when the array is
        // missing.
        jsonArray = jsonObject.optJSONArray("discreteAvailability");
        List<Availability> availabilities = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null)
                    availabilities.add(new Availability(jsonObj));
            }
        }
        setAvailabilities(availabilities);
        // The next request starts only after all state above is stored. The callback is not called
        // from this method.
        requestAvailabilityTimeSlots(buildingId, callback);
    }

    /**
     * Appends to floorplanItems, which the caller must have created for the current response. The
     * item is enabled exactly when the location has a floorplan.
     */
    private void addFloorplanItem(Location location) {
        FloorplanRecyclerItem floorplanItem = new FloorplanRecyclerItem();
        floorplanItem.setLocationId(location.getId());
        floorplanItem.setTitle(location.getName());
        floorplanItem.setSubtitle(location.getLongQualifier());
        floorplanItem.setEnabled(location.getFloorplan() != null);
        floorplanItem.setFloorplan(location.getFloorplan());
        floorplanItems.add(floorplanItem);
    }

    /**
     * Volley calls getHeaders when it sends the request, so the cookie is read at send time rather
     * than when the request was created.
     */
    static class ApiRequest extends CookieJsonRequest {
        public ApiRequest(int method, String url, JSONObject jsonRequest, Response.Listener<NetworkResponse> listener,
                Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<>();
            params.put("Cookie", DataManager.getInstance().getCookie());
            params.put("Accept", "application/json");
            params.put("X-Matrix-Source", "MOBILE_ANDROID");
            params.put("X-Matrix-Source-Version", "4.2.2");
            // The device's default time-zone id, for example Europe/London, as ThreeTen's ZoneId
            // prints it.
            params.put("X-TIME-ZONE", String.valueOf(ZoneId.systemDefault()));
            return params;
        }
    }

    /**
     * Sends the same header set as ApiRequest; checkUser uses it.
     */
    static class UserRequest extends CookieJsonRequest {
        public UserRequest(int method, String url, JSONObject jsonRequest, Response.Listener<NetworkResponse> listener,
                Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<>();
            params.put("Cookie", DataManager.getInstance().getCookie());
            params.put("Accept", "application/json");
            params.put("X-Matrix-Source", "MOBILE_ANDROID");
            params.put("X-Matrix-Source-Version", "4.2.2");
            params.put("X-TIME-ZONE", String.valueOf(ZoneId.systemDefault()));
            return params;
        }
    }

    /**
     * Passes a null body but still declares a JSON Content-Type. It is used for check-in, both
     * deletions and fetchLocation.
     */
    static class BodylessRequest extends CookieJsonRequest {
        public BodylessRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                Response.ErrorListener errorListener) {
            super(method, url, null, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<>();
            params.put("Cookie", DataManager.getInstance().getCookie());
            params.put("Accept", "application/json");
            params.put("Content-Type", "application/json");
            params.put("X-Matrix-Source", "MOBILE_ANDROID");
            params.put("X-Matrix-Source-Version", "4.2.2");
            params.put("X-TIME-ZONE", String.valueOf(ZoneId.systemDefault()));
            return params;
        }
    }

    /**
     * A reply that fails to parse still ends in onSuccess, with null as the attendee.
     */
    public void submitAttendee(Attendee attendee, final ServerCallback callback) {
        String url = baseUrl + "/person";
        JSONObject jsonRequest = attendee.getAttendeeJson();

        Request<NetworkResponse> request = new ApiRequest(Method.POST, url, jsonRequest,
                response -> {
                    Attendee attendeeResponse = null;
                    try {
                        String data = new String(response.data, "UTF-8");
                        JSONObject jsonObject = new JSONObject(data);
                        attendeeResponse = new Attendee(jsonObject);
                    } catch (Exception e) {
                        Timber.e(e, e.getMessage());
                    }

                    callback.onSuccess(attendeeResponse);
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.submitAttendee()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * The body is the current BookingSession as JSON. onSuccess receives the reply's "status"
     * string, which optString makes empty when absent, or the fixed text "JSONResponse is Null"
     * when the body does not parse.
     */
    public void submitBooking(final ServerCallback callback) {
        String url = baseUrl + "/booking";
        JSONObject jsonRequest = BookingSession.getInstance().toJson();

        Request<NetworkResponse> request = new ApiRequest(Method.POST, url, jsonRequest,
                response -> {
                    JSONObject jsonObject = null;
                    try {
                        String data = new String(response.data, "UTF-8");
                        jsonObject = new JSONObject(data);
                    } catch (Exception e) {
                        Timber.e(e, e.getMessage());
                    }

                    callback.onSuccess(jsonObject != null ? jsonObject.optString("status") : "JSONResponse is Null");
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.submitBooking()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * An id of 0 leaves the body without an id; any other id is added to it under "id".
     */
    public void checkBooking(long id, final ServerCallback callback) {
        JSONObject jsonRequest = BookingSession.getInstance().toJson();
        String url = baseUrl + "/booking/check";

        if (id != 0) {
            try {
                jsonRequest.put("id", id);
            } catch (Exception e) {
                Timber.e("Error adding booking ID to JSON request object. Error -> %s",
                        e.getMessage());
            }
        }

        Request<NetworkResponse> request = new ApiRequest(Method.POST, url, jsonRequest,
                response -> {
                    JSONObject jsonObject = null;
                    try {
                        String data = new String(response.data, "UTF-8");
                        jsonObject = new JSONObject(data);
                    } catch (Exception e) {
                        Timber.e(e, e.getMessage());
                    }

                    // A missing "status" or "msg" becomes an empty string, and an unparseable body
                    // gives onSuccess(null) rather than an error.
                    if (jsonObject != null) {
                        BookingCheck bookingCheck = new BookingCheck();
                        bookingCheck.setStatus(jsonObject.optString("status"));
                        bookingCheck.setMessage(jsonObject.optString("msg"));
                        callback.onSuccess(bookingCheck);
                    } else
                        callback.onSuccess(null);
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.submitBooking()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Searches people of the given kind, optionally narrowed by a partial phrase, and returns them
     * in a fixed order.
     */
    public void searchAttendees(String attendeeSearch, String kind, final ServerCallback callback) {
        String encodedAttendeeSearch = null;
        try {
            // If encoding fails the phrase becomes null and the partial parameter is dropped, as
            // it is for an empty phrase, so the request goes out with kind alone.
            encodedAttendeeSearch = URLEncoder.encode(attendeeSearch, "utf-8");
        } catch (UnsupportedEncodingException uee) {
            Timber.e(uee, "Unable to encode attendee search phrase.");
        }

        String url = baseUrl + "/person?kind=" + kind;
        if (!TextUtils.isEmpty(encodedAttendeeSearch)) {
            url += "&partial=" + encodedAttendeeSearch;
        }

        Request<NetworkResponse> request = new ApiRequest(Method.GET, url, null,
                response -> {
                    if (response != null && response.data != null) {
                        JSONArray jsonArray = null;
                        List<Attendee> attendees = new ArrayList<>();
                        try {
                            String data = new String(response.data, "UTF-8");
                            jsonArray = new JSONArray(data);
                        } catch (Exception e) {
                            Timber.e(e, e.getMessage());
                        }

                        if (jsonArray != null) {
                            JSONObject jsonObj;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObj = jsonArray.optJSONObject(i);
                                if (jsonObj != null) {
                                    attendees.add(new Attendee(jsonObj));
                                }
                            }
                        }

                        // Attendees with neither name come first, in server order, followed by the
                        // rest sorted. The sort name is the last name when present, otherwise the
                        // first name. Example: (Ann, none) sorts as Ann, while (none, Bell) and
                        // (Cy, Bell) both sort as Bell.
                        List<Attendee> unnamedAttendees = new ArrayList<>();
                        List<Attendee> namedAttendees = new ArrayList<>();
                        for (Attendee attendee : attendees) {
                            if (TextUtils.isEmpty(attendee.getFirstName()) &&
                                    TextUtils.isEmpty(attendee.getLastName()))
                                unnamedAttendees.add(attendee);
                            else if (TextUtils.isEmpty(attendee.getFirstName())) {
                                attendee.setSortName(attendee.getLastName());
                                namedAttendees.add(attendee);
                            } else if (TextUtils.isEmpty(attendee.getLastName())) {
                                attendee.setSortName(attendee.getFirstName());
                                namedAttendees.add(attendee);
                            } else {
                                attendee.setSortName(attendee.getLastName());
                                namedAttendees.add(attendee);
                            }
                        }
                        // Collections.sort is stable and uses Attendee's own ordering, so equal
                        // keys keep server order.
                        Collections.sort(namedAttendees);
                        unnamedAttendees.addAll(namedAttendees);

                        callback.onSuccess(unnamedAttendees);
                    } else {
                        callback.onError(new MatrixServerError(new Exception("Empty response"),
                                "DataManager.searchForAttendees()"));
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.searchForAttendees()")));
        // Unlike most calls here, this GET keeps Volley's default retry count.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Sent through CookieJsonRequest directly, without the nested classes' header overrides. An
     * unparseable body is delivered through onSuccess as an empty JSONObject.
     */
    public void resetPassword(String emailRequest, final ServerCallback callback) {
        String url = baseUrl + "/reset";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("username", emailRequest);
        } catch (JSONException e) {
            Timber.e(e);
        }

        Request<NetworkResponse> request = new CookieJsonRequest(Method.POST, url,
                jsonRequest,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (response != null && response.data != null) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                String data = new String(response.data, "UTF-8");
                                jsonObject = new JSONObject(data);
                            } catch (Exception e) {
                                Timber.w(e, "Non Fatal Error");
                            }
                            callback.onSuccess(jsonObject);
                        } else
                            callback.onError(new MatrixServerError(new Exception("Empty response"),
                                    "DataManager.resetPassword()"));
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.resetPassword()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Same flow and user handling as login, with a token in place of username and password; its
     * errors carry the "DataManager.login()" tag.
     */
    public void loginWithToken(String token, final ServerCallback callback) {
        String url = baseUrl + "/user/login";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("rememberMe", "true");
        } catch (JSONException e) {
            Timber.e(e);
        }

        Request<NetworkResponse> request = new CookieJsonRequest(Method.POST, url, jsonObject,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (response != null && response.data != null) {
                            try {
                                String data = new String(response.data, "UTF-8");
                                JSONObject jsonObject = new JSONObject(data);
                                user = null;
                                user = new User(jsonObject);
                            } catch (Exception e) {
                                Timber.e(e, e.getMessage());
                                callback.onError(new MatrixServerError(e, "DataManager.login()"));
                                return;
                            }
                            callback.onSuccess(user);
                        } else {
                            callback.onError(new MatrixServerError(new Exception("Empty response"), "DataManager.login()"));
                        }
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.login()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Resets the user, organisation, booking and location caches and the in-memory cookie. The
     * cookie stored in preferences is not removed, so the next getCookie reloads it. The token,
     * config settings, conference providers, floorplan items, availabilities and cached config
     * preferences keep their values.
     */
    public void clear() {
        user = null;
        organisation = null;
        bookings = null;
        bookingLocationsById = null;
        bookingLocations = null;
        availableLocationsById = null;
        availableLocations = null;
        cookie = null;
    }

    /**
     * Example: id 5 gives baseUrl + "/location/5/?include=layouts&...". Parse failures reach
     * onError with the raw exception, not a ParseError.
     */
    public void requestLocationDetails(long id, final ServerCallback callback) {
        String url = baseUrl + String.format("/location/%s/?include=layouts&include=facilities" +
                "&include=extras&include=images&include=bookingSettings", id);

        Request<NetworkResponse> request = new ApiRequest(Method.GET, url, null,
                response -> {
                    try {
                        String data = new String(response.data, "UTF-8");
                        JSONObject jsonObject = new JSONObject(data);
                        callback.onSuccess(new Location(jsonObject));
                    } catch (Exception e) {
                        callback.onError(new MatrixServerError(e, "DataManager.requestLocation()"));
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.requestLocation()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Volley's cancelAll(Object) cancels requests whose tag equals the argument, and a cancelled
     * request's listeners are not called.
     */
    public void cancelRequests(String tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * PUTs the current BookingSession. onSuccess gets one of three values: the "status" string,
     * "JSONResponse is Null" for an unparseable body, or "Empty Response" when there is no body.
     */
    public void updateBooking(long id, final ServerCallback callback) {
        String url = baseUrl + "/booking/" + id;
        JSONObject jsonRequest = BookingSession.getInstance().toJson();

        Request<NetworkResponse> request = new ApiRequest(Method.PUT, url,
                jsonRequest,
                response -> {
                    if (response != null && response.data != null) {
                        JSONObject jsonObject = null;
                        try {
                            String data = new String(response.data, "UTF-8");
                            jsonObject = new JSONObject(data);
                        } catch (Exception e) {
                            Timber.e(e, e.getMessage());
                        }
                        callback.onSuccess(jsonObject != null ? jsonObject.optString("status") : "JSONResponse is Null");
                    } else {
                        callback.onSuccess("Empty Response");
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.updateBooking()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Fetches the current user with the stored cookie; handleCurrentUser replaces the cached user
     * from the reply.
     */
    public void checkUser(final ServerCallback callback) {
        String url = baseUrl + "/user/current";

        Request<NetworkResponse> request = new UserRequest(Method.GET, url, null,
                response -> handleCurrentUser(callback, response),
                error -> callback.onError(new MatrixServerError(error, "DataManager.checkUser()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Always reports success. If the text does not parse, the previous user is delivered; if the
     * User constructor throws, null is delivered.
     */
    private void handleCurrentUser(ServerCallback callback, NetworkResponse response) {
        JSONObject jsonObject;
        try {
            String data = new String(response.data, "UTF-8");
            jsonObject = new JSONObject(data);
            user = null;
            user = new User(jsonObject);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }

        callback.onSuccess(user);
    }

    /**
     * The parameter shadows the user field. The field changes only in handleUserUpdate, from the
     * server's reply.
     */
    public void updateUser(User user, final ServerCallback callback) {
        String url = baseUrl + "/user/" + user.getId();
        JSONObject jsonRequest = user.getJson();

        Request<NetworkResponse> request = new ApiRequest(Method.PUT, url,
                jsonRequest,
                response -> handleUserUpdate(callback, response),
                error -> callback.onError(new MatrixServerError(error, "DataManager.updateUser()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Always reports the literal "success", whether or not the reply parsed; only a parsed reply
     * replaces the cached user.
     */
    private void handleUserUpdate(ServerCallback callback, NetworkResponse response) {
        JSONObject jsonObject;
        try {
            String data = new String(response.data, "UTF-8");
            jsonObject = new JSONObject(data);
            user = null;
            user = new User(jsonObject);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }

        callback.onSuccess("success");
    }

    /**
     * With no retry policy set, Volley's defaults apply here. A missing "locationId" is delivered
     * as 0, and a parse failure is passed on as a parse error.
     */
    public void requestBeaconLocations(String path, ServerCallback serverCallback) {
        // path is appended as given, so it must begin with a slash and carry any query string
        // itself.
        String url = baseUrl + path;
        Request<NetworkResponse> request = new ApiRequest(Method.GET, url, null,
                response -> {
                    try {
                        String data = new String(response.data, "UTF-8");
                        JSONObject jsonObject = new JSONObject(data);
                        serverCallback.onSuccess(jsonObject.optLong("locationId"));
                    } catch (Exception e) {
                        Timber.e(e, e.getMessage());
                        serverCallback.onError(new MatrixServerError(new ParseError(e), "DataManager.getBeaconLocations()"));
                    }
                },
                error -> serverCallback.onError(new MatrixServerError(error, "DataManager.getBeaconLocations()")));
        requestQueue.add(request);
    }

    /**
     * Checks for an instance without creating one, unlike getInstance.
     */
    public static boolean isInstanceNull() {
        return instance == null;
    }

    /**
     * Reads only the in-memory field, not preferences. After a restart it is false until getCookie
     * or setCookie has run, even when a cookie is saved.
     */
    public boolean hasCookie() {
        return cookie != null;
    }

    /**
     * POST with no body; the raw NetworkResponse goes to onSuccess unparsed. With default retries,
     * a timed-out check-in may be sent more than once.
     */
    public void checkIn(long bookingId, final ServerCallback callback) {
        String url = baseUrl + "/booking/" + bookingId + "/checkIn";
        Request<NetworkResponse> request = new BodylessRequest(Method.POST, url,
                response -> callback.onSuccess(response),
                error -> callback.onError(new MatrixServerError(error, "DataManager.checkIn()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Uses the StandardCharsets overload, which throws no checked encoding exception. Parse
     * failures and empty bodies both go to onError.
     */
    public void checkDomain(String username, final ServerCallback callback) {
        String url = baseUrl + "/user/login/domainCheck";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
        } catch (JSONException e) {
            Timber.e(e);
        }

        Request<NetworkResponse> request = new CookieJsonRequest(Method.POST, url, jsonObject,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (response != null && response.data != null) {
                            DomainCheck domainCheck;
                            try {
                                String data = new String(response.data, StandardCharsets.UTF_8);
                                domainCheck = new DomainCheck(new JSONObject(data));
                            } catch (Exception e) {
                                Timber.e(e, "Error Parsing Domain Check");
                                callback.onError(new MatrixServerError(e, "DataManager.domainCheck()"));
                                return;
                            }
                            callback.onSuccess(domainCheck);
                        } else {
                            callback.onError(new MatrixServerError(new Exception("Empty response"),
                                    "DataManager.domainCheck()"));
                        }
                    }
                },
                error -> callback.onError(new MatrixServerError(error, "DataManager.domainCheck()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Deletes one booking by id; success carries null.
     */
    public void deleteBooking(long id, final ServerCallback callback) {
        String url = baseUrl + "/booking/" + id;
        Request<NetworkResponse> request = new BodylessRequest(Method.DELETE, url,
                response -> callback.onSuccess(null),
                error -> callback.onError(new MatrixServerError(error, "DataManager.deleteBooking()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Same as deleteBooking but targets /bookingGroup/{id} instead of a single booking.
     */
    public void deleteRepeatBooking(long id, final ServerCallback callback) {
        String url = baseUrl + "/bookingGroup/" + id;
        Request<NetworkResponse> request = new BodylessRequest(Method.DELETE, url,
                response -> callback.onSuccess(null),
                error -> callback.onError(new MatrixServerError(error, "DataManager.deleteRepeatBooking()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Hands back the raw NetworkResponse; unlike requestLocationDetails it parses nothing and asks
     * for no includes.
     */
    public void fetchLocation(long id, final ServerCallback callback) {
        String url = baseUrl + "/location/" + id;
        Request<NetworkResponse> request = new BodylessRequest(Method.GET, url,
                response -> callback.onSuccess(response),
                error -> callback.onError(new MatrixServerError(error, "DataManager.getBookingLocation()")));
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
