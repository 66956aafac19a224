/*
 * Uploads a messaging token for the logged-in user to the app's backend. registerDevice first
 * stores the device id in the private "firebase" preferences if none is stored yet. Then, only
 * when DataManager has a user, it calls sendTokenToServer, which builds a JSON body and posts it
 * asynchronously with the session cookie.
 */
package com.peldato.app.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.peldato.app.network.DataManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseTokenUploader {

	/**
	 * Avoids repeating the brand: manufacturer "Acme" with model "acme Z1" gives "ACME Z1", and
	 * model "Z1" also gives "ACME Z1" by prefixing the manufacturer.
	 */
	private static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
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
		} catch (JSONException e) {
			// A failed put is only logged; the request is still sent with whatever fields were
			// already added.
			Timber.e(e);
		}

		OkHttpClient client = new OkHttpClient();
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postData.toString());

		// Posts to baseUrl/user/{id}/device, so user 42 gives ".../user/42/device"; Locale.UK
		// keeps the id formatted as ASCII digits.
		Request request =
				new Request.Builder()
						.url(String.format(Locale.UK, "%s/user/%d/device", baseUrl, userId))
						.addHeader("Cookie", dataManager.getCookie())
						.post(body)
						.build();

		// enqueue returns at once and the callbacks run on an OkHttp worker thread; any HTTP
		// status counts as a response and is only logged, and closing the response releases its
		// connection.
		client
				.newCall(request)
				.enqueue(
						new Callback() {
							@Override
							public void onResponse(Call call, Response response) {
								Timber.d("Firebase token sent to server response = " + response.code());
								Timber.d("Push notifications debug - url "  + String.format(Locale.UK, "%s/user/%d/device", baseUrl, userId));
								Timber.d("Push notifications debug - Firebase device name " + getDeviceModel());
								response.close();
							}

							@Override
							public void onFailure(Call call, IOException e) {
								Timber.e("Failed to send new Firebase Messaging token to server. Error message");
								Timber.e(e);
							}
						});
	}

	public static void registerDevice(Context context, String firebaseToken, String deviceId) {

		DataManager dataManager = DataManager.getInstance();

		SharedPreferences firebasePreferences = context.getSharedPreferences("firebase", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = firebasePreferences.edit();

		// The first stored device id is kept: later calls with a different id don't overwrite it,
		// though the new id is still sent to the server. commit writes synchronously.
		if (firebasePreferences.getString("deviceId", "").isEmpty()) {
			editor.putString("deviceId", deviceId).commit();
		}

		// With no logged-in user, the token is neither uploaded nor stored here, so it is dropped.
		if (dataManager.getUser() != null) {
			sendTokenToServer(dataManager, firebaseToken, deviceId);
		}
	}
}
