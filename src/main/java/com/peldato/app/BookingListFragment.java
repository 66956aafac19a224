/*
 * Shows the signed-in user's bookings in a swipeable list and handles the actions on them:
 * refresh, start (check-in), delete or end early, category shortcuts and opening the edit screen.
 * On each resume checkLoginAndLoad looks for a stored cookie and fetches the user if the session
 * has none. loadBookings then pulls bookings, categories and header data from the DataManager
 * singleton and rebuilds the adapter. When a booking needs proximity to check in, the fragment
 * asks for location permission and runs a 30-second Bluetooth LE scan; each new Eddystone UID or
 * matching iBeacon advertisement becomes a server lookup, and the returned location marks matching
 * bookings, which unlocks the Start swipe action. Dialogs and launched screens report back to
 * onActivityResult through request codes 1 to 4.
 */
package com.peldato.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jakewharton.rxbinding2.widget.RxAdapter;
import com.tbruyelle.rxpermissions2.RxPermissions;

import com.keytree.swipemenulistview.SwipeMenu;
import com.keytree.swipemenulistview.SwipeMenuCreator;
import com.keytree.swipemenulistview.SwipeMenuItem;
import com.keytree.swipemenulistview.SwipeMenuListView;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.booking.BookingListAdapter;
import com.peldato.app.booking.EditBookingActivity;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.filter.FilterActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.login.LoginActivity;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.Booking;
import com.peldato.app.model.Category;
import com.peldato.app.model.ConfigSetting;
import com.peldato.app.model.Location;
import com.peldato.app.model.Organisation;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.util.BeaconScanResult;
import com.peldato.app.util.HexUtils;
import com.peldato.app.util.AppUtils;
import com.peldato.app.settings.SettingsActivity;
import com.peldato.app.widget.CustomSwipeToRefresh;
import com.peldato.app.widget.FabItemButton;
import com.peldato.app.widget.FloatingActionButtonMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

/**
 * Acts as the swipe-to-refresh listener, so a pull calls onRefresh, and as the confirm listener,
 * whose onConfirmed sends the user to the login screen.
 */
public class BookingListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ConfirmDialogFragment.OnConfirmListener
{
	/**
	 * Static, so once any category button is tapped the tap-here hint stays hidden for every
	 * instance of this fragment for the rest of the process.
	 */
	private static boolean categoryTapped = false;
	/**
	 * Replaced on each successful load with the DataManager list; updateProximity and
	 * openEditBookingFromPush iterate it, so they rely on a load having finished.
	 */
	private List<Booking> bookings;
	private SwipeMenuListView listView;
	private FrameLayout progressView;
	/**
	 * Rebuilt on every successful load; the delete callbacks then change this instance in place
	 * instead of reloading.
	 */
	private BookingListAdapter adapter;
	private ImageView settingsButton, tapHereImage;
	private TextView userNameView, companyNameView;

	private RelativeLayout noBookingsView;

	/**
	 * Every scan result from either callback is appended here, and stopBeaconScan empties it.
	 */
	private List<BeaconScanResult> beaconResults = new ArrayList<>();

	/**
	 * Beacon query paths already sent to the server during the current scan, so each beacon is
	 * looked up once per scan; stopBeaconScan clears it so the next scan asks again.
	 */
	private Set<String> seenBeaconUrls = new HashSet<>();

	private List<Category> categories;

	private FloatingActionButtonMenu floatingMenu;

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * First visible row index from the previous scroll event; -1 means no event has been seen yet.
	 */
	private int lastScrollPosition = -1;
	/**
	 * True while the floating menu is moved down out of view, so each hide or show animation
	 * starts only once per change of direction.
	 */
	private boolean floatingMenuHidden;

	private Organisation organisation;
	private User user;
	/**
	 * Set during loadBookings when some booking's location requires proximity and its check-in
	 * status is ALLOWED; only then is a beacon scan requested.
	 */
	private boolean hasProximityBooking;

	private CustomSwipeToRefresh swipeRefresh;

	/**
	 * Used only by the API 21 and later branch of startBeaconScan.
	 */
	@TargetApi (Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> buildScanFilters()
	{
		List<ScanFilter> scanFilters = new ArrayList<>();

		/* Add generic scan filter to catch all bluetooth devices nearby */
		ScanFilter.Builder builder = new ScanFilter.Builder();
		scanFilters.add(builder.build());

		return scanFilters;
	}

	/**
	 * Low-power mode scans less often to save battery; a report delay of 0 delivers each result to
	 * BeaconScanCallback as it arrives instead of in batches.
	 */
	@TargetApi (Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings buildScanSettings()
	{
		ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
		builder.setReportDelay(0);

		return builder.build();
	}

	/**
	 * Skipped when the fragment has no activity. RxPermissions.ensure turns each emission into one
	 * Boolean that is true only if both location permissions are granted, and
	 * onLocationPermissionResult uses it to start the scan. Any exception while setting this up is
	 * logged and no scan starts.
	 */
	private void requestLocationPermission()
	{
		Timber.i("Checking for location permissions");

		if (getActivity() != null)
		{

			try
			{
				RxAdapter.dataChanges(adapter)
				        .compose(new RxPermissions(getActivity()).ensure(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
				        .subscribe(this::onLocationPermissionResult);

			}
			catch (Exception e)
			{
				Timber.e(e, "Error asking for location permissions: %s", e.getMessage());
			}
		}
	}

	/**
	 * Called once per new beacon path from handleBeaconResult; the result is read as a number and
	 * handled as a location id.
	 */
	private void fetchBeaconLocation(final String beaconUrl)
	{
		DataManager.getInstance().requestBeaconLocations(beaconUrl, new ServerCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				// The Long location id is narrowed to int and wrapped in a one-element list for
				// updateProximity. onError does nothing, so a failed lookup leaves every booking
				// unmarked.
				int beaconLocation = ((Number) result).intValue();

				List<Integer> beaconLocations = new ArrayList<>();
				beaconLocations.add(beaconLocation);

				updateProximity(beaconLocations);
			}

			@Override
			public void onError(MatrixServerError error)
			{
			}
		});
	}

	/**
	 * Compares left and right bounds: inner counts as within outer if it lies strictly inside both
	 * bounds or has exactly the same bounds. For example, outer 10..50 with inner 12..20 gives
	 * true, inner 10..50 gives true, and inner 10..20 gives false, because a shared left bound
	 * alone matches neither branch.
	 */
	private boolean isWithin(final Location outerLocation, final Location innerLocation)
	{
		if (innerLocation.getLeft() > outerLocation.getLeft() && innerLocation.getRight() < outerLocation.getRight())
		{
			return true;
		}
		else if (innerLocation.getLeft() == outerLocation.getLeft() && innerLocation.getRight() == outerLocation.getRight())
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * The adapter is fetched only after permission is granted; a denial leaves bluetoothAdapter
	 * unset and no scan runs.
	 */
	private void onLocationPermissionResult(final Boolean permissionGranted)
	{
		if (permissionGranted)
		{
			bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			startBeaconScan();
		}
	}

	/**
	 * Legacy LeScanCallback path for API 18 to 20: only the raw advertisement bytes are stored,
	 * and the iBeacon parsing in parseBeaconUrl reads those.
	 */
	private void onLeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		BeaconScanResult record = new BeaconScanResult();
		record.setDevice(device);
		record.setRssi(rssi);
		record.setScanRecordBytes(scanRecord);

		beaconResults.add(record);
		handleBeaconResult(record);
	}

	/**
	 * Both delayed stops run 30 seconds after startBeaconScan. Each one just calls stopBeaconScan,
	 * which also resets the scanning flag so a later load can scan again.
	 */
	private void stopScanAfterDelay()
	{
		stopBeaconScan();
	}

	private void stopLeScanAfterDelay()
	{
		stopBeaconScan();
	}

	/**
	 * API 21 and later scan callback. It copies the device, RSSI and parsed scan record into a
	 * BeaconScanResult and feeds it through the same handleBeaconResult path as the legacy
	 * callback.
	 */
	@TargetApi (Build.VERSION_CODES.LOLLIPOP)
	private class BeaconScanCallback extends ScanCallback
	{

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
			// A failed scan is only logged. The scanning flag stays true until the delayed stop
			// runs, so no new scan starts before then.
			Timber.e("Bluetooth device scan failed -> error code: %d", errorCode);

		}

		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);

			BeaconScanResult resultRecord = new BeaconScanResult();
			resultRecord.setDevice(result.getDevice());
			resultRecord.setRssi(result.getRssi());
			resultRecord.setScanRecord(result.getScanRecord());

			beaconResults.add(resultRecord);
			handleBeaconResult(resultRecord);
		}


	}

	/**
	 * Adds the dialog by a transaction tagged "Dialog" and commits with commitAllowingStateLoss,
	 * so a dialog raised from a network callback after the activity saved its state does not
	 * throw. With no fragment manager nothing is shown.
	 */
	private void showDialog(DialogFragment dialog)
	{
		if (getFragmentManager() != null)
		{
			try
			{
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(dialog, "Dialog");
				ft.commitAllowingStateLoss();
			}
			catch (Exception e)
			{
				Timber.w(e, "Error opening a dialog.");

			}
		}
	}

	/**
	 * Example: two advertisements from the same iBeacon during one scan give the same path, so
	 * only the first triggers fetchBeaconLocation.
	 */
	private void handleBeaconResult(BeaconScanResult beaconResult)
	{
		String beaconUrl = parseBeaconUrl(beaconResult);

		if (beaconUrl != null && !seenBeaconUrls.contains(beaconUrl))
		{
			seenBeaconUrls.add(beaconUrl);

			fetchBeaconLocation(beaconUrl);
		}
	}

	/**
	 * Builds a server query path from one advertisement, or returns null when it is neither an
	 * Eddystone UID frame nor an iBeacon carrying the organisation's UUID. Both checks run, so an
	 * iBeacon match overwrites an Eddystone path.
	 */
	private String parseBeaconUrl(BeaconScanResult beaconResult)
	{
		String beaconUrl = null;

		// Service data under this service UUID holds the Eddystone frame. At least 18 bytes are
		// required because the instance read below ends at index 17.
		byte[] eddystoneData = beaconResult.getScanRecord().getServiceData(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB"));
		if (eddystoneData != null && eddystoneData.length >= 18)
		{
			byte frameType = eddystoneData[0];
			if (frameType == 0)
			{
				// Bytes 2 to 11 form the 10-byte namespace and bytes 12 to 17 the 6-byte instance;
				// byte 1 is not read.
				byte[] namespace = Arrays.copyOfRange(eddystoneData, 2, 12);
				byte[] instance = Arrays.copyOfRange(eddystoneData, 12, 18);

				beaconUrl = String.format("/beacon?kind=EDDYSTONE&uid=%s-%s&include=location", HexUtils.toHexString(namespace), HexUtils.toHexString(instance));
			}
		}

		// Only offsets 0 to 5 can match; later iterations fail the first condition and do nothing.
		// The test i + 23 < length keeps every read below inside the array, up to the last minor
		// byte at i + 23.
		for (int i = 0; i < beaconResult.getScanRecordBytes().length; i++)
		{
			//Check for constant bytes 0x02 0x15 being found somewhere within the next 5 bytes, we need them to identify the packet contains an iBeacon
			if (i <= 5 && i + 23 < beaconResult.getScanRecordBytes().length && (beaconResult.getScanRecordBytes()[i + 2] & 0xff) == 0x02 && (beaconResult.getScanRecordBytes()[i + 3] & 0xff) == 0x15)
			{
				//Get UUID
				byte[] uuidBytes = new byte[16];
				System.arraycopy(beaconResult.getScanRecordBytes(), i + 4, uuidBytes, 0, 16);
				// The substring splits below expect 32 hex characters and give the 8-4-4-4-12
				// grouping, which is then compared with the organisation UUID as an exact,
				// case-sensitive string.
				String uuidSplitHex = HexUtils.toHexString(uuidBytes);

				//Reconstruct original UUID string
				String uuidFormattedString = uuidSplitHex.substring(0, 8) + "-" + uuidSplitHex.substring(8, 12) + "-" + uuidSplitHex.substring(12, 16) + "-" + uuidSplitHex
				        .substring(16, 20) + "-" + uuidSplitHex.substring(20, 32);

				// Only beacons of the user's organisation are queried. Other iBeacons fall
				// through, and the loop goes on to later offsets.
				if (uuidFormattedString.equals(DataManager.getInstance().getOrganisation().getUuid()))
				{
					//Get Major ID
					int majorNumber = (beaconResult.getScanRecordBytes()[i + 20] & 0xff) * 0x100 + (beaconResult.getScanRecordBytes()[i + 21] & 0xff);

					//Get Minor ID
					int minorNumber = (beaconResult.getScanRecordBytes()[i + 22] & 0xff) * 0x100 + (beaconResult.getScanRecordBytes()[i + 23] & 0xff);
					// Major and minor are big-endian 16-bit values at offsets i+20..21 and
					// i+22..23; for example bytes 0x01 0x2C give 1 * 256 + 44 = 300. Locale.UK
					// fixes the digit format, and break stops at the first match.
					beaconUrl = String.format(Locale.UK, "/beacon?kind=IBEACON&major=%d&minor=%d&include=location", majorNumber, minorNumber);
					break;
				}

			}
		}

		return beaconUrl;
	}

	/**
	 * Reloads the bookings, categories and user details from the server.
	 */
	private void loadBookings()
	{
		// The empty-list message stays hidden until the load result decides whether it shows.
		noBookingsView.setVisibility(View.GONE);

		DataManager.getInstance().refreshData(new ServerCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				// Reset on every success so the flag reflects only the bookings just loaded.
				hasProximityBooking = false;
				/* Booking list data */
				bookings = DataManager.getInstance().getBookings();
				swipeRefresh.setRefreshing(false);

				listView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.INVISIBLE);

				if (bookings != null)
				{
					// One qualifying booking is enough to set the flag; later bookings can't clear
					// it.
					for(Booking booking : bookings)
					{
						Location location = DataManager.getInstance().getBookingLocationById(booking.getLocationId());

						if (location != null && location.getBookingSettings() != null && location.getBookingSettings().getCheckIn() != null && booking.getCheckInStatus() != null && location.getBookingSettings().getCheckIn().isProximityRequired() && booking.getCheckInStatus().equals("ALLOWED"))
						{
							hasProximityBooking = true;
						}
					}

					// A new adapter is made on every load, and later deletes and proximity updates
					// work on this instance.
					adapter = new BookingListAdapter(getActivity(), bookings);

					listView.setAdapter(adapter);

					if (bookings.size() == 0)
					{
						noBookingsView.setVisibility(View.VISIBLE);
					}
					else
					{
						noBookingsView.setVisibility(View.INVISIBLE);
					}
				}

				/* Category dropdown menu */
				categories = DataManager.getInstance().getCategories();
				// The category buttons are rebuilt from this list on each successful load.
				if (categories != null)
				{
					addCategoryButtons();
				}

				/* User details */
				organisation = DataManager.getInstance().getOrganisation();
				user = DataManager.getInstance().getUser();

				if (organisation != null)
				{
					updateHeader();
				}

				// Permission, and with it the scan, is requested only after bookings are known to
				// need proximity, because updateProximity reads bookings and adapter.
				if (hasProximityBooking)
				{
					requestLocationPermission();
				}
				// getArguments() must not be null here. openEditBookingFromPush removes this flag,
				// so a push opens the edit screen once and not on every reload.
				if (getArguments().getBoolean("startEditFragment", false))
				{
					openEditBookingFromPush();
				}
			}

			@Override
			public void onError(MatrixServerError error)
			{
				swipeRefresh.setRefreshing(false);
				progressView.setVisibility(View.INVISIBLE);

				// A status 1 error gets a dialog with this fragment as target and request code 1;
				// other errors get a plain dialog with no target.
				int status = error.getStatus();
				if (status == 1)
				{
					Bundle bundle = new Bundle();
					bundle.putString("Title", "Authentication Error");
					bundle.putString("Message", error.getMessage());
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setTargetFragment(BookingListFragment.this, 1);
					dialog.setArguments(bundle);
					showDialog(dialog);
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putString("Title", "Server Error");
					bundle.putString("Message", error.getMessage());
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setArguments(bundle);
					showDialog(dialog);
				}
			}
		});
	}

	/**
	 * Keeps startBeaconScan from starting a second scan while one runs. It is set after startScan
	 * or startLeScan and cleared by stopBeaconScan.
	 */
	private boolean scanning;
	/**
	 * Kept in fields so stopBeaconScan passes the same scanner and callback instance that started
	 * the scan.
	 */
	private BluetoothLeScanner leScanner;
	private BeaconScanCallback scanCallback;

	/**
	 * Does nothing when a scan is already running, when no adapter is set, or below API 18. Each
	 * started scan schedules its own stop 30 000 ms later on a Handler bound to the calling
	 * thread's looper. A disabled adapter instead triggers the system enable request with request
	 * code 4; a RESULT_OK for that code in onActivityResult fetches the adapter again and retries.
	 */
	private void startBeaconScan()
	{
		Timber.i("Scanning for Bluetooth Beacons");

		if (!scanning)
		{
			if (bluetoothAdapter != null)
			{
				if (bluetoothAdapter.isEnabled())
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						new Handler().postDelayed(() -> stopScanAfterDelay(), 30_000);

						leScanner = bluetoothAdapter.getBluetoothLeScanner();
						scanCallback = new BeaconScanCallback();

						leScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);

						scanning = true;
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						new Handler().postDelayed(() -> stopLeScanAfterDelay(), 30_000);

						bluetoothAdapter.startLeScan(leScanCallback);

						scanning = true;
					}
				}
				else
				{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 4);
				}
			}
		}
	}

	/**
	 * Fills the title bar from the user and organisation fields set in loadBookings; a view keeps
	 * its old text when its value is null.
	 */
	private void updateHeader()
	{
		if (user != null)
		{
			userNameView.setText(user.getName());
		}

		if (organisation != null)
		{
			companyNameView.setText(organisation.getName());
		}

	}

	/**
	 * Held in a field so startLeScan and stopLeScan receive the same callback instance.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = (BluetoothDevice device, int rssi, byte[] scanRecord) -> onLeScanResult(device, rssi, scanRecord);

	/**
	 * Also called when no scan is running, from onPause. The null checks then skip the stop call,
	 * but the result list and the seen paths are still cleared.
	 */
	private void stopBeaconScan()
	{
		Timber.i("Stopping Bluetooth Scan");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (leScanner != null)
			{
				leScanner.stopScan(scanCallback);
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (bluetoothAdapter != null)
			{
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}

		beaconResults.clear();
		seenBeaconUrls.clear();

		scanning = false;
	}

	@Override
	public void onPause()
	{
		// Stopping here ends scanning when the screen leaves the foreground, instead of waiting
		// for the 30-second timer.
		stopBeaconScan();
		super.onPause();
	}

	/**
	 * Marks bookings near a detected beacon location, skipping a location id of 0. A booking
	 * matches when its location id equals the beacon location, or when its room lies within the
	 * beacon's location by isWithin. It is then marked only if its location requires proximity,
	 * its status is ALLOWED and it isn't marked yet. Example: beacon location 7 spans 10..50 and a
	 * booking's room spans 12..20, so the booking is marked and the adapter refreshes once.
	 */
	private void updateProximity(List<Integer> beaconLocations)
	{
		boolean proximitiesMet = false;

		for (int beaconLocation : beaconLocations)
		{
			if (beaconLocation == 0)
			{
				continue;
			}

			for (Booking booking : bookings)
			{
				Location currentRoomLocation = DataManager.getInstance().getBookingLocationById(booking.getLocationId());
				Location bookedRoomLocation = DataManager.getInstance().getBookingLocationById(booking.getLocationId());
				Location foundRoomLocation = DataManager.getInstance().getBookingLocationById(beaconLocation);

				if (booking.getLocationId() == beaconLocation || (foundRoomLocation != null && bookedRoomLocation != null && isWithin(foundRoomLocation, bookedRoomLocation)))
				{
					/* Only bookings whose location requires proximity and that may be checked in are marked */
					if (currentRoomLocation != null && currentRoomLocation.getBookingSettings() != null && currentRoomLocation.getBookingSettings().getCheckIn() != null && booking.getCheckInStatus() != null && currentRoomLocation.getBookingSettings().getCheckIn().isProximityRequired() && booking.getCheckInStatus().equals("ALLOWED"))
					{
						if (!booking.hasFoundProximityBeacon())
						{
							booking.setFoundBeacon(true);
							proximitiesMet = true;
						}
					}
				}
			}
		}

		/* Only update the adapter if an item has changed */
		if (proximitiesMet)
		{
			Timber.i("Updating adapter after beacon scan");
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * setRetainInstance(true) keeps this instance, with its fields and scan state, when the
	 * activity is re-created, but the views are still inflated and looked up again here. Listeners
	 * that use the adapter are attached in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setRetainInstance(true);
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		listView = (SwipeMenuListView) rootView.findViewById(R.id.list_view);
		swipeRefresh = (CustomSwipeToRefresh) rootView.findViewById(R.id.swipe_refresh_layout);
		userNameView = (TextView) rootView.findViewById(R.id.title_bar_user_name);
		companyNameView = (TextView) rootView.findViewById(R.id.title_bar_company_name);
		progressView = (FrameLayout) rootView.findViewById(R.id.attendee_progress);
		tapHereImage = (ImageView) rootView.findViewById(R.id.booking_tap_here);
		noBookingsView = (RelativeLayout) rootView.findViewById(R.id.no_bookings);
		floatingMenu = (FloatingActionButtonMenu) rootView.findViewById(R.id.floating_menu);

		settingsButton = (ImageView) rootView.findViewById(R.id.title_bar_settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				// Settings starts with request code 1; a RESULT_OK return logs the user out in
				// onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.matrix_blue, R.color.matrix_emerald);

		return rootView;
	}

	@Override
	public void onResume()
	{
		// Runs on every return to the screen: it reloads data through checkLoginAndLoad and
		// attaches the swipe menu, footer, click and scroll listeners to the list again.
		super.onResume();

		Timber.d("onResume");

		if (categoryTapped)
		{
			tapHereImage.setVisibility(View.GONE);
		}

		checkLoginAndLoad();

		// Picks buttons by the adapter's view type, and the order they are added sets their index
		// in onMenuItemClick: 0 is the first button (Delete or End Early) and 1 the second
		// (Start). Types 1 and 3 get one button and types 2, 4, 5 and 6 get two; types 5 and 6
		// show Start in grey instead of green. Any other view type gets no buttons.
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenu menu)
			{
				if (menu.getViewType() == 1)
				{
					// Delete Button
					SwipeMenuItem item = new SwipeMenuItem(getActivity());
					item.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_red)));
					item.setWidth(AppUtils.dpToPx(120));
					item.setTitle("Delete");
					item.setTitleSize(18);
					item.setTitleColor(Color.WHITE);

					menu.addMenuItem(item);
				}

				if (menu.getViewType() == 2)
				{
					// End Button
					SwipeMenuItem endItem = new SwipeMenuItem(getActivity());
					endItem.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_red)));
					endItem.setWidth(AppUtils.dpToPx(120));
					endItem.setTitle("End Early");
					endItem.setTitleSize(18);
					endItem.setTitleColor(Color.WHITE);

					menu.addMenuItem(endItem);

					// Start Button
					SwipeMenuItem startItem = new SwipeMenuItem(getActivity());
					startItem.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_green)));
					startItem.setWidth(AppUtils.dpToPx(120));
					startItem.setTitle("Start");
					startItem.setTitleSize(18);
					startItem.setTitleColor(Color.WHITE);

					menu.addMenuItem(startItem);
				}

				if (menu.getViewType() == 5)
				{
					// End Button
					SwipeMenuItem endItem = new SwipeMenuItem(getActivity());
					endItem.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_red)));
					endItem.setWidth(AppUtils.dpToPx(120));
					endItem.setTitle("End Early");
					endItem.setTitleSize(18);
					endItem.setTitleColor(Color.WHITE);

					menu.addMenuItem(endItem);

					// Start Button
					SwipeMenuItem startItem = new SwipeMenuItem(getActivity());
					startItem.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_grey)));
					startItem.setWidth(AppUtils.dpToPx(120));
					startItem.setTitle("Start");
					startItem.setTitleSize(18);
					startItem.setTitleColor(Color.WHITE);

					menu.addMenuItem(startItem);
				}

				if (menu.getViewType() == 3)
				{
					// End Button
					SwipeMenuItem endItem = new SwipeMenuItem(getActivity());
					endItem.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_red)));
					endItem.setWidth(AppUtils.dpToPx(120));
					endItem.setTitle("End Early");
					endItem.setTitleSize(18);
					endItem.setTitleColor(Color.WHITE);

					menu.addMenuItem(endItem);
				}

				if (menu.getViewType() == 4)
				{
					// Delete Button
					SwipeMenuItem item = new SwipeMenuItem(getActivity());
					item.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_red)));
					item.setWidth(AppUtils.dpToPx(120));
					item.setTitle("Delete");
					item.setTitleSize(18);
					item.setTitleColor(Color.WHITE);

					menu.addMenuItem(item);

					// Start Button
					SwipeMenuItem startItem = new SwipeMenuItem(getActivity());
					startItem.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_green)));
					startItem.setWidth(AppUtils.dpToPx(120));
					startItem.setTitle("Start");
					startItem.setTitleSize(18);
					startItem.setTitleColor(Color.WHITE);

					menu.addMenuItem(startItem);
				}

				if (menu.getViewType() == 6)
				{
					// Delete Button
					SwipeMenuItem item = new SwipeMenuItem(getActivity());
					item.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_red)));
					item.setWidth(AppUtils.dpToPx(120));
					item.setTitle("Delete");
					item.setTitleSize(18);
					item.setTitleColor(Color.WHITE);

					menu.addMenuItem(item);

					// Start Button
					SwipeMenuItem startItem = new SwipeMenuItem(getActivity());
					startItem.setBackground(new ColorDrawable(getResources().getColor(R.color.matrix_booking_swipebutton_grey)));
					startItem.setWidth(AppUtils.dpToPx(120));
					startItem.setTitle("Start");
					startItem.setTitleSize(18);
					startItem.setTitleColor(Color.WHITE);

					menu.addMenuItem(startItem);
				}

			}
		};

		listView.setMenuCreator(creator);

		/* Add an empty text view as a footer below the list, once per list view */
		if (listView.getFooterViewsCount() == 0)
		{
			TextView footerFiller = new TextView(getActivity());
			listView.addFooterView(footerFiller);
		}

		// Rows are matched to bookings by adapter position. The booking reaches the edit screen
		// through the BookingSession singleton, reset first so no earlier booking's state carries
		// over.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				/* Don't load the edit screen for headers, only for actual bookings */
				if (adapter.getItemViewType(position) != 0)
				{
					Booking booking = (Booking) adapter.getItem(position);

					BookingSession session = BookingSession.getInstance();
					session.reset();
					session.setBooking(booking);

					Intent intent = new Intent(getActivity(), EditBookingActivity.class);
					getActivity().startActivity(intent);
				}
			}
		});

		// Index 0 goes to confirmDeleteBooking whatever label the row shows. Index 1 starts the
		// booking only when its location has check-in settings and either proximity isn't required
		// or a beacon for it was found during a scan. If the location or its settings are missing,
		// the tap does nothing.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				final Booking booking = (Booking) adapter.getItem(position);

				switch (index)
				{
					case 0:
						confirmDeleteBooking(booking);
						break;
					case 1:
						Location location = DataManager.getInstance().getBookingLocationById(booking.getLocationId());
						if (location != null && location.getBookingSettings() != null && location.getBookingSettings().getCheckIn() != null)
						{
							if (!location.getBookingSettings().getCheckIn().isProximityRequired())
							{
								startBooking(booking);
							}
							else
							{
								if (booking.hasFoundProximityBeacon())
								{
									startBooking(booking);
								}
								else
								{
									Bundle bundle = new Bundle();
									bundle.putString("Message", "Unable to start, proximity information required.");
									ConfirmDialogFragment dialog = new ConfirmDialogFragment();

									dialog.setArguments(bundle);
									showDialog(dialog);
								}
							}
						}
				}

				return false;
			}
		});

		// Hides the floating menu by moving it 300 px down when the first visible row index grows,
		// and brings it back when the index shrinks. Example: rows 0 then 3 hide it, then 1 shows
		// it; an unchanged index does nothing.
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (lastScrollPosition < 0)
				{
					lastScrollPosition = firstVisibleItem;
				}
				else if (firstVisibleItem > lastScrollPosition)
				{
					if (!floatingMenuHidden)
					{
						floatingMenu.animate().translationY(300.0F).setDuration(400);
						floatingMenuHidden = true;
					}
					lastScrollPosition = firstVisibleItem;
				}
				else if (firstVisibleItem < lastScrollPosition)
				{
					if (floatingMenuHidden)
					{
						floatingMenu.animate().translationY(0).setDuration(400);
						floatingMenuHidden = false;
					}
					lastScrollPosition = firstVisibleItem;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}
		});
	}

	/**
	 * Checks the booking in on the server. Success shows the progress view and reloads all
	 * bookings, so statuses and swipe buttons come from fresh data; failure shows the server's
	 * message.
	 */
	void startBooking(Booking booking)
	{
		DataManager.getInstance().checkIn(booking.getId(), new ServerCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				noBookingsView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);

				loadBookings();
			}

			@Override
			public void onError(MatrixServerError error)
			{
				Bundle bundle = new Bundle();
				bundle.putString("Message", error.getMessage());
				ConfirmDialogFragment dialog = new ConfirmDialogFragment();

				dialog.setArguments(bundle);
				showDialog(dialog);
			}
		});
	}

	/**
	 * Reverses the categories list in place before building buttons, which changes the list held
	 * in the categories field. Pending fragment transactions run first so isAdded reflects the
	 * current state. When categories is empty, an empty button list is still passed to the
	 * floating menu.
	 */
	void addCategoryButtons()
	{
		List<FabItemButton> fabItemButtons = new ArrayList<>();

		Collections.reverse(categories);

		if (getFragmentManager() != null)
		{
			getFragmentManager().executePendingTransactions();
		}

		if (getActivity() != null && isAdded())
		{
			if (categories != null && categories.size() > 0)
			{
				for (Category category : categories)
				{
					FabItemButton childButton = new FabItemButton(getActivity());
					childButton.setTitle(category.getNamePlural());
					childButton.setIcon(ResourceMapper.getLocationMenuIcon(category.getLocationKind()));
					childButton.setTag(R.id.floating_action_button_category, category);

					childButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Each tap sets the static hint flag, clears all filters and sets
							// today's date before opening a screen.
							categoryTapped = true;
							FilterManager.getInstance().clearAll();
							FilterManager.getInstance().setDate(new Date());

							ConfigSetting setting = DataManager.getInstance().getConfigSetting("EXTENDED_FILTERS_BEFORE_SEARCH");
							// The value is compared upper-cased, so true in any letter case opens
							// FilterActivity; any other value, or no setting, opens
							// AvailabilityActivity. Both receive the same extras.
							if (setting != null && setting.getValue().toUpperCase().equals("TRUE"))
							{
								Intent intent = new Intent(getActivity(), FilterActivity.class);
								intent.putExtra("category_key", category.getId());
								intent.putExtra("category_kind", category.getLocationKind().label());
								intent.putExtra("source", "MAIN");
								getActivity().startActivity(intent);
							}
							else
							{
								Intent intent = new Intent(getActivity(), AvailabilityActivity.class);
								intent.putExtra("category_key", category.getId());
								intent.putExtra("category_kind", category.getLocationKind().label());
								intent.putExtra("source", "MAIN");
								getActivity().startActivity(intent);
							}

							floatingMenu.collapse();
						}
					});
					fabItemButtons.add(childButton);
				}

			}
			floatingMenu.addLabelledButtons(fabItemButtons);
		}
		else
		{
			Timber.e("The fragment hasn't been added correctly.");
		}
	}

	/**
	 * On success the booking is removed from the current adapter instead of reloading, and the
	 * empty view appears when no rows remain. Ending a booking early also arrives here from the
	 * confirm dialog. Errors split on status as in loadBookings, and non-authentication errors get
	 * the server message with a prefix.
	 */
	void deleteBooking(long bookingId)
	{
		DataManager.getInstance().deleteBooking(bookingId, new ServerCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				adapter.removeById(bookingId);
				adapter.notifyDataSetChanged();

				if (adapter.getCount() == 0)
				{
					noBookingsView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError(MatrixServerError error)
			{
				int status = error.getStatus();
				if (status == 1)
				{
					// Show the login concerns
					Bundle bundle = new Bundle();
					bundle.putString("Title", "Authentication Error");
					bundle.putString("Message", error.getMessage());
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setTargetFragment(BookingListFragment.this, 1);
					dialog.setArguments(bundle);
					showDialog(dialog);
				}
				else
				{
					// Show the error with deleting the booking
					Bundle bundle = new Bundle();
					bundle.putString("Title", "Server Error");
					bundle.putString("Message", "Couldn't delete booking. " + error.getMessage());
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setArguments(bundle);
					showDialog(dialog);
				}
			}
		});
	}

	/**
	 * Works like deleteBooking, but deletes the whole repeat series on the server and removes
	 * every row with that group id from the adapter.
	 */
	void deleteBookingGroup(long bookingGroupId)
	{
		DataManager.getInstance().deleteRepeatBooking(bookingGroupId, new ServerCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				adapter.removeByGroupId(bookingGroupId);
				adapter.notifyDataSetChanged();

				if (adapter.getCount() == 0)
				{
					noBookingsView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError(MatrixServerError error)
			{
				int status = error.getStatus();
				if (status == 1)
				{
					// Show the login concerns
					Bundle bundle = new Bundle();
					bundle.putString("Title", "Authentication Error");
					bundle.putString("Message", error.getMessage());
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setTargetFragment(BookingListFragment.this, 1);
					dialog.setArguments(bundle);
					showDialog(dialog);
				}
				else
				{
					// Show the error with deleting the booking
					Bundle bundle = new Bundle();
					bundle.putString("Title", "Server Error");
					bundle.putString("Message", "Couldn't delete booking. " + error.getMessage());
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setArguments(bundle);
					showDialog(dialog);
				}
			}
		});
	}

	@Override
	public void onRefresh()
	{
		// Without a stored cookie the pull is ignored and no request is made.
		if (DataManager.getInstance().hasCookie())
		{
			loadBookings();
		}
	}

	@Override
	public void onConfirmed()
	{
		// Return to the login screen when the dialog is confirmed
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// Finishing the activity takes the list off the back stack, so pressing back from login
		// doesn't return to it.
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Only bookings whose possible actions allow cancel or end early can be removed. A booking
	 * whose group has a repeat kind gets the repeat dialog with request code 3 and both ids. Any
	 * other booking gets the cancel dialog with request code 2, worded for ending early whenever
	 * that action is possible, even if cancel is too. Neither dialog deletes anything; deletion
	 * happens in onActivityResult.
	 */
	void confirmDeleteBooking(Booking booking)
	{
		long id = booking.getId();

		if (booking.getPossibleActions() != null && (booking.getPossibleActions().isCancel() || booking.getPossibleActions().isEndEarly()))
		{
			if (booking.getBookingGroup() != null && !AppUtils.isEmptyOrNull(booking.getBookingGroup().getRepeatKind()))
			{
				Bundle bundle = new Bundle();
				bundle.putLong("id", id);
				bundle.putLong("groupId", booking.getBookingGroup().getId());
				bundle.putString("Title", "Delete Booking");
				bundle.putString("Message", "Are you sure that you want to delete this booking?");
				DialogFragment dialog = new RepeatBookingsDialogFragment();
				dialog.setArguments(bundle);
				dialog.setTargetFragment(BookingListFragment.this, 3);
				showDialog(dialog);
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putLong("id", id);
				if (booking.getPossibleActions().isEndEarly())
				{
					bundle.putString("Title", "End Booking");
					bundle.putString("Message", "This booking has already started. Would you like to end it early?");
				}
				else
				{
					bundle.putString("Title", "Delete Booking");
					bundle.putString("Message", "Are you sure that you want to delete this booking?");
				}

				DialogFragment dialog = new ConfirmCancelDialogFragment();
				dialog.setArguments(bundle);
				dialog.setTargetFragment(BookingListFragment.this, 2);
				showDialog(dialog);
			}
		}
		else
		{
			// You can't delete this booking
			Bundle bundle = new Bundle();
			bundle.putString("Message", "You are not allowed to delete this booking.");
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setArguments(bundle);
			showDialog(dialog);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled. Code 1 comes from settings or an authentication dialog and
		// logs out by clearing the session, cached data and preferences before opening login. Code
		// 2 deletes one booking. Code 3 deletes the series when deleteAll is true and one booking
		// otherwise; a missing id extra reads as 0. Code 4 follows the Bluetooth enable request
		// and retries the scan.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
					// Logout the user
					SessionManager.getInstance().clearSession();
					DataManager.getInstance().clear();
					AppUtils.clearPreferences(getActivity());

					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().finish();
					break;
				case 2:
					/* Confirm the delete */
					deleteBooking(data.getLongExtra("id", 0));
					break;
				case 3:
					if (data.getBooleanExtra("deleteAll", false))
					{
						deleteBookingGroup(data.getLongExtra("groupId", 0));
					}
					else
					{
						deleteBooking(data.getLongExtra("id", 0));
					}
					break;
				case 4:
					bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
					startBeaconScan();
					break;
			}

		}
	}

	/**
	 * Shows the progress view first. With a cookie, a missing session user is fetched before
	 * loading, because fetchUser calls loadBookings on success; without a cookie the login screen
	 * replaces this activity.
	 */
	public void checkLoginAndLoad()
	{
		noBookingsView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);

		if (DataManager.getInstance().hasCookie())
		{
			listView.setVisibility(View.INVISIBLE);

			if (SessionManager.getInstance().getUser() == null)
			{
				fetchUser();
			}
			else
			{
				loadBookings();
			}
		}
		else
		{
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * Error callbacks are ignored once the fragment has no activity. Statuses 1 and 9 remove the
	 * stored cookie preference and go to login. Other statuses show a server error dialog, and the
	 * list stays hidden from checkLoginAndLoad.
	 */
	public void fetchUser()
	{
		DataManager.getInstance().checkUser(new ServerCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				SessionManager.getInstance().setUser((User) result);
				loadBookings();
			}


			@Override
			public void onError(MatrixServerError error)
			{
				if (getActivity() != null)
				{
					progressView.setVisibility(View.GONE);

					switch (error.getStatus())
					{
						case 1:
						case 9:
							// Drop the stored cookie and return to the login screen
							AppUtils.removePreference(getActivity(), "cookie_data");

							Intent intent = new Intent(getActivity(), LoginActivity.class);
							getActivity().startActivity(intent);
							getActivity().finish();
							break;
						default:
							String message = error.getMessage();

							DialogFragment dialog = new ConfirmDialogFragment();

							Bundle bundle = new Bundle();
							bundle.putString("Title", "Server Error");
							bundle.putString("Message", message);

							dialog.setArguments(bundle);
							showDialog(dialog);
					}
				}
			}

		});
	}

	void openEditBookingFromPush()
	{
		// Runs only after loadBookings succeeds, so bookings is set. The search stops at the first
		// booking with a matching id, and a missing id argument is logged as an error.
		Timber.d("loadEditBookingScreenFromPushNotification");
		// The edit screen opens only when a booking with this id is among the loaded ones.
		long bookingId = getArguments().getLong("bookingId", 0);
		if (bookingId != 0)
		{
			for (Booking booking : bookings)
			{
				if (booking.getId() == bookingId)
				{
					BookingSession session = BookingSession.getInstance();
					session.reset();
					session.setBooking(booking);
					startActivity(new Intent(getActivity(), EditBookingActivity.class));
					break;
				}
			}
		}
		else
		{
			Timber.e(new CrashlyticsMessage("Failed to load edit booking fragment from push notification because the booking id argument is missing"));
		}

		// Clear the argument flag as we have finished using it.
		getArguments().remove("startEditFragment");
	}
}
