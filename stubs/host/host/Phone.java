/*
 * The phone's part of the start and the tests (stand-in for Android's system): it plugs the
 * simulated dash camera into Robolectric's UsbManager, creates and starts the app's services when
 * they are started or bound (registering each service's binder for its bind intent), stops them,
 * follows started activity intents, and lets time pass on the main looper and on real threads.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Phone {
    public static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Started intents for screens outside the app (an installer, a settings screen). */
    public static final List<Intent> otherScreens = new ArrayList<>();
    static int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The dash camera as UsbManager lists it: vendor 0x1B3F, product 0x8301, one bulk-only interface. */
    public static UsbDevice dashCamDevice() {
        UsbInterface iface = new UsbInterface(0, 0, "XUFS", 8, 6, 0x50);
        iface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x81, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1B3F, 0x8301, 0, 0, 0, "Dash camera maker",
                "USB dash camera", "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(serialReader());
    }

    public static IUsbSerialReader serialReader() {
        return new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        };
    }

    public static UsbDevice plugInCamera() {
        UsbDevice device = dashCamDevice();
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("no service for " + intent, e);
        }
    }

    static ServiceController<? extends Service> ensure(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService(serviceClass(intent), intent);
            services.put(name, c);
            c.create();
        }
        return c;
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void startService(Intent intent) {
        Intent copy = new Intent(intent);
        // The start id here counts across all services, while Android numbers each service's
        // starts from 1.
        onMain(() -> ensure(copy).withIntent(copy).startCommand(0, ++startId));
    }

    /**
     * Unlike Android, where a service still bound with BIND_AUTO_CREATE survives stopService, this
     * destroys it regardless of bindings.
     */
    public static void stopService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        onMain(() -> {
            ServiceController<? extends Service> c = services.remove(name);
            if (c != null) {
                c.destroy();
            }
        });
    }

    /**
     * This creates the service and calls onBind on the calling thread at every bind; Android does
     * both on the main thread, once per distinct intent.
     */
    public static void bind(Intent intent) {
        ServiceController<? extends Service> c = ensure(intent);
        IBinder binder = c.get().onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** Launches an activity the way the launcher or a startActivity does. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        return c.get();
    }

    /** The newest activity that has not finished. */
    public static Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    static void followActivities() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            try {
                launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException | NullPointerException e) {
                // not one of the app's activities: another app's screen
                otherScreens.add(next);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    /** Lets ms of time pass, in steps, on the main looper's clock and for the app's own threads. */
    public static void pass(long ms) {
        long step = 20;
        for (long t = 0; t < ms; t += step) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            followActivities();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Ends the services (and their threads) so the next test starts from a quiet phone. */
    public static void shutDown() {
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        activities.clear();
        otherScreens.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        DashCam.INSTANCE.open = false;
    }

}
