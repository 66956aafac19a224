/*
 * Application class that keeps a static reference to itself, initialises the ThreeTen time
 * library, plants a Timber tree and wraps the default uncaught exception handler. Error-level logs
 * go to Crashlytics as non-fatal reports, tagged with the organisation id from shared preferences
 * when one is stored. Uncaught exceptions are logged through Timber and then passed to the handler
 * that was installed before this one.
 */
package com.peldato.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class MatrixApplication extends Application
{
    /**
     * Set in onCreate, so getInstance returns null until the application has been created; both
     * log trees read preferences through it.
     */
    private static MatrixApplication instance;

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public static MatrixApplication getInstance()
	{
		return instance;
	}

    /**
     * Logs first, then delegates, so the normal crash handling still runs afterwards.
     */
    public void handleUncaughtException(Thread thread, Throwable e)
    {
        Timber.e(e, "Runtime Exception");
        defaultExceptionHandler.uncaughtException(thread, e);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();

        try
        {
            // A failure here is logged and start-up continues.
            com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        }
        catch (Exception e)
        {
            Timber.e(e);
        }

        // Save the current Exception Handler
        instance = this;
        // Captured before the replacement below. Reading it afterwards would return this class's
        // own handler, and handleUncaughtException would then call itself.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // The literal "production" never matches this pattern, so CrashlyticsLogTree is the tree
        // that gets planted.
        if("production".matches("debug|development|integration"))
            Timber.plant(new DebugLogTree());
        else
            Timber.plant(new CrashlyticsLogTree());

        // Inject own uncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
	}

	/**
	 * Logs to the console and reports errors to Crashlytics.
	 */
    private static class DebugLogTree extends Timber.DebugTree {

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Messages under 4000 characters are written whole; longer ones fall through to the
            // splitting loop, which only prints them and does not report to Crashlytics.
            if(message.length() < 4000)        //NOSONAR
            {
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, message);
                } else {
                    Log.println(priority, tag, message);


                    if(priority == Log.ERROR)
                    {
                        try {
                            SharedPreferences preferences = MatrixApplication.getInstance().getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);

                            // Zero is both the default and the "no organisation" value, so such
                            // reports carry no org_id key.
                            long orgId = preferences.getLong("organisation_id", 0);

                            if(orgId != 0)
                                FirebaseCrashlytics.getInstance().setCustomKey("org_id", orgId);

                            // non-fatal
                            if(t != null)
                                FirebaseCrashlytics.getInstance().recordException(t);
                            else if(!TextUtils.isEmpty(message))
                                FirebaseCrashlytics.getInstance().recordException(new CrashlyticsMessage(message));
                        } catch(Exception ex) { /* not a biggie */ }
                    }
                }

                return;
            }

            int length = message.length();
            for(int i = 0; i < length; i++)
            {
                // Splits on newlines and cuts each line into pieces of at most 4000 characters.
                // For example, 5000 characters with one newline at index 100 print as [0,100); the
                // for loop's i++ then skips the newline, and the rest prints as [101,4101) and
                // [4101,5000).
                int newline = message.indexOf('\n', i);
                newline = newline != -1 ? newline : length;

                do
                {
                    int end = Math.min(newline, i + 4000);
                    String part = message.substring(i, end);
                    if(priority == Log.ASSERT) Log.wtf(tag, part);
                    else Log.println(priority, tag, part);
                    i = end;
                } while (i < newline);
            }
        }
    }


    /**
     * Only log to Crashlytics.
     */
    private static class CrashlyticsLogTree extends Timber.Tree {
        /**
         * Prints nothing; only ERROR priority is sent, with the same org_id tagging and the same
         * throwable-or-message choice, and any failure while reporting is swallowed.
         */
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority == Log.ERROR) {
                try {
                    SharedPreferences preferences = MatrixApplication.getInstance().getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);

                    long orgId = preferences.getLong("organisation_id", 0);

                    if(orgId != 0)
                        FirebaseCrashlytics.getInstance().setCustomKey("org_id", orgId);

                    // non-fatal
                    if(t != null)
                        FirebaseCrashlytics.getInstance().recordException(t);
                    else if(!TextUtils.isEmpty(message))
                        FirebaseCrashlytics.getInstance().recordException(new CrashlyticsMessage(message));
                } catch(Exception ex) { /* not a biggie */ }
            }
        }
    }
}
