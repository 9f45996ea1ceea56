/*
 * Service that offers no binding: onBind returns null, so clients cannot bind to it.
 */
package com.calrodor.android.apps.edog1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XDogService extends Service {
    public XDogService() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
