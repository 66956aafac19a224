package com.peldato.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldato.app.network.DataManager;
import com.peldato.stub.BookingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start command (README "Start"), not a test: run by JUnitCore only because the app runs
 * under Robolectric. Starts the stand-in booking server, points DataManager at it, launches
 * MainActivity from the launcher intent and prints the screen reached. With -Dstart.user=EMAIL and
 * -Dstart.password=PASSWORD it then signs in on the login screen and prints the screen after that.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BookingServer server = BookingServer.start();
        try {
            DataManager.getInstance().setBaseUrl(server.baseUrl());
            System.out.println("Stand-in booking server: " + server.baseUrl());

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(MatrixApplication.getInstance(), MainActivity.class.getName());
            Activity screen = show(Robolectric.buildActivity(MainActivity.class, launcher).setup().get());

            String user = System.getProperty("start.user");
            if (user != null && screen instanceof com.peldato.app.login.LoginActivity) {
                ((TextView) screen.findViewById(R.id.user_name)).setText(user);
                ((TextView) screen.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.btn_login).performClick();
                for (int i = 0; i < 100 && next(screen) == null; i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                show(screen);
            }
        } finally {
            server.stop();
        }
    }

    /** Prints the screen (the activity, or the one it opened) and its visible texts. */
    private static Activity show(Activity activity) throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = next(activity);
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        }
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + texts);
        return activity;
    }

    private static Intent next(Activity activity) {
        return Shadows.shadowOf(activity).peekNextStartedActivity();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
