package com.peldato.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.peldato.app.login.SessionManager;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.stub.BookingServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helper: the stand-in booking server with DataManager pointed at it, signed in as the seeded
 * user Alice. Call {@link #stop()} in @After. Volley answers on the main looper, so wait for a call
 * with {@link #idleUntil} or a {@link Result}.
 */
public final class Backend {
    /**
     * The seeded user that start() signs in with.
     */
    public static final String EMAIL = "alice@peldato.example";
    public static final String PASSWORD = "alice-pass";

    public final BookingServer server;

    private Backend() {
        server = BookingServer.start();
        // A new test is a new process to the app: the data singletons from an earlier test hold the
        // earlier Application and server session, so they are dropped.
        try {
            Field queue = DataManager.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            // The earlier test's queue is stopped first, so its worker threads cannot deliver
            // answers into this test.
            if (queue.get(null) != null)
                ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
            forget(DataManager.class, "instance");
            forget(DataManager.class, "cookie");
            forget(SessionManager.class, "instance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // This getInstance builds a new DataManager after the reset, and every later call goes to
        // this server.
        DataManager.getInstance().setBaseUrl(server.baseUrl());
    }

    private static void forget(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields can be reset this way; for an instance field, set(null, ...) throws
        // NullPointerException.
        field.set(null, null);
    }

    /** The server, with DataManager signed in as Alice through DataManager.login. */
    public static Backend start() {
        Backend backend = startSignedOut();
        Result<User> login = new Result<>();
        DataManager.getInstance().login(EMAIL, PASSWORD, login);
        // start returns only after the login has answered. A failed login fails the test here.
        login.await();
        return backend;
    }

    /** The server, with DataManager pointed at it but nobody signed in. */
    public static Backend startSignedOut() {
        return new Backend();
    }

    public void stop() {
        // Only the server is stopped. The request queue is stopped by the next Backend.
        server.stop();
    }

    /** Runs the main looper's tasks until the condition holds; fails after 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        // Volley answers on its own threads but posts the callback to the main looper. Robolectric
        // runs that looper only when idled, so the loop idles, checks, and sleeps 5 ms between
        // rounds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("Timed out waiting for the server's answer");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Points DataManager at a server that answers every call with the given handler. Stop it when done. */
    public static HttpServer pointAt(HttpHandler answer) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" catches every path, so each API call gets this handler.
        front.createContext("/", answer);
        front.start();
        DataManager.getInstance().setBaseUrl("http://127.0.0.1:" + front.getAddress().getPort() + "/api/v1");
        return front;
    }

    /** Points DataManager at a proxy that answers every call with its own web page instead of the API's JSON. */
    public static HttpServer pointAtAWebPage() throws IOException {
        return pointAt(ex -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes();
            // Status 200 with an HTML body, so the failure has to come from reading the body, not
            // from the HTTP status.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
    }

    /** Makes a call with a fresh Result and waits for its answer, e.g. {@code Booking b = call(r -> dm.x(r));}. */
    public static <T> T call(Consumer<Result<T>> call) {
        Result<T> result = new Result<>();
        call.accept(result);
        return result.await();
    }

    /** Makes a call that must fail and returns its error. */
    public static MatrixServerError callFails(Consumer<Result<Object>> call) {
        Result<Object> result = new Result<>();
        call.accept(result);
        return result.awaitError();
    }

    /** A ServerCallback that keeps what it is given. */
    public static final class Result<T> implements ServerCallback<T> {
        /**
         * done is set by either callback. Whether error is null tells which one ran.
         */
        public boolean done;
        public T value;
        public MatrixServerError error;

        @Override
        public void onSuccess(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(MatrixServerError error) {
            this.error = error;
            done = true;
        }

        /** Waits for the answer; fails if it was an error. */
        public T await() {
            idleUntil(() -> done);
            if (error != null)
                throw new AssertionError("Server call failed: " + error);
            // A success with a null response returns null.
            return value;
        }

        /** Waits for the answer; fails unless it was an error. */
        public MatrixServerError awaitError() {
            idleUntil(() -> done);
            if (error == null)
                throw new AssertionError("Expected an error, got " + value);
            return error;
        }
    }
}
