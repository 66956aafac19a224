/*
 * Tests sign-in: password login, login error dialogs, single sign-on through a web view or through
 * an external browser that returns by deep link, password reset, and the login screen's smaller
 * controls. Each test builds LoginActivity, drives its views and waits with idleUntil for work the
 * server answers. It then checks the started intents, the session and what the server recorded.
 * Two shadows apply to the whole class: one reports GoogleApiAvailability as successful, and one
 * answers package lookups made with a VersionedPackage through the name-based lookup.
 */
package com.peldato.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.peldato.app.Backend;
import com.peldato.app.StartBase;
import com.peldato.app.MainActivity;
import com.peldato.app.R;
import com.peldato.app.network.DataManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The sign-in jobs of LoginActivity, WebViewActivity and the SSO deep link, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoginActivityTest.PlayServicesPresent.class, LoginActivityTest.InstalledPackages.class},
        instrumentedPackages = "com.google.android.gms.common")
public class LoginActivityTest extends StartBase {

    /** The device has Play services, so the app registers for push after sign-in. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Robolectric answers the by-name package lookup only; the app asks with a VersionedPackage on API 33+. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class InstalledPackages extends ShadowApplicationPackageManager {
        /**
         * Forwards to the by-name lookup with the same flags, so a package installed through the
         * shadow is found either way.
         */
        @Implementation
        protected PackageInfo getPackageInfo(VersionedPackage versioned, int flags) throws PackageManager.NameNotFoundException {
            return getPackageInfo(versioned.getPackageName(), flags);
        }
    }

    private LoginActivity login() {
        // setup runs create, start and resume, so the views exist before a test touches them.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialogTitle(Activity a, String tag) {
        // Pending fragment transactions are run first, so a dialog committed just before can be
        // found. Returns null when no fragment has the tag, which lets idleUntil poll on it.
        a.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getArguments().getString("Title");
    }

    @Test
    public void passwordLoginOpensTheBookingListAndRegistersTheDevice() throws Exception {
        LoginActivity a = login();
        type(a, R.id.user_name, "alice@peldato.example");
        type(a, R.id.password, "alice-pass");
        a.findViewById(R.id.btn_login).performClick();
        // The login is answered asynchronously, so the test waits for the next started activity
        // before reading it.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The session cookie must keep the auth-token value the server set.
        assertTrue(SessionManager.getInstance().getCookie().contains("MatrixAuthToken="));

        // Device registration comes after sign-in on its own, so its record is waited for. It must
        // carry the signed-in user's id and the ANDROID channel.
        idleUntil(() -> !server.devices().isEmpty());
        JSONObject device = server.devices().get(0);
        assertEquals(101, device.getLong("userId"));
        assertEquals("ANDROID", device.getString("channelType"));
    }

    @Test
    public void aCookieHeaderNameInAnotherCaseStillSignsIn() throws Exception {
        // Java's own HTTP server sends this header's name as "Set-cookie".
        HttpServer front = Backend.pointAt(ex -> {
            // Every request gets this one user and cookie. The session must then hold only the
            // name=value part, without the Path attribute.
            byte[] user = "{\"id\":101,\"email\":\"alice@peldato.example\"}".getBytes();
            ex.getResponseHeaders().add("Set-Cookie", "MatrixAuthToken=t1; Path=/");
            ex.sendResponseHeaders(200, user.length);
            ex.getResponseBody().write(user);
            ex.close();
        });
        LoginActivity a = login();
        type(a, R.id.user_name, "alice@peldato.example");
        type(a, R.id.password, "alice-pass");
        a.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The front server is stopped once the main screen has been started.
        front.stop(0);

        assertEquals("MatrixAuthToken=t1", SessionManager.getInstance().getCookie());
    }

    @Test
    public void loginErrorsShowTheirDialogs() {
        LoginActivity a = login();
        // With both fields empty the check fails before any request, so NoCredentials is shown
        // without a wait.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("Validation Error", dialogTitle(a, "NoCredentials"));

        type(a, R.id.user_name, "alice@peldato.example");
        type(a, R.id.password, "wrong");
        a.findViewById(R.id.btn_login).performClick();
        // The server refuses the wrong password, so its dialog is waited for; the login form stays
        // visible.
        idleUntil(() -> dialogTitle(a, "AuthFailureErrorDialog") != null);
        assertEquals("Authentication Error", dialogTitle(a, "AuthFailureErrorDialog"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_layout).getVisibility());

        // Clearing the active network makes the next tap fail the connectivity check, which shows
        // NoNetwork without a wait.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("Connection Error", dialogTitle(a, "NoNetwork"));
    }

    @Test
    public void ssoOnlyDomainShowsItsButtonsAndHidesThePassword() {
        LoginActivity a = login();
        type(a, R.id.user_name, "sam@northwind.example");
        ViewGroup buttons = a.findViewById(R.id.oauth_button_layout);
        // The sign-on methods are fetched for the typed domain. Two buttons come back, and the
        // password, login and forgot controls are hidden.
        idleUntil(() -> buttons.getChildCount() == 2);

        assertEquals("Log in with Northwind Login", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("Log in with Northwind SAML", ((TextView) buttons.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.password).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_forgot).getVisibility());

        // An address in a password domain takes the buttons away again and shows the password
        // field.
        type(a, R.id.user_name, "alice@peldato.example");
        idleUntil(() -> buttons.getChildCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void aRetypedDomainShowsItsButtonsOnce() {
        LoginActivity a = login();
        ViewGroup buttons = a.findViewById(R.id.oauth_button_layout);
        type(a, R.id.user_name, "sam@northwind.example");
        type(a, R.id.user_name, "sam@northwind.exampl");
        type(a, R.id.user_name, "sam@northwind.example");
        idleUntil(() -> buttons.getChildCount() >= 2);
        // The three edits started three lookups. Waiting 1.5 s of wall time lets late answers
        // arrive, and the count must still be 2, not the buttons added a second time.
        long allAnswered = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > allAnswered);
        assertEquals(2, buttons.getChildCount());
    }

    @Test
    public void webViewSsoWithASingleCookieEndsSignedIn() throws Exception {
        LoginActivity a = login();
        type(a, R.id.user_name, "sam@northwind.example");
        ViewGroup buttons = a.findViewById(R.id.oauth_button_layout);
        idleUntil(() -> buttons.getChildCount() == 2);
        // The second button takes the web view route. Its URL comes in the url extra and must
        // point at the server's redirect for that method.
        buttons.getChildAt(1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        String url = open.getStringExtra("url");
        assertTrue(url.startsWith(server.baseUrl() + "/authenticationMethod/22/redirect"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // The web view is the container's first child, and it must have loaded that same URL.
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.web_view_container)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // What the web view does with the page: keep the session cookie that the server set.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // split keeps only the name=value part of each auth-token cookie; for example,
        // MatrixAuthToken=t1; Path=/ becomes MatrixAuthToken=t1.
        for (String c : page.getHeaderFields().get("Set-Cookie"))
            if (c.startsWith("MatrixAuthToken="))
                CookieManager.getInstance().setCookie(url, c.split(";")[0]);
        // onPageFinished is called by hand, after which the activity is expected to finish with
        // RESULT_OK.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);

        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The result is handed to the login screen, which then opens the main screen with the
        // sign-on user in the session.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent());
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("sam@northwind.example", SessionManager.getInstance().getUser().getEmail());
    }

    @Test
    public void browserSsoReturnsThroughTheDeepLinkSignedIn() throws Exception {
        // A browser package is installed so the app has one to send the sign-on page to; the
        // started intent must name that package.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app().getPackageManager()).installPackage(chrome);
        LoginActivity a = login();
        type(a, R.id.user_name, "sam@northwind.example");
        ViewGroup buttons = a.findViewById(R.id.oauth_button_layout);
        idleUntil(() -> buttons.getChildCount() == 2);
        buttons.getChildAt(0).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.chrome", browser.getPackage());

        // The browser: the server signs the user in and redirects to the app's scheme.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the Location header pointing at the app's scheme can be
        // read and turned into the deep-link intent.
        page.setInstanceFollowRedirects(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // The manifest must route that intent to MainActivity.
        assertEquals(MainActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // Built with the link, the main screen signs in from it, and the test waits for the
        // session user.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        idleUntil(() -> SessionManager.getInstance().getUser() != null);
        assertEquals("sam@northwind.example", SessionManager.getInstance().getUser().getEmail());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Any restarts of LoginActivity are skipped. The first other intent must restart
        // MainActivity without the link's data.
        while (restart != null && restart.getComponent().getClassName().equals(LoginActivity.class.getName()))
            restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getData());
    }

    @Test
    public void failedDeepLinkLoginShowsUnableToLogIn() {
        LoginActivity a = login();
        // A login screen is built before the main screen handles a link whose token the server
        // refuses. The SSOLoginErrorMessage dialog is then looked for on that login screen.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("peldato://sso?auth_token=expired"))).setup();
        idleUntil(() -> dialogTitle(a, "SSOLoginErrorMessage") != null);
        assertEquals("Unable to log in", dialogTitle(a, "SSOLoginErrorMessage"));
    }

    @Test
    public void forgotPasswordSendsTheResetAndShowsItsDialog() {
        LoginActivity a = login();
        type(a, R.id.user_name, "bob@peldato.example");
        a.findViewById(R.id.btn_forgot).performClick();
        // The reset asks first; OK on that dialog sends the request, after which the typed address
        // must be among the server's reset requests.
        idleUntil(() -> a.getFragmentManager().findFragmentByTag("ForgotPassword") != null);
        DialogFragment ask = (DialogFragment) a.getFragmentManager().findFragmentByTag("ForgotPassword");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialogTitle(a, "PasswordReset") != null);

        assertEquals("Password Reset", dialogTitle(a, "PasswordReset"));
        assertTrue(server.resetRequests().contains("bob@peldato.example"));
    }

    @Test
    public void showPasswordTogglesTheTextAndTheLabel() {
        LoginActivity a = login();
        EditText password = a.findViewById(R.id.password);
        TextView show = a.findViewById(R.id.password_show);
        show.performClick();
        // A null transformation method shows the password as plain text; the second tap restores a
        // method and the label.
        assertNull(password.getTransformationMethod());
        assertEquals("Hide", show.getText().toString());
        show.performClick();
        assertNotNull(password.getTransformationMethod());
        assertEquals("Show", show.getText().toString());
    }

    @Test
    public void linksOpenTheirPages() {
        LoginActivity a = login();
        a.findViewById(R.id.login_help_btn).performClick();
        // Help must start a view intent on the help page.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.deskly.example/using-deskly/", intent.getDataString());
    }

    @Test
    public void doubleTapOnTheLogoSwitchesFromTheDefaultServer() {
        // forgetSession runs before the screen opens, so the URL read next is the default the
        // switch starts from and must return to.
        forgetSession();
        String production = DataManager.getInstance().getBaseUrl();
        LoginActivity a = login();
        View logo = a.findViewById(R.id.btn_changeserver);

        // The first double tap switches to the beta server, and the second switches back to the
        // saved URL, each with its own toast.
        doubleTap(logo);
        assertEquals("Connecting to Beta", ShadowToast.getTextOfLatestToast());
        assertEquals("https://beta.deskly.example/api/v1", DataManager.getInstance().getBaseUrl());
        doubleTap(logo);
        assertEquals("Connecting to Production / Live", ShadowToast.getTextOfLatestToast());
        assertEquals(production, DataManager.getInstance().getBaseUrl());
    }

    private static void doubleTap(View v) {
        // Two 50 ms presses at the same point, 120 ms apart, fall within the platform's double-tap
        // timeout.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 170, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
