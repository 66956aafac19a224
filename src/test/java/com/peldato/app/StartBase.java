package com.peldato.app;

import android.app.Application;

import com.peldato.app.login.SessionManager;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.stub.BookingServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** For the start and sign-in tests: a fresh stand-in server per test (Backend), nobody signed in. */
public abstract class StartBase {
    protected Backend backend;
    protected BookingServer server;

    /**
     * Each test starts its own server with nobody signed in, so no session or data carries over
     * between tests.
     */
    @Before
    public void startServer() {
        backend = Backend.startSignedOut();
        server = backend.server;
    }

    /**
     * Stopped after every test, so no server outlives the test that started it.
     */
    @After
    public void stopServer() {
        backend.stop();
    }

    /** Drops SessionManager and DataManager (with its cookie), as when the process is restarted. */
    protected static void forgetSession() {
        // The class and field names are matched as strings; a renamed field fails here with
        // IllegalStateException rather than leaving state behind.
        try {
            for (String[] f : new String[][]{{SessionManager.class.getName(), "instance"},
                    {DataManager.class.getName(), "instance"}, {DataManager.class.getName(), "cookie"}}) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in through DataManager, as a password login does, and keeps the user in the session. */
    protected static void signIn(String email, String password) {
        // The user is put in SessionManager as well, since the login call alone fills only
        // DataManager here.
        User user = Backend.<User>call(r -> DataManager.getInstance().login(email, password, r));
        SessionManager.getInstance().setUser(user);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idleUntil(BooleanSupplier done) {
        Backend.idleUntil(done);
    }

    /** The class name of the fragment MainActivity shows, or null. */
    protected static String mainFragment(MainActivity main) {
        // The tag must match the one MainActivity uses; this is the framework fragment manager,
        // not the support one.
        android.app.Fragment f = main.getFragmentManager().findFragmentByTag("Main");
        return f == null ? null : f.getClass().getSimpleName();
    }
}
