/*
 * Android service that only logs when it is created; onBind returns null, so clients cannot bind
 * to it.
 */
package com.calrodor.android.xiot.devices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class XCameraService extends Service {
    private final Object lock = new Object();

    public XCameraService() {
    }

    @Override
    public void onCreate() {
        Log.i("XCAMERS.SERVICE", "Service onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
