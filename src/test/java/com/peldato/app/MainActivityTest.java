/*
 * Drives MainActivity through Robolectric to check where a launch sends the user: to login with no
 * session, to the notification-permission screen when notifications are off, and to the bookings
 * list when a session survives a simulated process restart. Each test reads the next started
 * intent from the shadow rather than running that screen, so it sees only the routing decision.
 * StartBase gives every test a fresh server with nobody signed in. Its forgetSession must come
 * after signIn, so that launching has to rebuild the session from what lives outside the dropped
 * singletons.
 */
package com.peldato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.peldato.app.availability.FullImageActivity;
import com.peldato.app.login.LoginActivity;
import com.peldato.app.network.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Launch routing, the notification permission screen and the return after process death. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StartBase {

    /**
     * Builds the intent a home-screen tap sends (MAIN action, LAUNCHER category, explicit class)
     * so MainActivity takes its launch path; setup() runs create, start and resume before the
     * routing is read.
     */
    private static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static String next(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next start, and null means nothing was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        // An implicit intent (the list's Bluetooth request once bookings load) has no component.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void launchRoutesBySessionAndNotificationPermission() {
        // With no session, launch goes to login.
        assertEquals(LoginActivity.class.getName(), next(launch()));

        // With notifications off, the permission screen comes first; they are switched back on so
        // the rest of the test reaches the session check.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(PushNotificationsPermissionActivity.class.getName(), next(launch()));
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(true);

        signIn("alice@peldato.example", "alice-pass");
        forgetSession();
        // forgetSession dropped the DataManager that pointed at the test server, so the new
        // instance needs the base URL again before launch.
        DataManager.getInstance().setBaseUrl(server.baseUrl());
        MainActivity main = launch();
        // The restored session skips login and shows the bookings list, and the cookie is back
        // although its static field was cleared.
        assertNotEquals(LoginActivity.class.getName(), next(main));
        assertEquals("BookingListFragment", mainFragment(main));
        assertTrue(DataManager.getInstance().hasCookie());
    }

    @Test
    public void allowingNotificationsStoresTheAnswerAndOpensLogin() {
        PushNotificationsPermissionActivity p =
                Robolectric.buildActivity(PushNotificationsPermissionActivity.class).setup().get();
        // The button must request exactly POST_NOTIFICATIONS; the grant is applied to the
        // application as well as passed in the result array.
        p.findViewById(R.id.permissions_button).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(p).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ask.requestedPermissions);

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        p.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Both flags are read from the shared preferences file the permission screen writes; after
        // a grant both are true and login is started.
        SharedPreferences prefs = app().getSharedPreferences("MatrixSharedPreferences", 0);
        assertTrue(prefs.getBoolean("seen_permissions", false));
        assertTrue(prefs.getBoolean("agreed_permissions", false));
        assertEquals(LoginActivity.class.getName(), next(p));
    }

    @Test
    public void subScreensReturnToMainOnlyWhenTheSessionIsGone() {
        signIn("alice@peldato.example", "alice-pass");
        // While the session is held, the screen starts nothing and keeps running.
        FullImageActivity open = Robolectric.buildActivity(FullImageActivity.class).setup().get();
        assertNull(next(open));
        assertFalse(open.isFinishing());

        forgetSession();
        // After the singletons are dropped, the screen hands off to MainActivity with the
        // EDIT_BOOKING_FROM_NOTIFICATION action and finishes itself.
        FullImageActivity restarted = Robolectric.buildActivity(FullImageActivity.class).setup().get();
        Intent main = shadowOf(restarted).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("EDIT_BOOKING_FROM_NOTIFICATION", main.getAction());
        assertTrue(restarted.isFinishing());
    }
}
