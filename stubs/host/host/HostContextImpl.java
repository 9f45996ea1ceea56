/*
 * The phone's part (stand-in for Android's system server): every context's service starts,
 * stops and binds go to Phone, which creates and runs the services as Android would.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Phone.startService(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        Phone.startService(service);
        return super.startForegroundService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        Phone.stopService(service);
        return super.stopService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Phone.bind(service);
        return super.bindService(service, conn, flags);
    }
}
