/*
 * Stand-in for the eDog SDK's speed-camera service (the SDK is not served by any registry). Plain:
 * it runs as a foreground service while eDog is on and shows no float windows.
 */
package com.cymevo.edog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

public class TuzhiService extends Service {
    public static boolean sBackgroundRunning;
    public static boolean speedfvIsVisible;
    public static boolean radarfvIsVisible;
    public static View mSpeedFloatLayout;
    public static View mRadarFloatLayout;
    public static boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("edog", "eDog", NotificationManager.IMPORTANCE_LOW));
            startForeground(3, new Notification.Builder(this, "edog")
                    .setSmallIcon(android.R.drawable.ic_dialog_map).setContentTitle("eDog").build());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
