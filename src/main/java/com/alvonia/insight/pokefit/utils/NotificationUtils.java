/*
 * Posts and removes app notifications that open a given activity when tapped. addNotification
 * resolves a channel id and, on Android O and later, first registers the channel. It then builds
 * the notification with the body as expandable text and attaches a PendingIntent carrying the
 * optional extras. The numeric id is used both as the notification id and the PendingIntent
 * request code, and removeNotification cancels by that same id.
 */
package com.alvonia.insight.pokefit.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.alvonia.insight.pokefit.R;

public class NotificationUtils {
    /**
     * Reusing one fixed id means a later addNotification with it replaces the shown notification,
     * and removeNotification with it clears it.
     */
    public static final int NOTIFICATION_ID_INFO = 333;

    /**
     * Overload taking string resource ids; it resolves them and delegates to the String version.
     */
    public static void addNotification(@NonNull Context context, @NonNull Class<?> openOnTap, @Nullable Bundle parameters, int id, int title, int body) {
        addNotification(context, openOnTap, parameters, id, context.getString(title), context.getString(body));
    }

    public static void addNotification(@NonNull Context context, @NonNull Class<?> openOnTap, @Nullable Bundle parameters, int id, String title, String body) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Starts from the resource channel id so the builder still gets a valid id below O or when
        // no manager is available.
        String channelId = context.getString(R.string.notification_channel_id);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationManager != null) {
                // Re-registering an existing channel id does not create a duplicate, so calling
                // this on every notification is harmless.
                channelId = addNotificationChannel(notificationManager, context);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.ic_notification);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.colorAccent));
        }

        Intent launchIntent = new Intent(context, openOnTap);
        // NEW_TASK is required when the context is not an activity; EXCLUDE_FROM_RECENTS keeps the
        // opened screen out of the recents list.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        if (parameters != null) {
            launchIntent.putExtras(parameters);
        }

        // Using the id as request code keeps PendingIntents for different ids separate;
        // CANCEL_CURRENT replaces an earlier one with the same id, so the new extras take effect.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);

        if(notificationManager != null) {
            // Posting with an id already shown updates that notification in place.
            notificationManager.notify(id, builder.build());
        }
    }

    public static void removeNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(nm != null) {
            nm.cancel(id);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String addNotificationChannel(NotificationManager manager, Context context) {
        String channelId = context.getString(R.string.notification_channel_id);
        String channelName = context.getString(R.string.notification_channel_name);
        String description = context.getString(R.string.notification_channel_desc);

        // Default importance makes sound but does not peek on screen.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(context.getColor(R.color.colorAccent));
        manager.createNotificationChannel(channel);

        return channelId;
    }
}
