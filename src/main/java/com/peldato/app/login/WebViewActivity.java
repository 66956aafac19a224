/*
 * Shows a login page in a WebView and closes once a page leaves a MatrixAuthToken cookie behind.
 * onCreate reads the "url" and "title" intent extras, builds the WebView and loads the url. After
 * every page load, the client's onPageFinished reads the cookies. When it finds the token, it
 * hands the whole cookie string to DataManager and SessionManager and finishes with RESULT_OK.
 * Certificate errors and exceptions while reading cookies are shown in a ConfirmDialogFragment
 * through openDialogAllowingStateLoss, and onDestroy wipes every WebView cookie before destroying
 * the view.
 */
package com.peldato.app.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldato.app.R;
import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.network.DataManager;

import androidx.webkit.WebViewAssetLoader;

import timber.log.Timber;

import java.net.URI;

public class WebViewActivity extends androidx.appcompat.app.AppCompatActivity
{
	private FrameLayout containerLayout;
	private FrameLayout progressLayout;
	private TextView redirectText;
	private WebView webView;

	/**
	* logMessage
	*
	* @param message the Message string
	 */
	private void logMessage(String message)
	{
		Timber.d(message);
	}//end logMessage

	/**
	* openDialogAllowingStateLoss
	*
	* @param dialog a DialogFragment
	* @param tag a TAG String
	*/
	private void openDialogAllowingStateLoss(DialogFragment dialog, String tag)
	{
		if (getFragmentManager() != null)
		{
			try
			{
				// commitAllowingStateLoss lets the dialog be added even after the activity has
				// saved its state, which WebView callbacks can follow. Any exception is logged and
				// dropped, so a failed dialog does not crash the activity.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(dialog, tag);
				ft.commitAllowingStateLoss();
			}//end try
			catch (Exception e)
			{
				Timber.w(e, "Error opening a dialog/fragment.");
			}//end catch
		}//end if fragmentManager != null
	}//end openDialogAllowingStateLoss

	/**
	* On Create method
	*
	* @param savedInstanceState the Bundle
	*/
	@SuppressLint("SetJavaScriptEnabled")
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing title extra shows in the action bar as "Login with null".
		final String url = getIntent().getStringExtra("url");
		final String title = getIntent().getStringExtra("title");

		if (getSupportActionBar() != null)
		{
			// Back button on action bar
			getSupportActionBar().setElevation(0.0f);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle("Login with " + title);
		}//end if supportActionBar != null

		setContentView(R.layout.activity_web_view);

		containerLayout = findViewById(R.id.web_view_container);
		redirectText = findViewById(R.id.web_view_redirect);

		// The WebView is made in code and inserted at index 0, so it sits beneath any children the
		// container layout already holds; onDestroy removes and destroys it.
		webView = new WebView(getApplicationContext());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		containerLayout.addView(webView, 0);

		progressLayout = findViewById(R.id.web_view_progress);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.setWebViewClient(new WebViewClient()
		{
			private void finishActivity()
			{
				finish();
			}//end finishActivity
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				logMessage(String.format("finished -> %s", url));
				progressLayout.setVisibility(View.GONE);
				try
				{
					if (url.contains("dev.roomdesk.example"))
					{
						URI uri = new URI(DataManager.getInstance().getBaseUrl());
						url = "https://" + uri.getHost();
						logMessage(String.format("new url -> %s", url));
					}//end if url is the dev host

					String authToken = null;
					// getCookie returns all cookies for the url as one "name=value; name=value"
					// string, or null when there are none. With null, no token is found and the
					// page stays open.
					String tempCookie = CookieManager.getInstance().getCookie(url);
					if (tempCookie != null)
					{
						String webViewCookies = tempCookie;
						logMessage("webview cookies received");

						String[] cookies = webViewCookies.split(";");
						// Every pair is checked, so if several MatrixAuthToken pairs appear the
						// last one wins; authToken only serves as a found flag.
						for (String cookie : cookies)
						{
							if (cookie != null && cookie.contains("="))
							{
								// Splits on every '=', so only the text before a second '=' is
								// kept; e.g. "MatrixAuthToken=ab=c" gives "ab". A name with
								// nothing after '=' leaves kvp with one element and is no token.
								String[] kvp = cookie.trim().split("=");
								if (kvp[0].equals("MatrixAuthToken") && kvp.length > 1)
								authToken = "MatrixAuthToken=" + kvp[1] + ";";
							}
						}//end for each cookie item

					}//end if tempCookie != null

					if (authToken != null)
					{
						// The full cookie string is stored, not just the token. SessionManager
						// also writes it to shared preferences, so later launches can reload it.
						DataManager.getInstance().setCookie(tempCookie);
						SessionManager.getInstance().setCookie(tempCookie);
						redirectText.setVisibility(View.VISIBLE);

						Intent resultIntent = new Intent();
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}//end if authToken != null
				}//end try
				catch (Exception e)
				{
					Bundle bundle = new Bundle();
					bundle.putString("Title", "WebView Error");
					bundle.putString("Message", "WebView Error. " + e.getLocalizedMessage());
					DialogFragment dialog = new ConfirmDialogFragment();
					dialog.setArguments(bundle);
					openDialogAllowingStateLoss(dialog, "WebViewError");
					Timber.e(e);
				}//end catch
			}//end onPageFinished

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				String errorCode;
				// Only the first matching flag in this order is reported; for example, an error
				// that is both expired and untrusted reports SSL_EXPIRED.
				if (error.hasError(SslError.SSL_NOTYETVALID))
					errorCode = "SslError.SSL_NOTYETVALID";
				else if (error.hasError(SslError.SSL_EXPIRED))
					errorCode = "SslError.SSL_EXPIRED";
				else if (error.hasError(SslError.SSL_IDMISMATCH))
					errorCode = "SslError.SSL_IDMISMATCH";
				else if (error.hasError(SslError.SSL_UNTRUSTED))
					errorCode = "SslError.SSL_UNTRUSTED";
				else if (error.hasError(SslError.SSL_DATE_INVALID))
					errorCode = "SslError.SSL_DATE_INVALID";
				else if (error.hasError(SslError.SSL_INVALID))
					errorCode = "SslError.SSL_INVALID";
				else
					errorCode = "SslError.UNKNOWN";

				final Bundle bundle = new Bundle();
				bundle.putString("Title", "WebView Security Error");
				bundle.putString("Message", "There is a security error that is preventing Roomdesk from showing the SSO login page. " + errorCode);
				ConfirmDialogFragment dialog = new ConfirmDialogFragment();
				dialog.setArguments(bundle);
				// finishActivity is passed as the dialog's listener, so the dialog can close this
				// activity.
				dialog.setListener(() -> finishActivity());
				openDialogAllowingStateLoss(dialog, "WebViewSecurityError");
			}//end onReceivedSslError

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
			{
				// Serve local assets under /assets/
				WebResourceResponse response = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(WebViewActivity.this)).build().shouldInterceptRequest(request.getUrl());
				if (request.getUrl().toString().endsWith("js"))
					if (response != null) response.setMimeType("text/javascript");
				return response;
			}//end shouldInterceptRequest

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				logMessage(String.format("overide -> %s", url));
				// Returning false lets the WebView load every navigation itself; the call is only
				// logged.
				return false;
			}//end shouldOverrideUrlLoading
		});

		logMessage(String.format("load -> %s", url));
		webView.loadUrl(url);
	}//end onCreate

	@Override
	protected void onDestroy()
	{
		// Clearing every WebView cookie here means the next login page starts without a session.
		// Any token found has already been copied into DataManager and SessionManager.
		CookieManager.getInstance().removeAllCookie();

		containerLayout.removeAllViews();

		webView.stopLoading();
		webView.clearCache(true);
		webView.destroy();
		webView = null;
		super.onDestroy();
	}//end onDestroy

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				// Leaving through the home button never calls setResult, so the caller receives
				// RESULT_CANCELED.
				finish();
				return true;
		}//end switch menuItem
		return super.onOptionsItemSelected(menuItem);
	}//end onOptionsItemSelected
}//end WebViewActivity class
