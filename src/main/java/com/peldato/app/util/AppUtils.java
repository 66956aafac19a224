/*
 * Static helpers shared across the app: restarting the main activity with a queued action, reading
 * and writing the MatrixSharedPreferences store, keyboard and connectivity checks, and small
 * conversions. pendingAction is static state: setPendingAction stores it, and the next
 * restartMainActivity uses it as the intent action and then blanks it. Every preference helper
 * opens the same private preferences file. Keys written by putPreference are therefore the ones
 * read by the getters and removed by clearPreferences.
 */
package com.peldato.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.peldato.app.MainActivity;

import timber.log.Timber;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Static, so it lives for the whole process and is shared by all callers; null or blank means
     * no action.
     */
    private static String pendingAction;

    public static void restartMainActivity(Activity activity) {

        Timber.w("GC Source -> %s", getGarbageCollectionSource(activity));

        Intent intent = new Intent(activity, MainActivity.class);

        if(pendingAction != null && !pendingAction.trim().isEmpty()) {
            intent.setAction(pendingAction);
            // Blanking it after use means the action is applied to only one restart.
            setPendingAction("");
        }

        // CLEAR_TOP closes activities above an existing MainActivity in the task rather than
        // stacking another copy; the calling activity is finished as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    // Finds the first app frame on the call stack as "ClassName::method()"
    private static String getGarbageCollectionSource(Activity activity) {
        // A Throwable that is never thrown just captures the current call stack, innermost frame
        // first.
        Throwable throwable = new Throwable();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        String packageName = activity.getPackageName();
        String result = "";
        for(StackTraceElement element : stackTrace){
            // Skips frames from AppUtils and BaseActivity so the reported caller is the first other
            // class from this package.
            if (!element.getClassName().contains(".util.AppUtils") &&
                    !element.getClassName().contains(".BaseActivity") &&
                    element.getClassName().contains(packageName)) {
                String className = element.getClassName();
                String methodName = element.getMethodName();
                // Keeps only the simple class name; e.g. class a.b.HomeActivity with method
                // onResume gives "HomeActivity::onResume()". The result is empty if no frame
                // matches.
                result = className.substring(className.lastIndexOf('.') + 1) + "::" + methodName + "()";
                break;
            }
        }

        return result;
    }

    public static void clearPreferences(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("config_data_timestamp");
        editor.remove("config_data_json");
        editor.remove("cookie_data");
        // commit writes synchronously, so the cached config and stored cookie are gone before this
        // returns.
        editor.commit();
    }

    public static void hideKeyboard(Context context, View v){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View v){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public static long getLongPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
        // A missing key reads as 0; a key stored with another type makes getLong throw
        // ClassCastException.
        return prefs.getLong(key, 0L);
    }

    public static String getStringPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
        // A missing key reads as null.
        return prefs.getString(key, null);
    }

    public static void removePreference(Context context, String key) {
        try {
            final SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Activity.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            Timber.w(e, "Error deleting SharedPreference");
        }
    }

    public static void setPendingAction(String pendingAction) {
        AppUtils.pendingAction = pendingAction;
    }

    public static int secondHalfToInt(long number) {
        String s = String.valueOf(number);
        // Parses the digits from the middle onward; e.g. 1234567 has 7 digits, 7/2 = 3, so "4567"
        // gives 4567. It throws NumberFormatException if the remaining digits exceed the int
        // range.
        return Integer.parseInt(s.substring(s.length()/2));
    }

    public static void putPreference(Context context, String key, Object value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only Integer, String, Boolean and Long are stored. Any other value, including null,
            // is logged and skipped, and apply still runs on the empty edit.
            if(value instanceof Integer) {
                editor.putInt(key, (int) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (long) value);
            } else {
                Timber.e("Preference did not match one of the main primitive object types.");
            }
            // apply writes asynchronously, unlike the commit used by the removal helpers.
            editor.apply();
        } catch (Exception e) {
            Timber.w(e, e.getMessage());
        }
    }

    public static boolean hasPreference(Context context, String key) {
        boolean checked = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
            checked = prefs.contains(key);
        } catch (Exception e) {
            Timber.w(e, "Error checking SharedPreferences to see if preference exists");
        }
        // False both when the key is absent and when the lookup throws.
        return checked;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isEmptyOrNull(String value) {
        // Also treats the literal text "null", in any letter case, as empty.
        return value == null || TextUtils.isEmpty(value) || value.equalsIgnoreCase("null");
    }

    public static int minutesBetween(Date start, Date end) {
        long diff = end.getTime() - start.getTime();
        // Truncates toward zero, so 90 seconds gives 1; an end before the start gives a negative
        // count.
        return (int) TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density rather than any context's; e.g. 8 dp at density 2.0
        // gives 16 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
