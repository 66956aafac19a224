/*
 * Builds and posts local notifications. Callers fill a NotificationBuilder through chained setters
 * and call show, which applies icon, colour, text and priority, then a tap target and an optional
 * action button, registers the channel and posts. Taps and buttons reach NotificationService with
 * an action named after a NotificationAction and the id and environment as extras. On Android 12
 * and up, a tap opens MainActivity directly instead. The int that AppUtils.secondHalfToInt returns
 * for notificationId serves as both the notification id and the PendingIntent request code.
 */
package com.peldato.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.peldato.app.MainActivity;
import com.peldato.app.R;
import com.peldato.app.util.AppUtils;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {

    private static void showNotification(NotificationBuilder builder) {
        Context context = builder.context;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, builder.channelType.name());

        applyBaseSettings(builder, context, mBuilder);
        applyContentIntent(builder, context, mBuilder);
        applyActionButton(builder, context, mBuilder);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is registered before notify, since on Android 8 and up a notification posted
        // to a channel that does not exist is not shown.
        createChannel(builder, mBuilder, mNotificationManager);

        // NotificationService cancels through the same secondHalfToInt mapping, so the two must
        // stay in step; builders never given an id all pass 0 here.
        mNotificationManager.notify(AppUtils.secondHalfToInt(builder.notificationId), mBuilder.build());
    }

    /**
     * Adds a button only when both a title and an action are set. It reuses the small icon and
     * carries the same id and environment extras as the tap intent.
     */
    private static void applyActionButton(NotificationBuilder builder, Context context, NotificationCompat.Builder mBuilder) {
        if (builder.actionButtonTitle == null || builder.actionButtonAction == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("notificationId", builder.notificationId);
        params.put("environment", builder.environment);
        PendingIntent actionButtonIntent = createPendingIntent(
                context,
                builder.actionButtonAction,
                params
        );
        mBuilder.addAction(
                builder.icon,
                builder.actionButtonTitle,
                actionButtonIntent);
    }

    /**
     * Called on every post. For a channel that already exists, the system updates its name and
     * description but will not raise its importance.
     */
    private static void createChannel(NotificationBuilder builder, NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = new NotificationChannel(builder.channelType.name(), builder.channelType.label, builder.priority.importance);
            defaultChannel.setDescription(builder.channelType.description);
            mNotificationManager.createNotificationChannel(defaultChannel);
            mBuilder.setChannelId(builder.channelType.name());
        }
    }

    private static void applyContentIntent(NotificationBuilder builder, Context context, NotificationCompat.Builder mBuilder) {
        if (builder.contentAction == NotificationAction.NONE) {
            return;
        }

        // Android 12 blocks an activity start from a service that a notification tap launched.
        // Here, every action other than NONE opens MainActivity with the edit action, and the
        // request code keeps taps on different notifications apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Redirect to the edit booking screen instead of performing an action directly.
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("notificationId", builder.notificationId);
            intent.putExtra("environment", builder.environment);
            intent.setAction("EDIT_BOOKING_FROM_NOTIFICATION");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent contentIntent = PendingIntent.getActivity(context, AppUtils.secondHalfToInt(builder.notificationId), intent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
            // Auto-cancel is set only in this branch; below Android 12 the service's edit and
            // booking-list handlers cancel the notification themselves.
            mBuilder.setAutoCancel(true);
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("notificationId", builder.notificationId);
            params.put("environment", builder.environment);

            // Below Android 12 the tap is handled by NotificationService
            mBuilder.setContentIntent(createPendingIntent(
                    context,
                    builder.contentAction,
                    params
            ));
        }
    }

    /**
     * String and Long parameters become extras and values of other types are skipped. The action
     * is the enum's name, which is what NotificationService switches on. notificationId, autoboxed
     * to Long by the callers' maps, becomes the request code; if it is absent or not a Long, the
     * request code stays 0.
     */
    private static PendingIntent createPendingIntent(Context context, NotificationAction action, Map<String, Object> params) {
        Intent intent = new Intent(context, NotificationService.class);
        if (!params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();
                if (val.getClass().getName().equals("java.lang.String")) {
                    intent.putExtra(key, String.valueOf(val));
                } else if (val.getClass().getName().equals("java.lang.Long")) {
                    intent.putExtra(key, Long.parseLong(String.valueOf(val)));
                }
            }
        }
        intent.setAction(action.name());
        int requestCode = 0;
        try {
            if (params.containsKey("notificationId") && params.get("notificationId") != null) {
                requestCode = AppUtils.secondHalfToInt((Long) params.get("notificationId"));
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        // PendingIntents match on component, action and request code but not extras. So the tap
        // and the button, when they use the same action for the same id, share one PendingIntent.
        // Android 12 requires an explicit mutability flag; below it, FLAG_UPDATE_CURRENT replaces
        // the extras of an existing match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private static void applyBaseSettings(NotificationBuilder builder, Context context, NotificationCompat.Builder mBuilder) {
        mBuilder.setSmallIcon(builder.icon);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.rebranding_mb_midnight_blue));
        mBuilder.setContentTitle(builder.title);
        mBuilder.setContentText(builder.text);
        // Importance 2..4 (low, default, high) is priority -1..1 below Android 8.
        mBuilder.setPriority(builder.priority.importance - 3);
    }

    /**
     * A context must be set before show, because showNotification uses it at once. Title has no
     * default, while text and environment start empty and the tap action starts as NONE.
     */
    public static class NotificationBuilder {
        private String actionButtonTitle;
        private NotificationAction actionButtonAction;
        private NotificationAction contentAction;
        private Context context;
        private String title;
        private String text;
        private String environment;
        private Integer icon;
        /**
         * Stays 0 unless setContentActionWithId is called; NotificationService also reads it as
         * the booking id to act on.
         */
        private long notificationId = 0;
        private NotificationPriority priority;
        private NotificationChannelType channelType;

        public NotificationBuilder() {
            this.channelType = NotificationChannelType.DEFAULT;
            this.priority = NotificationPriority.DEFAULT;
            this.icon = R.drawable.ic_push_notification;
            this.contentAction = NotificationAction.NONE;
            this.text = "";
            this.environment = "";
        }

        public NotificationBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public NotificationBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public NotificationBuilder setChannelType(NotificationChannelType channelType) {
            this.channelType = channelType;
            return this;
        }

        public NotificationBuilder setEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        public NotificationBuilder setIcon(Integer icon) {
            this.icon = icon;
            return this;
        }

        public NotificationBuilder setContentAction(NotificationAction contentAction) {
            this.contentAction = contentAction;
            return this;
        }

        public NotificationBuilder setContentActionWithId(NotificationAction contentAction, long notificationId) {
            this.contentAction = contentAction;
            this.notificationId = notificationId;
            return this;
        }


        public NotificationBuilder setActionButton(String title, NotificationAction action) {
            this.actionButtonTitle = title;
            this.actionButtonAction = action;
            return this;
        }

        public NotificationBuilder setPriority(NotificationPriority priority) {
            this.priority = priority;
            return this;
        }

        public void show() {
            showNotification(this);
        }

        /**
         * Only the first non-null context is kept and later calls are ignored, so a builder stays
         * tied to the context it was given first.
         */
        public NotificationBuilder setContext(Context context) {
            if (this.context == null) {
                this.context = context;
            }
            return this;
        }
    }
}
