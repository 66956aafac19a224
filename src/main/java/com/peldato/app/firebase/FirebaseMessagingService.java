/*
 * Receives push data messages, turns their key/value payload into booking notifications, and
 * registers refreshed messaging tokens with the server. onMessageReceived reads the payload fields
 * and fills time placeholders in the body. It then routes by NOTIFICATION_TYPE: check-in and
 * cancellation types post a notification through NotificationHelper, while no-show and checked-in
 * types only cancel the notification for that booking. onNewToken picks a device id, trying the
 * Android id first and the advertising id second, and passes it with the token to
 * FirebaseTokenUploader.
 */
package com.peldato.app.firebase;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.messaging.RemoteMessage;
import com.peldato.app.R;
import com.peldato.app.notification.NotificationHelper;
import com.peldato.app.notification.NotificationChannelType;
import com.peldato.app.notification.NotificationPriority;
import com.peldato.app.notification.NotificationAction;
import com.peldato.app.util.AppUtils;
import com.peldato.app.util.DateUtils;

import timber.log.Timber;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

	/**
	 * Assigned only when a message has data; showCancelledNotification and cancelNotification rely
	 * on that assignment having happened first in the same call.
	 */
	private NotificationManager notificationManager;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		if (!remoteMessage.getData().isEmpty()) {

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Map<String, String> data = remoteMessage.getData();
			long bookingId = 0;

			try {
				// A missing BOOKING_ID makes requireNonNull throw, and a non-numeric one makes
				// parseLong throw; both are logged and bookingId stays 0, so the message is still
				// routed.
				bookingId = Long.parseLong(Objects.requireNonNull(data.get("BOOKING_ID")));
			} catch (Exception e) {
				Timber.e(e);
			}

			String notificationTitle = data.get("TITLE");
			String notificationBody = data.get("BODY");
			String notificationTypeString = data.get("NOTIFICATION_TYPE");
			String version = data.get("VERSION");
			String environment = data.get("ENVIRONMENT");
			String bookingStartTime = DateUtils.toLocalDisplayDate(data.get("BOOKING_START"));
			String bookingEndTime = DateUtils.toLocalDisplayDate(data.get("BOOKING_END"));

			Timber.d("NOTIFICATION PARAMS - NOTIFICATION_TITLE %s", notificationTitle);
			Timber.d("NOTIFICATION PARAMS - NOTIFICATION_BODY %s", notificationBody);
			Timber.d("NOTIFICATION PARAMS - NOTIFICATION_TYPE %s", notificationTypeString);
			Timber.d("NOTIFICATION PARAMS - BOOKING_ID %s", bookingId);
			Timber.d("NOTIFICATION PARAMS - VERSION %s", version);
			Timber.d("NOTIFICATION PARAMS - ENVIRONMENT %s", environment);
			Timber.d("NOTIFICATION PARAMS - BOOKING START TIME %s", bookingStartTime);
			Timber.d("NOTIFICATION PARAMS - BOOKING END TIME %s", bookingEndTime);

			// Placeholders are substituted only when both booking times are non-empty, and
			// replaceFirst swaps only the first occurrence of each; a body "From $BOOKING_START to
			// $BOOKING_END" with display times S and E becomes "From S to E".
			if (!bookingStartTime.isEmpty() && !bookingEndTime.isEmpty()) {
				notificationBody = notificationBody.replaceFirst("\\$BOOKING_START", bookingStartTime);
				notificationBody = notificationBody.replaceFirst("\\$BOOKING_END", bookingEndTime);
				String notificationWindowEndTime = data.get("WINDOW_END");

				// $WINDOW_END is filled only for check-in messages that carry WINDOW_END;
				// otherwise the placeholder text stays in the body.
				if ("BOOKING_CHECK_IN_ALLOWED".equals(notificationTypeString) && notificationWindowEndTime != null) {
					String windowEndTime = DateUtils.toLocalDisplayDate(notificationWindowEndTime);
					Timber.d("NOTIFICATION PARAMS - BOOKING WINDOW END TIME %s", windowEndTime);
					notificationBody = notificationBody.replaceFirst("\\$WINDOW_END", windowEndTime);
				}
			}

			// A message lacking NOTIFICATION_TYPE is switched on as "", so it is ignored like
			// unknown types.
			switch (Objects.toString(notificationTypeString, "")) {
				case "BOOKING_CHECK_IN_ALLOWED":
					showCheckInNotification(notificationTitle, notificationBody, bookingId, environment);
					break;
				case "BOOKING_CANCELLED":
					showCancelledNotification(notificationTitle, notificationBody, bookingId);
					break;
				// Both types share this case: the booking's notification is withdrawn and nothing
				// new is shown.
				case "BOOKING_CANCELLED_NO_SHOW":
				case "BOOKING_CHECKED_IN":
					cancelNotification(bookingId);
					break;
			}

		} else {
			Timber.w("Firebase RemoteMessage is empty, so not processing it in code.");
		}
	}

	private void showCancelledNotification(String title, String body, long bookingId) {
		// Removes any notification already posted under the id derived from this booking before
		// showing the cancellation, which opens the booking list rather than a single booking.
		notificationManager.cancel(AppUtils.secondHalfToInt(bookingId));
		NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder();
		builder.setContext(getApplicationContext())
				.setChannelType(NotificationChannelType.DEFAULT)
				.setTitle(title)
				.setText(body)
				.setIcon(R.drawable.ic_push_notification)
				.setContentAction(NotificationAction.BOOKING_LIST)
				.setPriority(NotificationPriority.HIGH)
				.show();
	}

	/**
	 * Posts a high-priority notification that opens this booking for editing and carries a "Check
	 * in" action button; the environment from the message is handed to the builder as is.
	 */
	private void showCheckInNotification(String title, String body, long bookingId, String environment) {
		NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder();
		builder.setContext(getApplicationContext())
				.setChannelType(NotificationChannelType.DEFAULT)
				.setTitle(title)
				.setText(body)
				.setIcon(R.drawable.ic_push_notification)
				.setContentActionWithId(NotificationAction.EDIT_BOOKING, bookingId)
				.setPriority(NotificationPriority.HIGH)
				.setActionButton("Check in", NotificationAction.CHECK_IN)
				.setEnvironment(environment)
				.show();
	}

	private void cancelNotification(long bookingId) {
		// Uses the same booking-to-id mapping as showCancelledNotification, so both target the
		// same notification slot for a booking.
		notificationManager.cancel(AppUtils.secondHalfToInt(bookingId));
	}

	@Override
	public void onNewToken(String newToken) {
		Timber.d("Refreshed token received");
		// Called whenever the messaging service issues a new token; the upload itself happens only
		// if a user is logged in, as decided in registerDevice.
		String deviceID = getAndroidDeviceId();

		FirebaseTokenUploader.registerDevice(getApplicationContext(), newToken, deviceID);
	}

	@SuppressLint("HardwareIds")
	private String getAndroidDeviceId() {

		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// fall back to the advertising id when the Android id is unavailable
		if (deviceId == null || deviceId.trim().isEmpty()) {
			// A null or blank Android id falls back to the advertising id, whose lookup blocks on
			// I/O and needs Play services; if it fails, the error is logged and the original null
			// or blank value is returned.
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
				deviceId = adInfo.getId();
			} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
				Timber.e("Failed to use advertising id for device id");
				Timber.e(e);
			}
		}

		return deviceId;
	}
}
