/*
 * Runs as an Android service that owns a USB dash camera and the clients bound to it. onCreate
 * sets up the foreground notification, scanner, preferences, GPS filter, reflectively loaded
 * frame-listener workers and a UsbCameraManager, and onStartCommand queues a new scan whenever no
 * camera is open. openCamera opens a device through the manager, or through the native call in
 * legacy mode, and stores it in camera; attachCamera then starts a read thread. runCameraLoop
 * sends setup commands built from preferences, reads the camera until reading is cleared, then
 * closes the USB connection and clears camera. GPS fixes arrive in onLocation and are passed to
 * the camera as a speed, and bound clients receive file-list data through broadcastData and a
 * status update when they register and in onDestroy.
 */
package app.dvr;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.cymevo.edog.CompatHelper;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.xcdvr1.XUFSCamera;

import app.adas.core.MessageHandler;
import app.adas.core.NullChecks;
import app.ui.AppState;
import audio.AppUtils;
import location.LocationCallback;
import location.LocationFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.Objects;

public abstract class DvrService extends Service implements LocationCallback, GpsStatus.Listener {
    public static String deviceModel;
    public static String firmwareVersion;
    public static String deviceTag;
    /**
     * Replaced on every initGps call; onCreate and onStartCommand attach this service as its
     * listener, and onDestroy detaches it.
     */
    public static LocationFilter locationFilter;

    /**
     * Settings shared by every instance; onDestroy clears its active and recording flags.
     */
    public static final CameraSettings sharedState;

    public static int selectedCamera;

    public NotificationHelper notificationHelper;
    /**
     * Created in onCreate, then cleared to null under lock in onDestroy after its receiver is
     * unregistered; openCamera and attachCamera use it without a null check, so they must run
     * between those two points.
     */
    public UsbCameraManager cameraManager;

    /**
     * Handed out by onBind, and only for the service action it checks.
     */
    public final LocalBinder binder;
    public final CameraHolder cameraCallback;
    public final MessageHandler handler;
    public final CountDownLatch readyLatch;

    /**
     * Guarded by lock in registerCallback, unregisterCallback and broadcastData; a copy-on-write
     * list, so onDestroy may iterate it without the lock.
     */
    public final CopyOnWriteArrayList<CameraClientCallback> remoteCallbacks;
    public final EventRateCounter frameRateCounter;
    /**
     * Registered in onCreate for time, time zone and locale change broadcasts, and unregistered
     * first thing in onDestroy.
     */
    public final SystemEventReceiver usbReceiver;
    /**
     * Guards changes to remoteCallbacks, broadcasts to them, and the clearing of cameraManager in
     * onDestroy.
     */
    public final Object lock;

    /**
     * Callback obtained from the picture-in-picture target in enterPip; each call unregisters the
     * previous one before anything else.
     */
    public CameraClientCallback pipHandle;

    /**
     * Loaded from "prefs.gps" in onCreate and again in runCameraLoop; onLocation drops every fix
     * while it is false.
     */
    public boolean gpsEnabled;

    public Thread readThread;
    public DvrService service;
    /**
     * Volatile because startReadThread sets it and onDestroy clears it on other threads than the
     * loop that polls it.
     */
    public volatile boolean reading;
    public RootScanner scanner;
    /**
     * Set by openCamera and cleared at the end of runCameraLoop; onStartCommand queues a scan
     * while it is null.
     */
    public XUFSCamera camera;
    public SharedPreferences prefs;

    static {
        deviceModel = "X-01";
        firmwareVersion = "0.0.0";
        deviceTag = "Unknown";
        sharedState = new CameraSettings();
        selectedCamera = 0;
        locationFilter = null;
    }

    public LocationManager locationManager;

    /**
     * Builds only the objects that need no Context, since a Service cannot use system services
     * before onCreate.
     */
    public DvrService() {
        super();
        this.lock = new Object();
        this.gpsEnabled = false;
        this.binder = new LocalBinder(this);
        this.cameraCallback = new CameraHolder(this);
        this.readyLatch = new CountDownLatch(1);
        // Binds the handler to the looper of the thread that constructs the service.
        this.handler = new MessageHandler(this, Looper.myLooper(), 7);
        this.reading = false;
        this.usbReceiver = new SystemEventReceiver(this, 0);
        this.remoteCallbacks = new CopyOnWriteArrayList<CameraClientCallback>();
        this.frameRateCounter = new EventRateCounter();
    }

    /**
     * Starts a service named by class within the caller's package. On Android 8.0 and later it
     * goes through the foreground-start helper, and a SecurityException there is printed and
     * swallowed, so the caller gets no sign of failure.
     */
    public static void startCameraService(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, "com.calrodor.android.xiot.devices.XUFSCameraService"));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                CompatHelper.startForegroundService(context, intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            context.startService(intent);
        }
    }

    /**
     * Holds the shared listener list's lock while removing, so a removal cannot interleave with
     * other code that locks the same list.
     */
    public static void removeWorker(FrameListener listener) {
        ArrayList listeners = CallbackRegistry.listeners;
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }


    /**
     * Converts the fix's speed from metres per second and sends longitude, latitude and speed to
     * the camera, but only while GPS is enabled, the fix is non-null and a camera is open.
     */
    @Override
    public final void onLocation(Location location, long time) {
        if(!gpsEnabled) {
            return;
        }

        if(location == null) {
            return;
        }

        try {
            double metersPerSecond = location.getSpeed();
            // For example 10 m/s gives 3600 × 10 × 0.001 = 36.00 km/h, and 10 × 2.2369 = 22.369,
            // rounded half-up to 22.37 mph.
            double kmh = new BigDecimal(3600L * metersPerSecond * 0.001).setScale(2, RoundingMode.HALF_UP).doubleValue();
            double mph = new BigDecimal(metersPerSecond * 2.2369).setScale(2, RoundingMode.HALF_UP).doubleValue();

            CameraSettings settings = sharedState;
            double speed = kmh;
            // 0 - km, 1 - mi
            if (settings.speedUnitSupported && settings.speedUnit == 1) {
                speed = mph;
            }

            if(this.camera != null) {
                XUFSCamera.sendGpsPosition(location.getLongitude(), location.getLatitude(), speed);
            }
        } catch (Exception ex) {
            // a fix that cannot be converted is skipped
        }
    }

    /**
     * GPS status events are received but ignored.
     */
    @Override
    public final void onGpsStatusChanged(int event) {

    }

    /**
     * The status update is sent before the add, so if it throws RemoteException the callback is
     * never added and the exception reaches the caller. Registering the same callback twice adds
     * it twice, and each broadcast then reaches it twice.
     */
    public final void registerCallback(final CameraClientCallback callback) throws RemoteException {
        synchronized(lock) {
            callback.onStatusUpdated();
            this.remoteCallbacks.add(callback);
        }

    }

    /**
     * Under the cameras lock, opens every attached device not yet in the map, unless in legacy
     * mode; then opens a primary camera if none is set, and starts a read thread.
     */
    public final void attachCamera(XUFSCamera opened) {
        UsbCameraManager manager = this.cameraManager;
        synchronized (manager.cameras) {
            for (UsbDevice device : manager.usbManager.getDeviceList().values()) {
                if (manager.cameras.get(device.getDeviceName()) == null && !manager.legacyMode) {
                    manager.openDevice(device);
                }
            }
        }
        NullChecks.touchObject(opened);
        if (!this.cameraManager.legacyMode && this.camera == null) {
            // Passing false keeps openCamera from calling back into attachCamera.
            openCamera(false);
        }
        // Each call starts another read thread without stopping an earlier one.
        startReadThread();
    }

    /**
     * Unregisters the current picture-in-picture callback. When entering, it builds the target
     * class with this Context by reflection, calls its enterPictureInPictureMode2 method, and
     * registers the returned object as the new callback.
     */
    public final void enterPip(boolean enter) {
        CameraClientCallback pipHandle = this.pipHandle;
        if (pipHandle != null) {
            unregisterCallback(pipHandle);
        }

        if (!enter) {
            return;
        }

        String pipClass = "com.calrodor.android.apps.xcdvr1.PIPActivity";
        if (AppState.previous == null) {
            AppState.previous = new AppState();
        }
        if (AppState.current == null) {
            AppState.current = new AppState();
        }
        if (TextUtils.isEmpty(pipClass)) {
            AppState.enabled = false;
        } else {
            AppState.enabled = true;

            try {
                // A reflective failure is logged and leaves AppState.target as it was, which may
                // be the target from an earlier call.
                AppState.target = Class.forName(pipClass).getDeclaredConstructor(Context.class).newInstance(this);
            } catch (ClassNotFoundException error) {
                Log.e("a", "Bad PIP class", error);
            } catch (InstantiationException error) {
                Log.e("a", "Bad PIP class", error);
            } catch (IllegalAccessException error) {
                Log.e("a", "Bad PIP class", error);
            } catch (ClassCastException error) {
                Log.e("a", "Bad PIP class", error);
            } catch (NoSuchMethodException e) {
                Log.e("a", "Bad PIP class", e);
            } catch (InvocationTargetException e) {
                Log.e("a", "Bad PIP class", e);
            }
        }

        try {
            if (AppState.previous == null) {
                AppState.previous = new AppState();
            }

            Object target;
            Object handle;
            // A failed reflective construction leaves the handle null; only a handle is registered
            // as a callback.
            if (AppState.enabled && (target = AppState.target) != null) {
                handle = AppUtils.invokeNoArgMethod(target, "enterPictureInPictureMode2");
            } else {
                handle = null;
            }

            if ((this.pipHandle = (CameraClientCallback) handle) != null) {
                registerCallback(this.pipHandle);
            }
        } catch (RemoteException error) {
            error.printStackTrace();
        }
    }

    /**
     * Creates a new filter on every call, after the one it replaces stops its updates; the status
     * listener is added only while the GPS provider is enabled.
     */
    public final void initGps() {
        if (locationFilter != null) {
            locationFilter.setListener(null);
        }
        locationFilter = new LocationFilter(this);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // A later initGps call, such as the one on the location-permission action in
        // onStartCommand, is the only retry when the provider is off.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // Registering can throw SecurityException without location permission, which this
                // RuntimeException catch covers.
                locationManager.addGpsStatusListener(this);
            } catch (RuntimeException error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Returns true when a camera was opened. In non-legacy mode this returns false while
     * openDevice has only just requested permission, and a later call after the grant opens the
     * device. In legacy mode a native open result of 1 counts as success.
     */
    public final boolean openCamera(boolean attach) {
        UsbCameraManager cameraManager = this.cameraManager;

        CameraHolder cameraCallback = this.cameraCallback;

        if(cameraCallback == null) {
            throw new IllegalArgumentException("callback must not be empty");
        }

        XUFSCamera opened = null;
        if(!cameraManager.legacyMode) {
            UsbDevice usbDevice = cameraManager.findDevice();
            if(usbDevice != null) {
                opened = cameraManager.openDevice(usbDevice);
            }
        } else {
            XUFSCamera candidate = new XUFSCamera();
            if(XUFSCamera.openCamera("", cameraManager.context) == 1) {
                opened = candidate;
            }
        }

        // Assigned even when null, so a failed open drops any previous camera reference.
        camera = opened;
        if (camera == null) {
            return false;
        } else {
            try {
                if (scanner != null) {
                    // Stops the pending scan once a camera is open; a failure to stop is ignored.
                    scanner.stopScanner();
                }
            }
            catch (Exception exception) {
            }

            // A static field, so the last service to open a camera decides where its frames go.
            XUFSCamera.frameListenerHolder = cameraCallback;
            if (attach) {
                // camera is non-null here, so attachCamera skips its own openCamera call.
                attachCamera(camera);
            }
            return true;
        }
    }

    /**
     * A RemoteException from one client is logged and the remaining clients still receive the
     * data. Holding lock makes registration wait until the broadcast finishes.
     */
    public final void broadcastData(byte[] data) {
        synchronized(lock) {
            for (CameraClientCallback remote : this.remoteCallbacks) {
                try {
                    remote.onFileListReceived(data);
                } catch (RemoteException error) {
                    Log.e("XCDVRApp.Remote", "Failed to execute remote call", error);
                }
            }
        }

    }

    /**
     * Removes the first matching entry only; a callback registered twice stays once, and removing
     * an absent callback does nothing.
     */
    public final void unregisterCallback(CameraClientCallback callback) {
        synchronized(lock) {
            this.remoteCallbacks.remove(callback);
        }
    }

    public final synchronized void startReadThread() {

        this.readThread = new Thread(new CameraCommandRunnable(this, 1));
        this.readThread.setName("XReadThread@Service");

        // Set before start(), which makes the value visible to the new thread.
        reading = true;
        this.readThread.start();

    }

    /**
     * Returns at once if no camera is open. Otherwise it sends a fixed startup sequence, then the
     * record time, audio, time and GPS settings from preferences, reads until reading is false,
     * and finally closes the camera.
     */
    public final void runCameraLoop() {
        XUFSCamera camera = this.camera;

        if(camera == null) {
            return;
        }

        XUFSCamera.sendCommand2(1, 0, 0, null);

        XUFSCamera.sendCommand2(9, 0, 0, null);
        XUFSCamera.sendCommand2(29, 0, 0, null);
        XUFSCamera.sendCommand2(240, 0, 0, null);

        int mic = this.prefs.getBoolean("prefs.audio", true) ? 1 : 0;
        int time = this.prefs.getBoolean("prefs.time", true) ? 1 : 0;
        // Reloads the GPS flag from preferences, with the same default of true as in onCreate.
        this.gpsEnabled = this.prefs.getBoolean("prefs.gps", true);
        // Stored as a string; a non-numeric value throws NumberFormatException here, before any
        // reading starts.
        int recordTime = Integer.valueOf(this.prefs.getString("prefs.record_time", "1"));
        camera = this.camera;
        int gps = this.gpsEnabled ? 1 : 0;
        Objects.requireNonNull(camera);
        XUFSCamera.sendCommand2(12, recordTime, 0, null);
        XUFSCamera.sendCommand2(13, mic, 0, null);
        XUFSCamera.sendCommand2(14, time, 0, null);
        XUFSCamera.sendCommand2(33, gps, 0, null);


        while(reading) {
            XUFSCamera cam = this.camera;

            if(cam != null) {
                cam.readCamera(1);
            }

            long delay = 0;
            // Pauses 1 ms per pass on Android 10 and lower; later versions loop without a pause.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                delay = 1L;
            }

            if(delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }
        }

        XUFSCamera cam = this.camera;

        if(cam != null) {
            synchronized(cam.lock) {
                // usbConnection is closed and nulled under cam.lock, so a later pass through here
                // skips closing it again.
                if (cam.usbConnection != null) {

                    XUFSCamera.closeCamera();

                    cam.usbConnection.close();
                    cam.usbConnection = null;
                }
            }
            // With camera null, the next onStartCommand queues a fresh scan.
            this.camera = null;
        }

    }

    public final void setOutputSize(int size) {
        // Throws NullPointerException when no camera is open, before any command is sent.
        Objects.requireNonNull(camera);

        Log.e("XUFSCamera", "cost2 setOutputSize: " + size);

        XUFSCamera.sendCommand(225, size, 0, null);
    }

    /**
     * Returns the binder only for the service action; any other action gets null, so that bind
     * does not connect.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        NullChecks.touchObject(intent);
        if("com.acmedev.android.ACTION_XCDVR1_SERVICE".equals(intent.getAction())) {
            return binder;
        } else {
            return null;
        }
    }

    /**
     * Order matters: on Android 8.0 and later the foreground notification comes first, preferences
     * are read before GPS is set up, and the GPS listener is attached only when the preference
     * allows it. Workers are then loaded, the receiver is registered, and the camera manager is
     * created last.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        this.service = this;

        this.notificationHelper = new NotificationHelper(this);
        NotificationHelper.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.w("NotificationHelper", "startForeground");
            // Notification id 2 matches the cancel(2) in onDestroy.
            startForeground(2, NotificationHelper.getNotification(this));
        }

        this.scanner = new RootScanner(this);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.gpsEnabled = this.prefs.getBoolean("prefs.gps", true);

        initGps();

        if(this.gpsEnabled) {
            locationFilter.setListener(this);
        }

        {
            String[] workers = this.getResources().getStringArray(R.array.xcdvr_workers);

            for(int index = 0; index < workers.length; ++index) {
                try {
                    // Each named class must have a static getInstance(Context) that returns a
                    // FrameListener; a class that fails these lookups is skipped without a log.
                    Class cls = Class.forName(workers[index]);
                    Method getInstance = cls.getMethod("getInstance", Context.class);
                    FrameListener worker = (FrameListener) getInstance.invoke(null, this);
                    CallbackRegistry.addListener(worker);

                    AppUtils.findMethod(cls, "onDataReceive", new Class[] {Context.class, Integer.TYPE, Integer.TYPE, byte[].class, Integer.TYPE});
                } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException error) {
                    // skipped
                }
            }

            CallbackRegistry.snapshotListeners();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);

            this.registerReceiver(this.usbReceiver, filter);

        }

        UsbCameraManager cameraManager = new UsbCameraManager(this);
        this.cameraManager = cameraManager;
        synchronized(cameraManager.cameras) {
            // Set under the cameras lock, the same lock attachCamera holds while opening devices.
            cameraManager.service = this;
        }

        if (!AppUtils.getChannel(this.service).equals("amap")) {
            AppUtils.getChannel(this.service).equals("armap");
        }
    }

    /**
     * Clears reading first so the read loop ends and closes the camera. It then stops the scanner,
     * clears the shared flags, cancels the notification, detaches GPS, and notifies clients and
     * workers. Finally it releases the camera manager and leaves the foreground.
     */
    @Override
    public final void onDestroy() {
        reading = false;
        this.unregisterReceiver(this.usbReceiver);
        try {
            this.scanner.stopScanner();
        }
        catch (InterruptedException error) {
            error.printStackTrace();
        }
        catch (TimeoutException error) {
            error.printStackTrace();
        }

        sharedState.active = false;
        sharedState.recording = false;

        Objects.requireNonNull(this.notificationHelper);
        Log.d("NotificationHelper", "Skip  hide notification icon :|");
        NotificationHelper.notificationManager.cancel(2);
        if (locationFilter != null) {
            locationFilter.setListener(null);
        }

        for (CameraClientCallback remote : this.remoteCallbacks) {
            try {
                remote.onStatusUpdated();
            } catch (RemoteException exception) {
                Log.e("XCDVRApp.Remote", "Failed to execute remote call", exception);
            }
        }

        Object[] workers = CallbackRegistry.snapshotListeners();
        if(workers != null) {
            for(int index = 0; index < workers.length; ++index) {
                ((FrameListener)workers[index]).onStateChanged(0);
            }
        }

        try {
            if(this.scanner != null) {
                this.scanner.stopScanner();
            }
        }
        catch (Exception exception) {
        }

        synchronized(lock) {
            UsbCameraManager cameraManager = this.cameraManager;
            if(cameraManager != null) {
                // The manager registered its receiver on this same context in its constructor.
                cameraManager.context.unregisterReceiver(cameraManager.eventReceiver);
                this.cameraManager = null;
            }
        }

        if (!AppUtils.getChannel(this.service).equals("amap")) {
            AppUtils.getChannel(this.service).equals("armap");
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.stopForeground(true);
        }
        else {
            stopSelf();
        }

        super.onDestroy();
    }

    /**
     * A "stopService" action stops the service and asks not to be restarted. The
     * location-permission action reruns initGps and attaches the listener even when GPS is
     * disabled; onLocation still drops those fixes. Any other start, including a sticky restart
     * with a null intent, queues a scan while no camera is open.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if ("stopService".equals(intent.getAction())) {
                this.stopSelf();
                return Service.START_NOT_STICKY;
            }
        }

        if(intent != null && "com.acmedev.android.intent.xcdvr.LP_GRANTED".equals(intent.getAction())) {
            this.initGps();
            locationFilter.setListener(this);
            return Service.START_STICKY;
        }

        if(camera == null) {
            // cancel a pending scan and queue a new one
            RootScanner scanner = this.scanner;
            synchronized (scanner) {
                if (scanner.executor == null) {
                    // Created once, on a single thread, so queued scans run one after another.
                    scanner.executor = Executors.newSingleThreadExecutor();
                }
                ScanTask previous = scanner.pendingTask;
                if (previous != null) {
                    previous.latch.countDown();
                }
                ScanTask task = scanner.pendingTask = new ScanTask(scanner, 0);
                scanner.executor.execute(task);
            }
        }

        notificationHelper.showAppIcon(false);

        return Service.START_STICKY;

    }
}
