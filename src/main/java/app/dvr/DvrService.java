package app.dvr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

/**
 * Bound Android service that owns the USB camera, feeds it GPS fixes and settings, and relays
 * camera data to registered remote callbacks.
 */
public abstract class DvrService extends Service implements LocationCallback, GpsStatus.Listener {
    public static String deviceModel;
    public static String firmwareVersion;
    public static String deviceTag;
    public static LocationFilter locationHelper;

    /**
     * Settings shared by every instance; onDestroy clears its active and hdrEnabled flags.
     */
    public static final CameraSettings sharedState;

    public static int sCode;

    public NotificationHelper notificationHelper;
    public UsbCameraManager cameraManager;

    /**
     * Returned from onBind only for the matching action string.
     */
    public final LocalBinder binder;
    public final CameraHolder cameraCallback;
    public final MessageHandler handler;
    /**
     * Created with a count of one, so a single countDown releases any waiter.
     */
    public final CountDownLatch readyLatch;

    /**
     * Guarded by lock in registerCallback, unregisterCallback and broadcastData; a copy-on-write
     * list, so onDestroy may iterate it without the lock.
     */
    public final CopyOnWriteArrayList<CameraClientCallback> remoteCallbacks;
    public final EventRateCounter helper;
    public final SystemEventReceiver usbReceiver;
    public final Object lock;

    public CameraClientCallback pipHandle;

    public boolean gpsEnabled;

    public Thread readThread;
    public DvrService service;
    /**
     * Volatile because the read thread polls it while lifecycle callbacks clear it from another
     * thread.
     */
    public volatile boolean reading;
    public RootScanner initializer;
    public XUFSCamera camera;
    public SharedPreferences prefs;

    static {
        String resource = "X-01";
        deviceModel = resource;

        String resource2 = "0.0.0";
        firmwareVersion = resource2;

        String resource3 = "Unknown";
        deviceTag = resource3;

        CameraSettings instance = new CameraSettings();
        sharedState = instance;

        int counter = 0;
        sCode = counter;

        LocationFilter filter = null;
        locationHelper = filter;
    }

    public LocationManager locationManager;

    public DvrService() {
        super();
        this.lock = new Object();
        this.gpsEnabled = false;
        this.binder = new LocalBinder(this);
        this.cameraCallback = new CameraHolder(this);
        this.readyLatch = new CountDownLatch(1);
        // Binds the handler to the looper of the constructing thread, which for a service is the
        // main thread.
        this.handler = new MessageHandler(this, Looper.myLooper(), 7);
        this.reading = false;
        this.usbReceiver = new SystemEventReceiver(this, 0);
        this.remoteCallbacks = new CopyOnWriteArrayList<CameraClientCallback>();
        this.helper = new EventRateCounter();
    }

    /**
     * Starts the external camera service by explicit component; from API 26 it must be started as
     * a foreground service, which can throw SecurityException, and that failure is only printed.
     */
    public static void startCameraService(Context context) {
        Intent intent = new Intent();
        String str = "com.calrodor.android.xiot.devices.XUFSCameraService";
        ComponentName componentName = new ComponentName(context, str);
        intent.setComponent(componentName);

        int sdk = Build.VERSION.SDK_INT;
        int codeO = 26;
        if(sdk >= codeO) {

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
     * Synchronizes on the shared listener list itself, so removal does not race with other code
     * that locks the same list.
     */
    public static void removeWorker(FrameListener listener) {
        CallbackRegistry callbackRegistry = CallbackRegistry.getInstance();
        ArrayList listeners = CallbackRegistry.listeners;
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }


    @Override
    public final void onLocation(Location location, long time) {
        boolean check = gpsEnabled;
        if(!check) {
            return;
        }

        if(location == null) {
            return;
        }

        try {
            BigDecimal bigDecimal;
            float f = location.getSpeed();
            double metersPerSecond = (double) f;
            // Converts metres per second to km/h, rounded half-up to two places; 10 m/s gives 10 ×
            // 3600 × 0.001 = 36.00.
            double scaled = 3600L * metersPerSecond;
            double factor = 0.001;
            bigDecimal = new BigDecimal(scaled * factor);
            bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
            double kmh = bigDecimal.doubleValue();
            metersPerSecond = (double) f;
            // Metres per second to mph; 10 m/s gives 22.369, stored as 22.37.
            factor = 2.2369;

            BigDecimal bigDecimal2 = new BigDecimal(metersPerSecond * factor);
            RoundingMode roundingMode2 = RoundingMode.HALF_UP;
            bigDecimal2 = bigDecimal2.setScale(2, roundingMode2);
            double mph = bigDecimal2.doubleValue();

            CameraSettings settings = sharedState;
            double speed = kmh;
            // 0 - km, 1 - mi
            if (settings.autoStart && settings.speedUnit == 1) {
                speed = mph;
            }

            XUFSCamera camera = this.camera;
            if(camera != null) {
                // Longitude goes first, then latitude.
                XUFSCamera.sendGpsPosition(location.getLongitude(), location.getLatitude(), speed);
            }
        } catch (Exception ex) {
            // a fix that cannot be converted is skipped
        }
    }

    @Override
    public final void onGpsStatusChanged(int param2) {

    }

    /**
     * Notifies the callback before adding it, so a RemoteException there leaves it unregistered.
     * The lock keeps the add from overlapping a broadcast.
     */
    public final void registerCallback(final CameraClientCallback param2) throws RemoteException {
        final Object lock = this.lock;
        synchronized(lock) {
            param2.onStatusUpdated();
            this.remoteCallbacks.add(param2);
        }

    }

    /**
     * Opens every device not yet in the camera map, then opens the primary camera if none is held,
     * and always starts a new read thread.
     */
    public final void attachCamera(XUFSCamera param2) {
        UsbCameraManager manager = this.cameraManager;
        synchronized (manager.cameras) {
            for (UsbDevice device : manager.usbManager.getDeviceList().values()) {
                if (manager.cameras.get(device.getDeviceName()) == null && !manager.legacyMode) {
                    manager.openDevice(device);
                }
            }
            new ArrayList<>(manager.cameras.values());
        }
        NullChecks.touchObject(param2);
        if (!this.cameraManager.legacyMode && this.camera == null) {
            openCamera(false);
        }
        startReadThread();
    }

    /**
     * Always drops the previous PIP callback first; with false it only tears down.
     */
    public final void enterPip(boolean param2) {
        CameraClientCallback pipHandle = this.pipHandle;
        if (pipHandle != null) {
            unregisterCallback(pipHandle);
        }

        if (!param2) {
            return;
        }

        String str = "com.calrodor.android.apps.xcdvr1.PIPActivity";
        if (AppState.previous == null) {
            AppState.previous = new AppState();
        }
        if (AppState.current == null) {
            AppState.current = new AppState();
        }
        if (TextUtils.isEmpty((CharSequence)str)) {
            AppState.enabled = false;
        } else {
            AppState.enabled = true;

            try {
                AppState.target = Class.forName(str).getDeclaredConstructor(Context.class).newInstance(this);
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
        if (locationHelper != null) {
            locationHelper.setListener(null);
        }
        locationHelper = new LocationFilter(this);
        locationManager = (LocationManager) this.getSystemService("location");

        String str = "gps";
        boolean flag = locationManager.isProviderEnabled(str);
        if (flag) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch (RuntimeException error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * In non-legacy mode the device comes from findDevice, which returns null below API 30. Legacy
     * mode opens through the static openCamera and counts only a result of 1 as success.
     */
    public final boolean openCamera(boolean param) {
        UsbCameraManager cameraManager = this.cameraManager;

        CameraHolder cameraCallback = this.cameraCallback;

        if(cameraCallback == null) {
            IllegalArgumentException exception = new IllegalArgumentException("callback must not be empty");
            throw exception;
        }

        XUFSCamera opened = null;
        boolean isLegacy = cameraManager.legacyMode;
        if(!isLegacy) {
            UsbDevice usbDevice = cameraManager.findDevice();
            if(usbDevice != null) {
                opened = cameraManager.openDevice(usbDevice);
            }
        } else {
            Context context = cameraManager.context;

            XUFSCamera candidate = new XUFSCamera();
            if(XUFSCamera.openCamera("", context) == 1) {
                opened = candidate;
            }
        }

        // Overwrites any camera already held, even when this open fails.
        camera = opened;
        if (camera == null) {
            return false;
        } else {
            RootScanner initializer = this.initializer;

            try {
                if (initializer != null) {
                    // Stops the pending root scan once a camera is open; a failure to stop is
                    // ignored.
                    initializer.stopScanner();
                }
            }
            catch (Exception exception) {
            }

            camera.getClass();
            // Frame data is routed through a static field, so the last opened camera's holder
            // receives frames for all instances.
            XUFSCamera.frameListenerHolder = cameraCallback;
            if (param) {
                attachCamera(camera);
            }
            return true;
        }
    }

    /**
     * Sends to each callback under the lock; one failing remote is logged and does not stop
     * delivery to the others.
     */
    public final void broadcastData(byte[] param2) {
        final Object object = this.lock;
        synchronized(object) {
            for (Object item : this.remoteCallbacks) {
                CameraClientCallback remote = (CameraClientCallback) item;
                try {
                    remote.onFileListReceived(param2);
                } catch (RemoteException error) {
                    Log.e("XCDVRApp.Remote", "Failed to execute remote call", error);
                }
            }
        }

    }

    public final void unregisterCallback(CameraClientCallback param2) {
        synchronized(lock) {
            this.remoteCallbacks.remove(param2);
        }
    }

    /**
     * Synchronized so two calls cannot interleave setup, but each call still starts another thread
     * that overwrites the field.
     */
    public final synchronized void startReadThread() {

        this.readThread = new Thread(new CameraCommandRunnable(this, 1));
        Thread thread = this.readThread;
        String name = "XReadThread@Service";
        thread.setName(name);

        reading = true;
        thread = this.readThread;
        thread.start();

    }

    /**
     * Body of the read thread. It sends the startup commands and stored preferences, polls the
     * camera until reading is cleared, and then closes the connection.
     */
    public final void runCameraLoop() {
        XUFSCamera camera = this.camera;

        if(camera == null) {
            return;
        }

        if (camera != null) {
            XUFSCamera.sendCommand2(1, 0, 0, null);
        }

        System.currentTimeMillis();

        this.camera.getClass();
        XUFSCamera.sendCommand2(9, 0, 0, null);
        XUFSCamera.sendCommand2(29, 0, 0, null);
        XUFSCamera.sendCommand2(240, 0, 0, null);

        SharedPreferences preferences = this.prefs;

        String key = "prefs.audio";
        int mic = preferences.getBoolean(key, true) ? 1 : 0;
        SharedPreferences preferences2 = this.prefs;

        String timeKey = "prefs.time";
        int time = preferences2.getBoolean(timeKey, true) ? 1 : 0;
        SharedPreferences preferences3 = this.prefs;

        String gpsKey = "prefs.gps";
        // Reloads the GPS flag from preferences, with the same default of true as in onCreate.
        this.gpsEnabled = preferences3.getBoolean(gpsKey, true);
        SharedPreferences recordPrefs = this.prefs;

        String timeKey2 = "prefs.record_time";
        String timeStr = "1";
        String recordTimeString = recordPrefs.getString(timeKey2, timeStr);
        // Throws NumberFormatException if the stored value is not an integer string.
        int recordTime = Integer.valueOf(recordTimeString);
        camera = this.camera;
        int gps = this.gpsEnabled ? 1 : 0;
        camera.getClass();
        XUFSCamera.sendCommand2(12, recordTime, 0, null);
        XUFSCamera.sendCommand2(13, mic, 0, null);
        XUFSCamera.sendCommand2(14, time, 0, null);

        int commandValue = 33;
        XUFSCamera.sendCommand2(commandValue, gps, 0, null);


        while(reading) {
            XUFSCamera cam = this.camera;

            if(cam != null) {
                cam.readCamera(1);
            }

            long delay = 0;
            // Sleeps 1 ms per poll on API 29 and below; on newer APIs the loop does not sleep.
            if(Build.VERSION.SDK_INT <= 29) {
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
            // Closing under the camera's lock, and nulling the connection, makes a second close a
            // no-op.
            synchronized(cam.lock) {
                if (cam.usbConnection != null) {

                    XUFSCamera.closeCamera();

                    cam.usbConnection.close();
                    cam.usbConnection = null;
                }
            }
            this.camera = null;
        }

    }

    public final void setOutputSize(int param2) {
        camera.getClass();

        Log.e("XUFSCamera", "cost2 setOutputSize: " + param2);

        int p1 = 225;
        XUFSCamera.sendCommand(p1, param2, 0, null);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        NullChecks.touchObject(intent);
        String checkAction = "com.acmedev.android.ACTION_XCDVR1_SERVICE";
        String intentAction = intent.getAction();
        boolean matches = checkAction.equals(intentAction);

        if(matches) {
            return binder;
        } else {
            return null;
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        DvrService self = this;
        this.service = self;

        this.notificationHelper = new NotificationHelper(this);
        Object notificationService = this.getSystemService("notification");
        NotificationHelper.notificationManager = (NotificationManager) notificationService;
        // From API 26 a service started as foreground must call startForeground promptly;
        // notification id 2 is cancelled again in onDestroy.
        if(Build.VERSION.SDK_INT >= 26) {
            String helper = "NotificationHelper";
            String msg = "startForeground";
            Log.w(helper, msg);

            Notification notification = NotificationHelper.getNotification(this);
            startForeground(2, notification);
        }

        this.initializer = new RootScanner(this);

        String CONTROL_INTENT = "prefs.gps";
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean gpsValue = this.prefs.getBoolean(CONTROL_INTENT, true);
        this.gpsEnabled = gpsValue;

        initGps();

        if(this.gpsEnabled) {
            locationHelper.setListener(this);
        }

        {
            CallbackRegistry callbackRegistry = CallbackRegistry.getInstance();
            Resources resources = this.getResources();

            // Each entry names a worker class that must expose a static getInstance(Context)
            // returning a FrameListener. A class that fails to load or invoke is skipped.
            String[] workers = resources.getStringArray(R.array.xcdvr_workers);
            int workerCount = workers.length;

            for(int index = 0; index < workers.length; ++index) {
                label90: {
                    Class cls;
                    try {
                        cls = Class.forName(workers[index]);
                        Method m1 = cls.getMethod("getInstance", Context.class);
                        Context context = this;
                        FrameListener worker = (FrameListener)m1.invoke(null, context);
                        CallbackRegistry.addListener(worker);

                        Class[] eventArgs = new Class[5];
                        eventArgs[0] = Context.class;
                        Class varType = Integer.TYPE;
                        eventArgs[1] = varType;
                        eventArgs[2] = varType;
                        eventArgs[3] = byte[].class;
                        eventArgs[4] = varType;
                        // The lookup result is discarded, and a missing onDataReceive skips
                        // nothing, because the worker is already registered above.
                        AppUtils.findMethod(cls, "onDataReceive", eventArgs);
                    } catch (ClassNotFoundException error) {
                        break label90;
                    } catch (IllegalAccessException error) {
                        break label90;
                    } catch (NoSuchMethodException error) {
                        break label90;
                    } catch (InvocationTargetException error) {
                        break label90;
                    }
                }
            }

            CallbackRegistry.snapshotListeners();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);

            SystemEventReceiver localReceiver = null;
            localReceiver = this.usbReceiver;
            this.registerReceiver(localReceiver, filter);

        }

        // The manager registers its own USB receiver in its constructor; onDestroy unregisters it.
        UsbCameraManager cameraManager = new UsbCameraManager(this);
        this.cameraManager = cameraManager;
        Object lock = cameraManager.cameras;
        synchronized(lock) {
            cameraManager.service = this;
        }

        DvrService self2 = this.service;
        if (!AppUtils.getChannel(self2).equals("amap")) {
            AppUtils.getChannel(self2).equals("armap");
        }
    }

    @Override
    public final void onDestroy() {
        boolean param1 = false;
        reading = param1;
        this.unregisterReceiver(this.usbReceiver);
        try {
            RootScanner initializer = this.initializer;
            initializer.stopScanner();
        }
        catch (InterruptedException error) {
            error.printStackTrace();
        }
        catch (TimeoutException error) {
            error.printStackTrace();
        }

        CameraSettings settings = sharedState;
        settings.active = param1;
        settings.hdrEnabled = false;

        NotificationHelper notificationHelper = this.notificationHelper;
        notificationHelper.getClass();
        Log.d("NotificationHelper", "Skip  hide notification icon :|");
        NotificationHelper.notificationManager.cancel(2);
        if (locationHelper != null) {
            locationHelper.setListener(null);
        }

        for (Object item : this.remoteCallbacks) {
            try {
                CameraClientCallback remote = (CameraClientCallback) item;
                remote.onStatusUpdated();
            } catch (RemoteException exception) {
                Log.e("XCDVRApp.Remote", "Failed to execute remote call", exception);
            }
        }

        CallbackRegistry callbackRegistry = CallbackRegistry.getInstance();

        Object[] workers = CallbackRegistry.snapshotListeners();
        if(workers != null) {
            for(int index = 0; index < workers.length; ++index) {
                ((FrameListener)workers[index]).onStateChanged(0);
            }
        }

        try {
            RootScanner initializer = this.initializer;
            if(initializer != null) {

                initializer.stopScanner();
            }
        }
        catch (Exception exception) {
        }

        Object lock = this.lock;
        synchronized(lock) {
            UsbCameraManager cameraManager = this.cameraManager;
            if(cameraManager != null) {
                SystemEventReceiver receiver = cameraManager.eventReceiver;
                cameraManager.context.unregisterReceiver(receiver);
                this.cameraManager = null;
            }
        }

        DvrService self = this.service;
        if (!AppUtils.getChannel(self).equals("amap")) {
            AppUtils.getChannel(self).equals("armap");
        }

        // Below API 26 the service was not started in the foreground, so it stops itself instead.
        if(Build.VERSION.SDK_INT >= 26) {
            this.stopForeground(true);
        }
        else {
            stopSelf();
        }

        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int result = Service.START_STICKY;

        if(intent != null) {
            String action2 = "stopService";
            String action = intent.getAction();
            if (action2.equals(action)) {
                this.stopSelf();
                result = Service.START_NOT_STICKY;
                return result;
            }
        }

        if(intent != null && "com.acmedev.android.intent.xcdvr.LP_GRANTED".equals(intent.getAction())) {
            this.initGps();
            locationHelper.setListener(this);
            return Service.START_STICKY;
        }

        if(camera == null) {
            // cancel a pending scan and queue a new one
            RootScanner scanner = this.initializer;
            synchronized (scanner) {
                if (scanner.executor == null) {
                    scanner.executor = Executors.newSingleThreadExecutor();
                }
                ScanTask previous = scanner.pendingTask;
                if (previous != null) {
                    ((CountDownLatch) previous.latch).countDown();
                }
                ScanTask task = scanner.pendingTask = new ScanTask(scanner, 0);
                scanner.executor.execute(task);
                Object taskResult = scanner.pendingTask.result;
            }
        }

        boolean showApp = false;

        notificationHelper.showAppIcon(showApp);
        result = Service.START_STICKY;

        return result;

    }
}
