package com.peldato.app.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.peldato.app.network.DataManager;

import e.a0;
import e.b0;
import e.e_2;
import e.f_2;
import e.w;
import e.x;
import e.z;

import h.a.a_2;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device's messaging token with the backend for the signed-in user.
 */
public class FirebaseTokenUploader {

	private static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it; both strings are
		// upper-cased so the result has one form.
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model.toUpperCase();
		} else {
			return manufacturer.toUpperCase() + " " + model.toUpperCase();
		}
	}

	private static void sendTokenToServer(final DataManager dataManager, final String token, String deviceId) {
		final String baseUrl = DataManager.getInstance().getBaseUrl();
		final long userId = dataManager.getUser().getId();

		JSONObject postData = new JSONObject();
		try {
			postData.put("deviceToken", token);
			postData.put("channelType", "ANDROID");
			postData.put("deviceModel", getDeviceModel());
			postData.put("deviceId", deviceId);
		} catch (JSONException e1) {
			a_2.c(e1);
		}

		x client = new x();
		// The JSON is sent even if a put failed, in which case it lacks that field and any after
		// it.
		a0 body = a0.c(w.e("application/json; charset=utf-8"), postData.toString());

		z request =
				new z.a_2()
						.i(String.format(Locale.UK, "%s/user/%d/device", baseUrl, userId))
						.a("Cookie", dataManager.getCookie())
						.g(body)
						.b();

		// Asynchronous; results are only logged and nothing is retried on failure.
		client
				.a(request)
				.p(
						new f_2() {
							@Override
							public void a(e_2 call, b0 response) {
								a_2.a("Firebase token sent to server response = " + response.p());
								a_2.a("Push notifications debug - url "  + String.format(Locale.UK, "%s/user/%d/device", baseUrl, userId));
								a_2.a("Push notifications debug - Firebase device name " + getDeviceModel());
							}

							@Override
							public void b(e_2 call, IOException e1) {
								a_2.b("Failed to send new Firebase Messaging token to server. Error message");
								a_2.c(e1);
							}
						});
	}

	public static void registerDevice(Context context, String firebaseToken, String deviceId) {

		DataManager dataManager = DataManager.getInstance();

		SharedPreferences firebasePreferences = context.getSharedPreferences("firebase", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = firebasePreferences.edit();

		// Only the first non-empty device id is stored; later calls keep the stored one but still
		// send the id passed in.
		if (firebasePreferences.getString("deviceId", "").isEmpty()) {
			editor.putString("deviceId", deviceId).commit();
		}

		// Without a signed-in user there is no user id for the URL, so the token is not sent.
		if (dataManager.getUser() != null) {
			sendTokenToServer(dataManager, firebaseToken, deviceId);
		}
	}
}
