/*
 * Builds the service's notifications. getNotification creates a low-importance channel and a
 * cached notification once, and stores the manager in a static field. showAppIcon posts
 * notification id 2 with one of two icons, plus a content intent that opens the first Activity
 * subclass declared in the package. showAppIcon uses the static notificationManager, so
 * getNotification must have set it first.
 */
package app.dvr;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.calrodor.android.apps.xcdvr1.R;

public final class NotificationHelper {
    public static NotificationChannel channel;
    public static Notification notification;
    public static NotificationManager notificationManager;
    public final Service service;

    public NotificationHelper(Service service) {
        super();
        this.service = service;
    }

    public static Notification getNotification(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The channel and notification are built once and then reused. If the system service is
        // unavailable, null is returned and a later call tries again.
        if (notification == null && notificationManager != null) {
            // Low importance, so the notification shows without sound.
            channel = new NotificationChannel("xcdvr-ch1", "xcdvr.ch1", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(context, "xcdvr-ch1").setSmallIcon(R.drawable.status_xcdvr_icon_anim2).setNumber(0).setBadgeIconType(Notification.BADGE_ICON_NONE).build();
        }

        return notification;
    }

    public final void showAppIcon(boolean visible) {
        Log.d("NotificationHelper", "showAppIcon: " + visible);
        Service context = this.service;
        Notification.Builder builder;
        // Below Android O the builder is created without a channel id or badge settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = (new Notification.Builder(context, "xcdvr-ch1")).setBadgeIconType(Notification.BADGE_ICON_NONE).setNumber(0);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(visible ? R.drawable.status_xcdvr_icon : R.drawable.status_xcdvr_icon_anim0);
        Intent intent;
        try {
            // find the first declared activity to open from the notification
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            Class<Activity> activityClass = Activity.class;
            int count = activities.length;
            int index = 0;

            // Declared activities are scanned in order, and the first class assignable to Activity
            // becomes the target. If none qualifies, the intent has no component.
            while (true) {
                if (index >= count) {
                    intent = new Intent();
                    break;
                }

                Class<?> candidate = Class.forName(activities[index].name);
                if (activityClass.isAssignableFrom(candidate)) {
                    intent = new Intent(context, candidate);
                    break;
                }

                ++index;
            }
        } catch (Exception e) {
            // Any failure, such as the package lookup or a class that cannot load, leaves intent
            // null, and that null is still passed to PendingIntent.getActivity.
            e.printStackTrace();
            intent = null;
        }

        // Recent Android versions require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification result = builder.build();
        // The user cannot swipe the notification away.
        result.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The fixed id 2 means each call replaces the previous notification instead of adding
        // another.
        notificationManager.notify(2, result);
    }
}
