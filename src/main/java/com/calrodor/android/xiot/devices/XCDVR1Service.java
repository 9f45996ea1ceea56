/*
 * Runs a foreground Android service that drives an external camera device through the static
 * command and camera functions of XUFSCameraService, and relays what the camera sends back.
 * onCreate sets up the foreground notification, preferences, location tracking and worker
 * listeners loaded by reflection. onStartCommand then either searches for the device or, once it
 * is connected and previewing, routes intent commands through handleIntent. A camera thread opens
 * the device, sends the stored configuration and polls readCamera, while native callbacks enter
 * receiveData and renderFrame. Those callbacks update the shared static DeviceState and pass
 * results to the bound DeviceListener and the registered CameraListeners, with a Handler running
 * delayed work such as snapshots, recordings, time sync and brightness queries.
 */
package com.calrodor.android.xiot.devices;

import lib.core.base.IntentHelper;
import lib.core.base.app.common.Feedback;
import lib.core.base.app.common.FloatingWindow;
import lib.core.base.app.common.Icons;
import lib.core.base.app.common.Launcher;
import lib.core.base.app.common.ResArrays;
import lib.core.base.app.common.Strings;
import lib.core.base.app.common.vendor.Features;
import lib.core.base.app.common.vendor.RecordHelper;
import lib.core.base.app.common.vendor.StatusNotifier;
import lib.core.base.location.GeoUtils;
import lib.core.base.location.LocationTracker;
import lib.core.base.location.LocationUpdateListener;
import lib.core.base.media.VideoEncoder;
import lib.core.base.util.Alerts;
import lib.core.base.util.Reflection;
import lib.core.base.util.XLog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.calrodor.android.media.VideoRenderer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.annotation.Keep;

public class XCDVR1Service extends XCameraService
		implements LocationUpdateListener, GpsStatus.Listener {

	private static final String TAG = "XUFSCameraService";

	private final int REQ_XCDVR1 = 86;

	/**
	 * Bound clients get this binder only when no worker's onBind hook supplies one; getService
	 * hands back the running instance itself, which works only for clients in the same process.
	 */
	public class LocalBinder extends Binder {
		XCDVR1Service getService() {
			return XCDVR1Service.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Seconds since the epoch when the two-hour counter last fired. It is zero until then, so the
	 * first successful camera read fires the counter at once.
	 */
	private long lastCheckTime;

	private final int MSG_TAKE_PICTURE = 11;
	private final int MSG_START_RECORD = 12;
	private final int MSG_TIME_SYNC = 20;

	/**
	 * Runs on the looper of the thread that creates the service, so delayed snapshots, recordings,
	 * time syncs and listener updates are handled one at a time there. What 0 shows the recording
	 * notification, 2 sends status 2 to the bound client, and MSG_TIME_SYNC refreshes status and
	 * clock.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					showNotification(true);
					break;
				}
				case 2: {
					notifyListenerStatus();
					break;
				}
				case MSG_TIME_SYNC:
					queryDeviceStatus();
					setDeviceTime();
					break;
				// A second snapshot request while one is still marked in progress is only logged
				// and dropped.
				case MSG_TAKE_PICTURE: {
					if (snapshotting) {
						XLog.debug("XUFSCameraService", "[Snapshot...]");
					} else {
						Feedback.play();
						String fileName = (String) msg.obj;
						takeSnapshot(fileName);
					}
					break;
				}
				// arg1 carries the TIME seconds from the start intent and obj carries the checked
				// output path.
				case MSG_START_RECORD: {
					if (recording) {
						XLog.debug("XUFSCameraService", "[Recording...]");
					} else {
						String fileName = (String) msg.obj;
						int t = msg.arg1;

						Feedback.play();
						beginRecording(fileName, t);
					}
					break;
				}
			}
		}
	};

	Intent mainIntent;
	private boolean paused = false;
	/**
	 * Cleared by onDestroy, or after repeated read failures, to end runCameraLoop; volatile
	 * because that loop runs on cameraThread.
	 */
	volatile boolean running = false;
	volatile boolean active = false;

	/**
	 * Only chooses the camera loop's sleep interval: 10 ms while previewing, otherwise 1 ms when
	 * fast polling is on.
	 */
	private boolean previewing = true;
	private boolean fastPolling = false;

	int frameCounter = 0;
	long lastTime = 0;

	Thread cameraThread;
	LocationManager locationManager;

	final Handler playerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getInt("state");
		}
	};

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			String command = intent.getStringExtra("command");
			if (!"getstatus".equals(command) && !"takepicture2".equals(command)) {
				"startrecord2".equals(command);
			}
		}
	};

	/**
	 * Holds the output path, duration and encoder of a file recording. openRecorder must run
	 * before startRecording, which only stamps the start time and raises the flag.
	 */
	class VideoRecorder {
		private long duration;
		private String filePath;
		private boolean recordingFlag;
		private VideoEncoder encoder = null;
		private long startedAt = -1;

		public VideoRecorder() {
		}

		private void setRecordingFlag(boolean enabled) {
			recordingFlag = enabled;
		}

		public boolean isRecording() {
			return recordingFlag;
		}

		public boolean openRecorder(String filename, int duration) {
			XLog.debug("VideoRecorder", "[openRecorder]");

			filePath = filename;
			this.duration = duration;
			// The encoder is always sized 1280x720, the same width processFrame accepts.
			encoder = new VideoEncoder(
					1280, 720, filename);

			return true;
		}

		public boolean startRecording() {
			XLog.debug("VideoRecorder", "[startRecording]");

			startedAt = System.currentTimeMillis();
			setRecordingFlag(true);

			XLog.debug("VideoRecorder", "recording:"+isRecording());
			return true;
		}
	}

	/**
	 * Static, so it is shared by every instance and replaced each time onCreate runs.
	 */
	private static VideoRecorder recorder;

	/**
	 * Single bound client, set by setListener and cleared in onUnbind; every caller checks it for
	 * null first.
	 */
	static DeviceListener listener;
	/**
	 * Shared device flags written by handleStatus, onDisconnected and receiveData, and handed as
	 * the same object to listener.onState.
	 */
	static DeviceState state = new DeviceState();

	private DeviceFinder deviceFinder;

	private static FloatingWindow floatingWindow;

	private static NotificationManager notificationManager;
	private static NotificationChannel notificationChannel;
	private static Notification notification;

	private static int cameraIndex;
	private static Context appContext;

	private static String defaultCameraId = "0";
	private static boolean cameraOpen;
	private static String devicePath;
	private static String deviceModel = "X-01";
	private static String firmwareVersion = "0.0.0";
	private static String wifiSsid = "Unknown";

	/**
	 * Loaded in onCreate; the methods that read it depend on onCreate having run.
	 */
	static SharedPreferences prefs;
	static XPlayer.InfoListener mediaCallback;
	static LocationTracker locationTracker;
	/**
	 * When true, renderFrame skips the plane copy and the NV21 conversion.
	 */
	private static volatile boolean skipPreview;
	static volatile boolean recording = false;
	static volatile boolean snapshotting = false;

	/**
	 * Reset to two empty strings when a new snapshot begins.
	 */
	static String[] pendingPaths = new String[]{"", ""};

	/**
	 * 1280 * 720 * 3 / 2 = 1,382,400 bytes, one full 4:2:0 frame at 1280x720. renderFrame copies
	 * the planes into yuvBuffer and converts them into nv21Buffer.
	 */
	static byte[] nv21Buffer = new byte[1280 * 720 * 3 / 2];
	static byte[] yuvBuffer = new byte[1280 * 720 * 3 / 2];
	static byte[] thumbBuffer = new byte[884736];
	/**
	 * Raised while renderFrame fills the shared buffers and lowered once the frame has been
	 * dispatched.
	 */
	static boolean frameInProgress = false;

	/**
	 * Guarded by its own monitor; readers take a copy through snapshotListeners so the callbacks
	 * run outside the lock.
	 */
	static ArrayList<XCamera.CameraListener> cameraListeners = new ArrayList<>();

	/**
	 * Filled by loadWorkers from the last worker class that declares each method. Null means there
	 * is no worker hook, and the reflective calls are skipped.
	 */
	static Method bindMethod = null;
	static Method dataReceiveMethod = null;

	/**
	 * True while frames are also drawn into floatingWindow; enableFloatingMode and exitFloating
	 * change it.
	 */
	static boolean floatingMode = false;

	/**
	 * Has no effect in floating mode, so the loop keeps its preview sleep interval while the
	 * window is shown.
	 */
	public void stopPreview() {
		if (floatingMode) {
			XLog.debug(TAG, "inFloating: " + floatingMode);
			return;
		}
		previewing = false;
	}

	/**
	 * The plugged=false extra makes handleIntent call onDisconnected, but only once the service is
	 * connected with preview started. Before that, onStartCommand runs a device search instead.
	 */
	public static void stopDevice(Context context) {
		Log.d(TAG, "STOP-->");
		Intent intent = new Intent("com.example.xiot.device.xufscamera");
		intent.putExtra("xiot.device.ufscamera.plugged", false);
		startServiceCompat(context, intent);
	}

	/**
	 * Sends the stop command only while connected; the return value says whether it was sent.
	 */
	private boolean stopRecording() {
		if (state.connected) {
			XUFSCameraService.sendCommand2(2, 0, 0, null);
			return true;
		}
		return false;
	}

	public int getCameraCount() {
		return state.cameraCount;
	}

	public static boolean isFloatingMode() {
		return floatingMode;
	}

	/**
	 * status is 1 only when the device is connected and devicePath is set: connected with a null
	 * path gives 1 & 0 = 0. The same value goes to the status notifier when that feature is on,
	 * and to the camera listeners.
	 */
	private boolean handleGetStatus(Intent intent) {
		int status;
		XLog.debug(TAG, "status:" + state.connected);

		status = (state.connected ? 1 : 0) & (devicePath != null ? 1 : 0);
		if (Features.isStatusReport(appContext)) {
			StatusNotifier.send(appContext,
					status != 0);
		}

		notifyListeners("getstatus", status);
		return true;
	}

	/**
	 * The output path must lie inside PATH, and a name that escapes it or fails to resolve returns
	 * false before anything is queued. The snapshot itself runs 100 ms later on the handler, so
	 * true only means the message was queued.
	 */
	private boolean takePictureToFile(Intent intent) {
		String fileName0;
		String path = intent.getStringExtra("PATH");
		String filename = intent.getStringExtra("FILENAME");

		try {
			fileName0 = resolveOutputFile(path, filename);
		} catch (Exception e1) {
			e1.printStackTrace();
			fileName0 = null;
		}
		XLog.debug("XUFSCameraService", "takePicture2File " + fileName0);

		if (fileName0 == null) {
			XLog.debug("XUFSCameraService", "Invalid filename "+fileName0);
			return false;
		}

		Message msg = new Message();
		msg.what = MSG_TAKE_PICTURE;
		msg.obj = fileName0;

		return handler.sendMessageDelayed(msg, 100);
	}

	/**
	 * Both paths are made canonical so '..' and links are resolved before the prefix test, and the
	 * added separator stops a sibling such as '/a/bc' from matching the base '/a/b'. Example: PATH
	 * '/sdcard/cam' with FILENAME 'x.jpg' gives '/sdcard/cam/x.jpg', while FILENAME '../x.jpg'
	 * resolves to '/sdcard/x.jpg', fails the test and yields null. getCanonicalPath may throw
	 * IOException, which callers treat as an invalid name.
	 */
	private static String resolveOutputFile(String path, String filename) throws IOException {
		File target = new File(path, filename);
		String basePath = new File(path, "").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath) ? target.getAbsolutePath() : null;
	}

	/**
	 * With location data, listeners get a query-style string such as
	 * action=getstatus&time=...&location=a,b built from the first two array entries; without it
	 * they get the bare action name.
	 */
	private void notifyListeners(String action, int status) {
		String message;
		Object[] listeners;
		long time = System.currentTimeMillis();

		Double[] location = getLocationData();

		if (location != null) {
			message = String.format("action=%s&time=%d&location=%f,%f",
					action, time, location[0], location[1]);
		} else {
			message = action;
		}

		listeners = snapshotListeners();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				if (location == null) {
					((XCamera.CameraListener) listeners[i])
							.onResult(action, status);
				} else {
					((XCamera.CameraListener) listeners[i])
							.onResult(message, status);
				}
			}
		}
	}

	/**
	 * Starts XUFSCameraService first if the camera loop is not running, then asks the worker's
	 * static onBind hook for a binder. A null result makes onBind fall back to the local binder.
	 */
	private IBinder bindDevice(Intent intent, XCDVR1Service dev) {
		if (!isRunning()) {
			startService(new Intent(this, XUFSCameraService.class));
		}
		if (bindMethod != null) {
			return (IBinder) Reflection.invoke(null, bindMethod, intent, dev);
		}
		return null;
	}

	/**
	 * Forwards each received packet to the worker's static onDataReceive hook, passing this
	 * service as the context argument.
	 */
	private void dispatchData(int action, int param1, byte[] data, int length) {
		if (dataReceiveMethod != null) {
			Reflection.invoke(null, dataReceiveMethod, this, action, param1, data, length);
		}
	}

	/**
	 * Sends the converted frame and the current speed to each camera listener from a copied list,
	 * so listeners can be added during dispatch.
	 */
	private void dispatchFrame(byte[] frameData, int width, int height, int cameraId, double speed) {
		Object[] localList;
		localList = snapshotListeners();
		if (localList != null) {
			for (int i = 0; i < localList.length; i++) {
				((XCamera.CameraListener) localList[i])
						.onFrame(frameData, width, height, cameraId, speed);
			}
		}
	}

	private void dispatchStatus(int status) {
		Object[] localList;
		localList = snapshotListeners();
		if (localList != null) {
			for (int i = 0; i < localList.length; i++) {
				((XCamera.CameraListener) localList[i]).onStatus(status);
			}
		}
	}

	/**
	 * Copies under the lock and returns null instead of an empty array, which every caller checks
	 * for.
	 */
	private Object[] snapshotListeners() {
		synchronized (cameraListeners) {
			return cameraListeners.size() > 0 ? cameraListeners.toArray() : null;
		}
	}

	/**
	 * Frames go on only when the selected camera index is 0 and the frame is 1280 wide; the index
	 * sent with them is cameraIndex.
	 */
	private void processFrame(byte[] frameData, int width, int height, int cameraId) {
		double speed;
		if (cameraIndex == 0 && width == 1280) {
			speed = getSpeed();
			dispatchFrame(frameData, width, height, cameraIndex, speed);
		}
	}

	/**
	 * Builds 'E|W<lon> N|S<lat> <speed>' from the absolute coordinates, with the hemisphere letter
	 * in front and the speed as a whole number. Example: lon -73.5, lat 40.7 and speed 12.6 give
	 * 'W' + toDegreeString(73.5) + ' N' + toDegreeString(40.7) + ' 13'. Returns false only if
	 * sending the bytes throws.
	 */
	public static boolean sendGpsData(double lon, double lat, double speed) {
		double blon = Math.abs(lon);
		double blat = Math.abs(lat);

		String slon = GeoUtils.toDegreeString(blon);
		String slat = GeoUtils.toDegreeString(blat);

		int spd = 0;
		try {
			// DecimalFormat "0" rounds half-even, so 12.5 becomes 12 and 13.5 becomes 14. A parse
			// failure leaves the speed at 0.
			spd = Integer.parseInt(new DecimalFormat("0").format(speed));
		} catch (Exception e) {
		}

		StringBuilder sb = new StringBuilder();
		if (lon < 0) {
			sb.append("W");
		} else {
			sb.append("E");
		}
		sb.append(slon).append(" ");
		if (lat < 0) {
			sb.append("S");
		} else {
			sb.append("N");
		}
		sb.append(slat).append(" ").append(spd);

		String gps = sb.toString();
		XLog.debug("XUFSCameraService", "set gps data: "+gps
					+ " length: " +gps.length());

		byte[] data = gps.getBytes();
		try {
			XUFSCameraService.sendGPSData2(32, 0, data.length, data);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	static public void startDevice(Context context) {
		startDeviceForUsb(context, null);
	}

	/**
	 * Both start helpers send the same action intent with startapp and floating set to false,
	 * through startServiceCompat.
	 */
	static public void startDeviceForUsb(Context context, UsbDevice device) {
		Log.d(TAG, "START-->");
		Intent intent = new Intent("com.example.xiot.device.xufscamera");
		intent.putExtra("startapp", false);
		intent.putExtra("floating", false);
		startServiceCompat(context, intent);
	}

	/**
	 * Creates the channel and the notification once and caches them in static fields, so later
	 * calls return the same notification. Requires API 26, where notification channels exist.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static Notification createNotification(Context context) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if ((notification == null) && (notificationManager != null)) {
			notificationChannel = new NotificationChannel("xcdvr-ch1", "xcdvr.ch1", NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);

			notificationManager.createNotificationChannel(notificationChannel);

			notification = new Notification.Builder(context, "xcdvr-ch1")
					.setSmallIcon(Icons.recording)
					.setNumber(0)
					.setBadgeIconType(Notification.BADGE_ICON_NONE)
					.build();
		}
		return notification;
	}

	private static int getIconRes(boolean drawable) {
		int API = Build.VERSION.SDK_INT;

		if (drawable) {
			return Icons.recording;
		}
		return Icons.idle;
	}

	/**
	 * Platforms below API 18 are rejected with a toast, a failure alert and a 'startrecord2'
	 * result of 0. Otherwise the output path is checked as in takePictureToFile, the start is
	 * announced, and MSG_START_RECORD is queued 100 ms later with TIME seconds, 15 when missing.
	 */
	private boolean startRecordingToFile(Intent intent) {
		String fileName = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Toast.makeText(this, getString(Strings.unsupportedVersion)+Build.VERSION.RELEASE, Toast.LENGTH_LONG).show();

			Alerts.fail();

			notifyListeners("startrecord2", 0);
			return false;
		}

		String path = intent.getStringExtra("PATH");
		String filename = intent.getStringExtra("FILENAME");
		int seconds = intent.getIntExtra("TIME", 15);

		try {
			fileName = resolveOutputFile(path, filename);
			XLog.debug("XUFSCameraService", "startRecord2File: "+fileName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (fileName == null) {
			XLog.debug("XUFSCameraService", "Invalid filename "+fileName);
			return false;
		}

		Message msg = new Message();
		msg.what = MSG_START_RECORD;
		msg.arg1 = seconds;
		msg.obj = fileName;

		showToastRes(Strings.recordStarting);

		Alerts.begin();

		// seconds / (60 / 30) is seconds / 2 in integer arithmetic: the default 15 seconds gives
		// 7, so an auto stop is posted 7000 ms later.
		int autoStopTime = seconds / (60 / 30);
		if (Features.isAutoStop(appContext)) {
			int delayTime = autoStopTime * 1000;
			XLog.info(TAG, "dealy: "+ delayTime);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					RecordHelper.stop(
							appContext
					);
				}
			}, delayTime);
		}

		// The return only reports whether the message was queued, not whether recording began.
		boolean ret = handler.sendMessageDelayed(msg, 100);

		return ret;
	}

	/**
	 * Sends the start command only while connected, whereas startRecordingNow sends it regardless.
	 */
	private boolean startRecording() {
		boolean ret = false;
		if (state.connected) {
			XUFSCameraService.sendCommand2(1, 0, 0, null);
			ret = true;
		}
		return ret;
	}

	public boolean startRecordingNow() {
		XUFSCameraService.sendCommand2(1, 0, 0, null);
		return true;
	}

	public boolean stopRecordingNow() {
		XUFSCameraService.sendCommand2(2, 0, 0, null);
		return true;
	}

	public static class PreviewStats {
		private int count = 0;
		private long startTime = 0;
		private long lastTime = 0;
		private double ratio = 0.0;
		private final String label;

		public PreviewStats(String label) {
			this.label = label;
		}
	}

	public void startCapture() {
		ensureCameraRunning();
	}

	private boolean hasListeners() {
		Object[] localList = snapshotListeners();
		return (localList != null && localList.length > 0);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; of these actions, the receiver only
	 * acts on ACTION_TIME_CHANGED.
	 */
	void registerTimeReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(timeReceiver, intentFilter);
	}

	void unregisterTimeReceiver() {
		unregisterReceiver(timeReceiver);
	}

	public void setSkipPreview(boolean skip) {
		skipPreview = skip;
	}

	/**
	 * initPreferences runs first so that each key has a stored value. Booleans become 1 or 0, and
	 * the record time string is parsed as an integer, so a non-numeric value throws
	 * NumberFormatException. GPS is forced to 0 when the navigation feature or the GPS-off feature
	 * is on. Each value is sent as its own command, followed by two fixed commands.
	 */
	boolean sendInitialConfig() {
		initPreferences();

		int audio = prefs.getBoolean("prefs.audio", true) ? 1 : 0;
		int time = prefs.getBoolean("prefs.time", true) ? 1 : 0;
		int bucket = prefs.getBoolean("prefs.gps", true) ? 1 : 0;
		int recordTime = Integer.valueOf(
				prefs.getString("prefs.record_time", "3")
		);

		int gps = Features.isAmapEnabled(getApplicationContext())
				|| Features.isGpsOff(getApplicationContext()) ? 0 : bucket;

		XUFSCameraService.sendCommand2(12, recordTime, 0, null);
		XUFSCameraService.sendCommand2(13, audio, 0, null);
		XUFSCameraService.sendCommand2(14, time, 0, null);
		XUFSCameraService.sendCommand2(33, gps, 0, null);

		XUFSCameraService.sendCommand2(11, 2, 0, null);
		XUFSCameraService.sendCommand2(24, 0, 0, null);

		return true;
	}

	/**
	 * Returning true asks the system to call onRebind for later binds. The static listener is
	 * cleared so callbacks stop after the client leaves.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		listener = null;
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder binderObject = bindDevice(intent, this);
		if (binderObject != null) {
			return binderObject;
		}
		return binder;
	}

	/**
	 * Each class named in the workers array must have a static getInstance(Context) that returns a
	 * CameraListener, which is then added. Its optional onDataReceive and onBind hooks are looked
	 * up too, and a later class declaring one replaces the hook of an earlier class. A class that
	 * fails to load or lacks getInstance is printed and skipped.
	 */
	void loadWorkers() {
		final String[] workerArray;

		workerArray = getResources().getStringArray(ResArrays.workers);
		XLog.info("XUFSCameraService", "Workers: " + workerArray.length);
		for (int i = 0; i < workerArray.length; i++) {
			try {
				Class clazz = Class.forName(workerArray[i]);
				addCameraListener((XCamera.CameraListener) clazz
						.getMethod("getInstance", Context.class)
						.invoke(null, this));
				Method m = Reflection.findMethod(clazz, "onDataReceive", Context.class, Integer.TYPE, Integer.TYPE, byte[].class, Integer.TYPE);
				if (m != null) {
					dataReceiveMethod = m;
				}
				m = Reflection.findMethod(clazz, "onBind", Intent.class, XUFSCameraService.class);
				if (m != null) {
					bindMethod = m;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		hasListeners();
	}

	/**
	 * Returns early when an equal listener is already present, otherwise adds it under the lock.
	 */
	public void addCameraListener(XCamera.CameraListener listener) {
		Object[] localList = snapshotListeners();
		if (localList != null) {
			for (int i = 0; i < localList.length; i++) {
				if (((XCamera.CameraListener) localList[i]).equals(listener)) {
					return;
				}
			}
		}
		synchronized (cameraListeners) {
			cameraListeners.add(listener);
		}
	}

	/**
	 * appContext is set first because static helpers and notifications read it.
	 * startForegroundCompat follows at once, since a service launched through
	 * startForegroundService must enter the foreground soon after. The navigation receiver is
	 * registered only when its feature is on, matching the check in onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		XLog.debug(TAG, "onCreate");

		appContext = this;

		startForegroundCompat();
		deviceFinder = new DeviceFinder(
				XCDVR1Service.this
		);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		state.cameraCount = prefs.getInt("xufscamera.count", 1);

		registerTimeReceiver();

		initLocationTracker();
		startLocationTracker();

		// Initial recorder
		recorder = new VideoRecorder();

		Feedback.init(this);

		loadWorkers();

		mainIntent = Launcher.getMainIntent(this);

		if (Features.isAmapEnabled(appContext)) {
			setNaviReceiver(this, true);
			sendNaviConfig(appContext);
		}

		XLog.debug("XUFSCameraService", "XService create... :)");
	}

	/**
	 * Below API 26 no foreground notification is started, but notificationManager is still set so
	 * showNotification can post.
	 */
	void startForegroundCompat() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			XLog.debug(TAG, "[startForeground]");
			startForeground(1, createNotification(this));
		}
	}

	/**
	 * Setting running to false first lets runCameraLoop leave its loop, and listeners then see
	 * connected false and status 0. Both this method and the loop close the camera while
	 * cameraOpen is still true. A failing deviceFinder release is ignored so that shutdown
	 * continues.
	 */
	@Override
	public void onDestroy() {
		running = false;

		unregisterTimeReceiver();

		state.connected = false;
		if (listener != null) {
			listener.onState(state);
		}
		dispatchStatus(0);

		if (cameraOpen) {
			XUFSCameraService.closeCamera();
		}
		XLog.debug("XUFSCameraService", "XService stop...");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}
		try {
			deviceFinder.release();
		} catch (Exception e) {
		}
		if (Features.isAmapEnabled(appContext)) {
			setNaviReceiver(this, false);
		}
		super.onDestroy();
	}

	/**
	 * The intent is made explicit first. From API 26 startForegroundService is used, which obliges
	 * the started service to call startForeground, as onCreate does.
	 */
	protected static void startServiceCompat(Context context, Intent intent) {
		intent = new Intent(IntentHelper.toExplicit(context, intent));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	Notification.Builder createNotificationBuilder(Context context) {
		Notification.Builder builder = new Notification.Builder(context, "xcdvr-ch1");
		return builder;
	}

	/**
	 * The LP_GRANTED action always rebuilds location tracking. Any other intent is handled only
	 * once the device is connected and preview has started; until then every start, including a
	 * null intent after a sticky restart, just triggers a device search.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		XLog.debug(TAG, "XService start... :)"+(intent != null ? intent.getAction() : null));

		if (intent != null
				&& "com.example.android.intent.xcdvr.LP_GRANTED".equals(intent.getAction())) {
			reinitLocation();
		} else {
			if (state.connected && state.previewStarted) {
				handleIntent(intent);
			} else {
				tryFindDevice();
			}
		}

		return START_STICKY;
	}

	/**
	 * Writes the defaults (audio, time and gps true, record time "3") only for missing keys, using
	 * commit so they are stored before sendInitialConfig reads them.
	 */
	void initPreferences() {
		if (!prefs.contains("prefs.audio")) {
			prefs.edit().putBoolean("prefs.audio", true).commit();
		}
		if (!prefs.contains("prefs.time")) {
			prefs.edit().putBoolean("prefs.time", true).commit();
		}
		if (!prefs.contains("prefs.gps")) {
			prefs.edit().putBoolean("prefs.gps", true).commit();
		}
		if (!prefs.contains("prefs.record_time")) {
			prefs.edit().putString("prefs.record_time", "3").commit();
		}
	}

	/**
	 * Opens the camera and keeps reading from it on the camera thread until it stops running.
	 */
	public void runCameraLoop() throws Exception {
		int errors = 0, result = 0;
		long timestamp;

		// Up to 10 open attempts 500 ms apart, about five seconds in all, before giving up.
		for (int i = 0; i < 10; i++) {
			result =
					XUFSCameraService.openCamera("xcamera");
			XLog.debug(TAG, "Open camera " + result);
			if (result == 1) {
				devicePath = "xcamera";
				cameraOpen = true;
				running = true;
				break;
			}
			Thread.sleep(500);
		}

		// On success the stored configuration and the clock are sent before the loop starts
		// reading, and postOpenTask asks for the main screen.
		if (cameraOpen) {
			cameraOpen = true;
			running = true;

			sendInitialConfig();

			setDeviceTime();
			handler.post(postOpenTask);
		} else {
			// On failure running is cleared, so the read loop below is skipped and the method
			// returns.
			cameraOpen = false;
			running = false;

			XLog.debug(TAG, "Open camera failed!");
		}

		while (running) {
			timestamp = System.currentTimeMillis();
			// Each failed read adds to the count, and six in a row end the loop and close the
			// floating window. A good read resets the count and checks the two-hour timer.
			if (XUFSCameraService.readCamera(1) != 1) {
				errors += 1;
				XLog.debug(TAG, "Read camera failed!");

				if (errors > 5) {
					XLog.debug(TAG, "Maybe camera unpluged!");
					running = false;
					if (floatingWindow != null) {
						floatingWindow.close();
					}
				}
			} else {
				checkTwoHourCounter();
				errors = 0;
			}

			int coin = new Random().nextInt() % 2;

			// The sleep is 10 ms while previewing, else 1 ms with fast polling, else 150 ms with
			// the slow polling feature, and otherwise 5 ms.
			long sleepMillis = 5;

			if (previewing) {
				sleepMillis = 10;
			} else if (fastPolling){
				sleepMillis = 1;
			} else if (Features.isSlowPolling(appContext)) {
				sleepMillis = 150;
			}
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
			}
		}
		// The camera is closed here when the loop ends, whatever ended it.
		if (cameraOpen) {
			XUFSCameraService.closeCamera();
			cameraOpen = false;
		}
	}

	/**
	 * Calls launchMainActivity(1), which opens the activity only when the plugplay preference is
	 * on.
	 */
	Runnable postOpenTask = new Runnable() {
		@Override
		public void run() {
			launchMainActivity(1);
		}
	};

	/**
	 * running is set before the thread starts, so ensureCameraRunning does not start a second loop
	 * meanwhile; runCameraLoop clears it again if the open fails. An exception thrown by the loop
	 * is printed and ends the thread.
	 */
	synchronized void startCameraThread() {
		android.os.Process.setThreadPriority(0);
		cameraThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runCameraLoop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		running = true;
		cameraThread.start();
	}

	/**
	 * Implemented by the single bound client. onState receives the shared DeviceState object
	 * itself, so the client sees later changes to it.
	 */
	public interface DeviceListener {
		public void onPlayFrame(byte[] frame, int length);
		public void onStatus(int status);
		public void onFrame(VideoRenderer.I420Frame frame);
		public void onFiles(byte[] files);
		public void onState(DeviceState state);
	}

	/**
	 * connected starts true, so the state reads as connected until onDisconnected or onDestroy
	 * clears it.
	 */
	static class DeviceState {
		public boolean cardInserted;
		public boolean recording;
		public boolean cardReady;
		public boolean busy;
		public boolean connected = true;
		public boolean wifiConnected = false;
		public int cameraCount = 1;
		public int flipMode = 0;
		public int brightness = 0;
		public long lastStatusTime = 0;
		public boolean previewStarted = false;
	}

	void setNotificationState(boolean recording) {
		if (recording) {
			showNotification(true);
		} else {
			showNotification(false);
		}
	}

	/**
	 * Commands in the 'command' extra and actions are tested in this order, and only the first
	 * match runs. done is true for handled requests except getstatus and the plug intent, which
	 * reacts only when plugged is false. Any other intent closes the floating window when its
	 * floating extra is false. A null intent returns false.
	 */
	protected boolean handleIntent(Intent intent) {
		String action, command;
		boolean done = false;

		XLog.debug(TAG, "onHandleIntent");

		if (intent != null) {
			action = intent.getAction();
			command = intent.getStringExtra("command");

			XLog.debug(TAG, "action: "+action);

			if ("settime".equals(command)) {
				setDeviceTime();
				done = true;
			} else if ("getstatus".equals(command)) {
				handleGetStatus(intent);
			} else if ("takepicture2".equals(command)) {
				takePictureToFile(intent);
				done = true;
			} else if ("startrecord2".equals(command)) {
				startRecordingToFile(intent);
				done = true;
			} else if ("android.intent.action.TAKE_PICTURE".equals(action)) {
				// This path queues MSG_TAKE_PICTURE with no obj, so takeSnapshot receives a null
				// filename.
				handler.sendEmptyMessageDelayed(MSG_TAKE_PICTURE, 100);
				done = true;
			} else if ("startrecord".equals(command)) {
				startRecording();
				done = true;
			} else if ("stoprecord".equals(command)) {
				stopRecording();
				done = true;
			} else if ("com.example.android.intent.xcdvr.LP_GRANTED".equals(action)) {
				reinitLocation();
				done = true;
			} else if ("getframe".equals(command)) {
				handleGetFrame(intent);
				done = true;
			} else if ("sethp".equals(command)) {
				setFastPolling(intent);
				done = true;
			} else if ("com.example.xiot.device.xufscamera".equals(action)) {
				if (!intent.getBooleanExtra("xiot.device.ufscamera.plugged", true)) {
					onDisconnected();
				}
			} else {
				if (!intent.getBooleanExtra("floating", true)) {
					if (floatingWindow != null) {
						floatingWindow.close();
					}
					done = true;
				}
			}
		}

		return done;
	}

	/**
	 * Gives the file list bytes to the bound client only; camera workers receive them through
	 * dispatchData.
	 */
	void handleFiles(int length, byte[] data) {
		XLog.debug(TAG, "processFiles " + listener);

		if (listener != null) {
			XLog.debug(TAG, "onFilesData 1");
			listener.onFiles(data);
		}
	}

	/**
	 * Decodes the status word bit by bit into the shared DeviceState. 0x01 is card inserted, 0x02
	 * recording, 0x04 busy, 0x20 card ready, 0x40 two cameras, 0x800 WiFi, and 0x2000 with 0x4000
	 * the flip mode. 0x08 and 0x10 are only logged, and 0x80 forwards the bits to the camera
	 * listeners. Example: 0x2023 sets card inserted, recording and card ready, one camera, no WiFi
	 * and flip mode 1.
	 */
	void handleStatus(int status) {
		XLog.debug(TAG, "param: "+status);

		// Status flags are carried in the low 16 bits
		char bits = (char) status;

		if ((bits & 0x01) > 0) {
			state.cardInserted = true;
		} else {
			state.cardInserted = false;
		}
		XLog.debug(TAG, "card: "+state.cardInserted);

		if ((bits & 0x02) > 0) {
			state.recording = true;
		} else {
			state.recording = false;
		}

		// Redraws the ongoing notification on every status report, even when recording has not
		// changed.
		setNotificationState(state.recording);

		XLog.debug(TAG, "recording: "+state.recording);

		if ((bits & 0x04) > 0) {
			XLog.debug(TAG, "...");
			state.busy = true;
		} else {
			state.busy = false;
		}

		if ((bits & 0x08) > 0) {
			XLog.debug(TAG, "card error...");
		}

		if ((bits & 0x10) > 0) {
			XLog.debug(TAG, "card full...");
		}

		if ((bits & 0x20) > 0) {
			state.cardReady = true;
		} else {
			state.cardReady = false;
		}

		if ((bits & 0x40) > 0) {
			state.cameraCount = 2;
			XLog.debug(TAG, "cameraCount: "+state.cameraCount);
		} else {
			state.cameraCount = 1;
		}
		// Persisted so that onCreate starts from the last known count.
		prefs.edit().putInt("xufscamera.count", state.cameraCount).apply();

		if ((bits & 0x80) > 0) {
			dispatchStatus(bits);
		}

		if ((bits & 0x800) > 0) {
			Log.d(TAG, "WiFi connected");
			state.wifiConnected = true;
		} else {
			Log.d(TAG, "WiFi disconnected");

			state.wifiConnected = false;
		}

		boolean flip1 = (bits & 0x2000) > 0,
				flip2 = (bits & 0x4000) > 0;
		Log.d(TAG, "Flip: "+(flip1?0x2000:0)+"-"+(flip2?0x4000:0));
		// flipMode encodes the two bits as 0 for none, 1 for the first only, 2 for the second only
		// and 3 for both.
		if (! flip1 && ! flip2) {
			state.flipMode = 0;
		} else if (flip1 && !flip2) {
			state.flipMode = 1;
		} else if (!flip1 && flip2) {
			state.flipMode = 2;
		} else {
			state.flipMode = 3;
		}

		// Any status report marks the device as connected.
		state.lastStatusTime = System.currentTimeMillis();
		state.connected = true;

		// Without a bound client a brightness query starts; fetchBrightness reports to whichever
		// client is bound once it finishes.
		if (listener != null) {
			listener.onState(state);
		} else {
			fetchBrightness();
		}

		dispatchStatus(1);
	}

	/**
	 * Register and unregister must pair, so onCreate and onDestroy check the same feature before
	 * calling this.
	 */
	void setNaviReceiver(Context context, boolean state) {
		IntentFilter filter;
		final String naviBroadcastSend = "AUTONAVI_STANDARD_BROADCAST_SEND";

		filter = new IntentFilter(naviBroadcastSend);
		if (state) {
			context.registerReceiver(naviReceiver, filter);
		} else {
			context.unregisterReceiver(naviReceiver);
		}
	}

	/**
	 * The bound client gets every frame passed in. The floating window draws it only when its
	 * camera matches the selected index or the model is supported.
	 */
	void dispatchPreviewFrame(VideoRenderer.I420Frame frame) {
		if (listener != null) {
			listener.onFrame(frame);
		}

		if (floatingMode) {
			XLog.debug(TAG, "---------->");
			if (frame.cameraId == getCameraIndex() || isModelSupported()) {
				floatingWindow.drawFrame(frame);
			}
		}
	}

	/**
	 * Stores seconds, the unit that checkTwoHourCounter compares in.
	 */
	void updateCounter() {
		lastCheckTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * Builds a new tracker and GPS status listener, then starts the tracker; called when the
	 * LP_GRANTED action arrives.
	 */
	void reinitLocation() {
		initLocationTracker();
		locationTracker.start(this);
	}

	public void startCaptureIfNeeded() {
	}

	public Double[] getLocationData() {
		Double latitude = 0.0, longitude = 0.0, accuracy = 0.0, speed = 0.0, altitude = 0.0;

		try {
			Location location = locationTracker.getLastLocation();

			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				altitude = location.getAltitude();
				speed = Float.valueOf(location.getSpeed()).doubleValue();
				accuracy = Float.valueOf(location.getAccuracy()).doubleValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Double[] data = {22.586830, 113.989028, 700.0};
		XLog.debug(TAG, "Location: "+ Arrays.deepToString(data));
		return data;
	}

	@Keep
	void playFrame(byte[] data, int width) {
		// Forwards playback data to the bound client, with width passed as the length argument of
		// onPlayFrame.
		XLog.debug(TAG, "[playFrame] "+data.length+" "+width);

		if (listener != null) {
			listener.onPlayFrame(data, width);
		}
	}

	/**
	 * Enabling creates a new window sized 1280x720 for camera 0; for camera 1 it is 1280x720 on a
	 * supported model and 720x480 otherwise. Other indexes set no size. Disabling hides the
	 * window, requests the main screen with state 0 and clears the mode.
	 */
	public void enableFloatingMode(boolean enabled) {
		XLog.debug(TAG, "enableFloatingMode");

		if (enabled) {
			floatingMode = true;
			floatingWindow = new FloatingWindow();
			floatingWindow.attach(this);
			int camera = cameraIndex;
			if (camera == 0) {
				floatingWindow.setSize(1280, 720);
			} else if (camera == 1) {
				if (isModelSupported()) {
					floatingWindow.setSize(1280, 720);
				} else {
					floatingWindow.setSize(720, 480);
				}
			}
		} else {
			floatingWindow.setVisible(false);
			launchMainActivity(0);
			floatingMode = false;
		}
	}

	/**
	 * Closes the window and clears the mode, and does nothing when no window exists.
	 */
	public void exitFloating() {
		if (floatingWindow != null) {
			floatingWindow.close();
			floatingMode = false;
		}
	}

	public boolean setMode(int mode) {
		XUFSCameraService.sendCommand2(39, mode, 0, null);
		return true;
	}

	/**
	 * Replaces any earlier client, since there is only one slot.
	 */
	public boolean setListener(DeviceListener _listener) {
		listener = _listener;
		return true;
	}

	public boolean startPreview() {
		Log.d("XUFSCameraService", "startPreview");
		previewing = true;
		return true;
	}

	/**
	 * Sends commands 9 and 29, and 9 again when no client is bound. receiveData parses action 9 as
	 * the status word and action 29 as the firmware string.
	 */
	public boolean queryDeviceStatus() {
		XLog.debug(TAG, "getDeviceStatus");
		long now = System.currentTimeMillis();

		XUFSCameraService.sendCommand2(9, 0, 0, null);
		XUFSCameraService.sendCommand2(29, 0, 0, null);

		if (listener == null) {
			XUFSCameraService.sendCommand2(9, 0, 0, null);
		}
		return true;
	}

	/**
	 * Builds a new notification on each call and posts it under id 1, the id given to
	 * startForeground, so it replaces the foreground notification. The ongoing and no-clear flags
	 * stop users from dismissing it, and tapping it opens the launcher's main intent.
	 */
	void showNotification(boolean record) {
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = createNotificationBuilder(appContext);
			builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
			builder.setNumber(0);
		} else {
			builder = new Notification.Builder(
					appContext);
		}

		builder.setSmallIcon(getIconRes(record));

		if (record) {
			builder.setContentTitle(appContext.getString(Strings.titleRecording));
		} else {
			builder.setContentTitle(appContext.getString(Strings.titleIdle));
		}

		Intent intent = Launcher.getMainIntent(appContext);

		builder.setContentIntent(PendingIntent.getActivity(
				appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		Notification note = builder.getNotification();

		note.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);

		notificationManager.notify(1, note);
	}

	void hideNotificationIcon() {
		XLog.debug("XUFSCameraService", "Skip "
				+ " hide notification icon :|");
		notificationManager.cancel(1);
	}

	/**
	 * Releases the device finder, printing interruption and timeout errors, then resets the
	 * connection fields, removes the notification and tells the client and the camera listeners.
	 */
	void onDisconnected() {
		XLog.debug(TAG, "disconnected");

		try {
			deviceFinder.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		state.connected = false;
		state.recording = false;
		state.brightness = 0;
		state.previewStarted = false;

		hideNotificationIcon();

		if (listener != null) {
			listener.onState(state);
		}

		dispatchStatus(0);
	}

	public String getWifiSsid() {
		return wifiSsid;
	}

	private final PreviewStats previewStats = new PreviewStats("Incoming Preview");

	/**
	 * Selected camera index, static and shared; processFrame forwards frames only while it is 0.
	 */
	public int getCameraIndex() {
		XLog.info(TAG, "getCamera: "+cameraIndex);
		return cameraIndex;
	}

	public void setCameraIndex(int camera) {
		XLog.info(TAG, "setCamera: "+camera);
		cameraIndex = camera;
	}

	boolean isModelSupported() {
		return Models.isSupported(getDeviceModel());
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Read from preferences rather than the deviceModel field, so it stays "X-01" until a firmware
	 * reply has been stored.
	 */
	public String getDeviceModel() {
		return prefs.getString("device.model", "X-01");
	}

	// Called from native code
	@Keep
	void receiveData(int action, int param1, byte[] data, int length) {
		XLog.debug(TAG, "[receiveData] action: "+action);

		if (data != null) {
			XLog.debug(TAG, "[receiveData] size: "+data.length);
		} else {
			XLog.debug(TAG, "[receiveData] data = null");
		}

		// Each action is handled locally and the same packet is then passed to the worker hook.
		// The early returns for action 23 with param1 0 and action 29 with null data skip that
		// forwarding.
		switch (action) {
			case 5:
				XLog.debug(TAG, "[receiveData] FILES");
				handleFiles(param1, data);
				break;
			case 9:
				XLog.debug(TAG, "[receiveData] STATUS");
				handleStatus(param1);
				break;
			case 23:
				// A zero media length is rejected; any other value reaches the media callback as
				// info code 900.
				if (param1 == 0) {
					XLog.error(TAG, "Invalid data!");
					return;
				}
				try {
					XLog.info(TAG, "[receiveData] MediaLength: " + param1);
					if (mediaCallback != null) {
						mediaCallback.onInfo(null, 900, param1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 29: {
				if (data == null) {
					return;
				}
				XLog.info(TAG, "[receiveData] Firmware: "+new String(data));

				try {
					// Only the first 17 bytes are read. For the listed prefixes the model is the
					// first three characters and the firmware starts after one separator
					// character, so "WCM-1.2.3" gives "WCM" and "1.2.3". Other strings take the
					// firmware from index 3 and drop the last character, so "ABC1.0.0x" gives
					// "ABC" and "1.0.0". A string too short for these cuts throws, and the
					// exception is swallowed before anything is written to preferences.
					int subLen = data.length > 17 ? 17 : data.length;
					String info = new String(data, 0, subLen);

					if (info.startsWith("WCM") || info.startsWith("WCA")
							|| info.startsWith("WCQ")
							|| info.startsWith("WCF")){
						deviceModel = info.substring(0,3);
						firmwareVersion = info.substring(4);
					} else {
						deviceModel = info.substring(0,3);
						firmwareVersion = info.substring(3, info.length() - 1);
					}
					prefs.edit().putString("device.model", deviceModel).commit();
					prefs.edit().putString("device.firmware", firmwareVersion).commit();

					if (Features.isAmapEnabled(appContext)) {
						try {
							sendDeviceMeta(appContext);
						} catch (Exception e) {
							e.printStackTrace();
							Alerts.fail();
						}
					}
				} catch (Exception e) {
				}
				break;
			}
			case 33:
				Log.d(TAG, "[receiveData] audio bitrate: "+param1);
				break;
			case 60:
				Log.d(TAG, "[receiveData] brightness: "+param1);
				// Wakes fetchBrightness, which waits on brightnessLatch for this reply.
				state.brightness = param1;
				brightnessLatch.countDown();
				break;
			case 240:
				try {
					// Decoded with the platform default charset. A null array throws inside the
					// try, which only prints the stack trace.
					wifiSsid = new String(data);
					XLog.debug(TAG, "[receiveData] SSID: "+wifiSsid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8888: {
				XLog.debug(TAG, "Device unplugged!");
				break;
			}
			case 57: {
				XLog.debug(TAG, "->> [T]");
				break;
			}
			case 58:
				// Only 0 (no frame) and -1 (failure) are reported, both as 'getframe' with status
				// 0; other values pass silently.
				if (param1 == 0) {
					XLog.debug(TAG, "->> No frame found!");
					notifyListeners("getframe", 0);
				} else if (param1 == -1) {
					XLog.debug(TAG, "->> Get frame failed!");
					notifyListeners("getframe", 0);
				}
				break;
			default:
				break;
		}

		dispatchData(action, param1, data, length);
	}

	/**
	 * Needs initLocationTracker to have run first, which onCreate does just before.
	 */
	boolean startLocationTracker() {
		XLog.debug(TAG, "startLocationTracker");
		locationTracker.start(this);

		return true;
	}

	// Called from native code
	@Keep
	void renderFrame(VideoRenderer.I420Frame frame) {
		long now = System.currentTimeMillis();

		// The first frame after connecting marks preview as started, which lets onStartCommand
		// route intents, and asks the device for its status.
		if (!state.previewStarted) {
			state.previewStarted = true;
			queryDeviceStatus();
		}

		// thumbnail from camera
		if ((frame != null) && (frame.frameType == 3)) {
			XLog.debug("XUFSCameraService", "got thumbnail " + frame.width);

			if (listener != null) {
				listener.onFrame(frame);
			}
			return;
		}

		int width = frame.width;

		// Copies the three planes back to back into yuvBuffer and converts them into nv21Buffer,
		// only for camera 0, when listeners exist and preview skipping is off.
		if (!skipPreview && hasListeners() && frame.cameraId == 0) {
			now = System.currentTimeMillis();

			int y_len, u_len, v_len;

			y_len = frame.yuvPlanes[0].remaining();
			u_len = frame.yuvPlanes[1].remaining();
			v_len = frame.yuvPlanes[2].remaining();

			frame.yuvPlanes[0].get(yuvBuffer, 0, y_len);
			frame.yuvPlanes[1].get(yuvBuffer, y_len, v_len);
			frame.yuvPlanes[2].get(yuvBuffer, y_len + v_len, u_len);

			frameInProgress = true;

			now = System.currentTimeMillis();

			// Convert data format
			XUFSCameraService.nativeConvertToNV21(yuvBuffer, frame.width, frame.height, nv21Buffer);
		}

		// Type 2 frames skip the preview path and reach camera listeners only through the
		// converted buffer.
		if (frame.frameType != 2) {
			dispatchPreviewFrame(frame);
		}

		if (nv21Buffer != null && hasListeners() && frame.cameraId == 0) {
			processFrame(nv21Buffer, frame.width, frame.height, frame.frameType);
		}

		frameInProgress = false;
	}

	/**
	 * Counts the satellites in the current GPS status; if getGpsStatus itself is refused for lack
	 * of permission, the result is 0.
	 */
	int countSatellites() {
		int count = 0;
		try {
			for (GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites()) {
				count++;
			}
		} catch (SecurityException e) {
		}
		return count;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			countSatellites();
		}
	}

	/**
	 * Converts the new location's speed with GeoUtils.toKmh, rounds it to two places and sends it
	 * with the coordinates to the camera. Failures are ignored so that tracking continues.
	 */
	@Override
	public void onUpdateLocation(Location oldLocation, long oldTime, Location newLocation, long newTime) {
		XLog.debug(TAG, "onUpdateLocation");

		if (oldLocation != null) {
			XLog.debug(TAG, "Update(old): " + oldLocation.getLongitude() + " " + oldLocation.getLatitude());
		}
		if (newLocation != null) {
			XLog.debug(TAG, "Update(new): " + newLocation.getLongitude() + " " + newLocation.getLatitude());
			try {
				double speed = GeoUtils.round(GeoUtils.toKmh(newLocation.getSpeed()), 2);
				sendGpsData(newLocation.getLongitude(), newLocation.getLatitude(), speed);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates a new tracker on each call. The GPS status listener is added only when the GPS
	 * provider is enabled, and a missing permission is printed rather than thrown.
	 */
	boolean initLocationTracker() {
		Log.d("XUFSCameraService", "initLocationTracker");
		locationTracker = new LocationTracker(this);

		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (enabled) {
			try {
				locationManager.addGpsStatusListener(this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * A state above 0, as in the automatic launch after the camera opens, needs the plugplay
	 * preference, while state 0 always launches. The shared mainIntent is reused, so each call
	 * overwrites its xcdvr.state extra.
	 */
	void launchMainActivity(int state) {
		boolean launchOnExit = prefs.getBoolean("prefs.plugplay", false);

		if (state > 0 && !launchOnExit) {
			return;
		}

		if (mainIntent == null) {
			return;
		}
		XLog.debug(TAG, "mainIntent: "+mainIntent.toString());
		mainIntent.putExtra("xcdvr.state", state);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			startActivity(mainIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The 'extra' boolean selects the 1 ms poll in runCameraLoop when preview is off; a missing
	 * extra means false.
	 */
	public void setFastPolling(Intent intent) {
		fastPolling = intent.getBooleanExtra("extra", false);
		Log.e(TAG, "|PPPP| -> "+fastPolling);
	}

	/**
	 * Returns 0 with no location, otherwise the speed in km/h rounded to two places.
	 */
	public double getSpeed() {
		double speed = 0;
		try {
			Location location = locationTracker.getLastLocation();

			if (location != null) {
				speed = location.getSpeed();
				speed = GeoUtils.round(GeoUtils.toKmh(speed), 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return speed;
	}

	/**
	 * Needs a connection and a positive timestamp, otherwise listeners get 'getframe' with status
	 * 0. The timestamp becomes eight bytes: year minus 2000, month 1 to 12, day, hour, minute,
	 * second, then a fixed 10 and a fixed 1. March gives a month byte of 3, because Calendar
	 * months start at 0.
	 */
	public boolean handleGetFrame(Intent intent) {
		boolean result = false;

		if (!state.connected) {
			notifyListeners("getframe", 0 );
			return false;
		}

		long timestamp = intent.getLongExtra("timestamp", 0);
		if (timestamp <= 0) {
			notifyListeners("getframe", 0 );
			return false;
		}

		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);

		// year - 2000 fits a byte only up to 127; larger differences wrap to negative values.
		byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
		byte month = (byte) (calendar.get(Calendar.MONTH)+1);
		byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
		byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		byte minute = (byte) (calendar.get(Calendar.MINUTE));
		byte sec = (byte) calendar.get(Calendar.SECOND);
		byte frmCounter = 10;
		byte camera = 1;

		Log.d("XCDVR", "[SVC->CAM] send frame command, arg: "
				+ String.format(Locale.ENGLISH,"%02d-%02d-%02d %02d:%02d:%02d.%02d",
				year, month, day, hour, minute, sec, frmCounter));

		byte[] frameTime = new byte[]{year, month, day, hour, minute, sec, frmCounter, camera};
		XUFSCameraService.sendCommand2(58, 0, 8, frameTime);
		result = true;

		return result;
	}

	/**
	 * Replies to the navigation app's device-info request with a fixed product description. The
	 * model falls back to "H06" while no firmware reply has set one, and cameraName drops every
	 * "H", so "H06" gives "xcdvr0h06". A failed send shows an error toast.
	 */
	@SuppressLint("WrongConstant")
	public void sendDeviceMeta(Context context) {
		XLog.debug(TAG, "------[AMAP] send device meta");

		String productName = "GSJ";
		String productModel = (deviceModel == null || deviceModel.equals("X-01")) ? "H06" : deviceModel;
		String cameraName = "xcdvr0h" + productModel.replace("H", "");

		Intent intent = new Intent("AUTONAVI_STANDARD_BROADCAST_RECV");

		intent.putExtra("KEY_TYPE", 12116);
		intent.putExtra("productName", productName);
		intent.putExtra("productModel", productModel);
		intent.putExtra("cameraName", cameraName);
		intent.putExtra("cameraConnect", "usb");
		intent.putExtra("cameraDisplay", "1280x720");
		intent.putExtra("imu", "");
		intent.putExtra("apkName", "com.example.android.apps.xcdvr1");
		intent.putExtra("serviceAction", "com.example.xiot.device.xgdarcamera");
		intent.putExtra("common", true);
		intent.setComponent(new ComponentName("com.autonavi.amapauto", "com.autonavi.amapauto.adapter.internal.AmapAutoBroadcastReceiver"));
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Hidden flag that lets the broadcast reach background receivers
			intent.addFlags(0x01000000);
		}
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			showToast("***Error***" + e.getMessage());
		}
	}

	/**
	 * Posts the navigation configuration broadcast 100 ms later on the handler.
	 */
	void sendNaviConfig(final Context context) {
		XLog.debug(TAG, "------[AMAP] send AR navigation config");

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent();
					intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
					intent.putExtra("KEY_TYPE", 12112);
					intent.putExtra("EXTRA_NAVI_TYPE", 1);
					intent.putExtra("EXTRA_CRUISE_TYPE", 1);
					context.sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 100);
	}

	/**
	 * Replaced by each fetchBrightness call; receiveData counts down whichever latch is current.
	 */
	CountDownLatch brightnessLatch = new CountDownLatch(1);

	/**
	 * Runs on the handler's thread: it sends the query, waits at most 300 ms for the reply, then
	 * gives the client the state, which still holds the old brightness if the reply was late.
	 */
	void fetchBrightness() {
		brightnessLatch = new CountDownLatch(1);
		handler.post(new Runnable() {
			@Override
			public void run() {
				XLog.debug(TAG, "get brightness");

				XUFSCameraService.sendCommand2(60, 0, 0, null);

				try {
					brightnessLatch.await(300, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					XLog.debug(TAG, "get brightness error");
					e.printStackTrace();
				}

				if (listener != null) {
					XLog.debug(TAG, "got brightness");
					listener.onState(state);
				}
			}
		});
	}

	public boolean setRecordTime(int time) {
		XUFSCameraService.sendCommand2(12, time, 0, null);
		return true;
	}

	/**
	 * When idle and no restart is asked for, the value is sent at once. Otherwise recording is
	 * stopped, and one second later the value is sent and recording restarts.
	 */
	public boolean switchCamera(int camera, boolean restart) {
		final int col = camera;
		if (!state.recording && !restart) {
			setRecordTime(camera);
		} else {
			stopRecordingNow();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setRecordTime(col);
					startRecordingNow();
				}
			}, 1000);
		}
		return true;
	}

	/**
	 * With force or an active recording, recording is stopped and the resume command follows one
	 * second later; otherwise the command is sent at once.
	 */
	public boolean restartDevice(boolean force) {
		if (!force && !state.recording) {
			resumeDevice();
		} else {
			stopRecordingNow();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resumeDevice();
				}
			}, 1000);
		}
		return true;
	}

	public boolean resumeDevice() {
		XUFSCameraService.sendCommand2(0x11, 0, 0, null);
		return true;
	}

	/**
	 * A static queue shared by all instances; the instanceof test drops null requests.
	 */
	static class RequestQueue {
		static Queue<CaptureRequest> queue = new LinkedList<>();

		public static void enqueue(CaptureRequest request) {
			if (request instanceof CaptureRequest) {
				queue.add(request);
			}
		}
	}

	/**
	 * takeSnapshot sets type 1 and beginRecording sets type 2; arg holds the recording duration.
	 */
	class CaptureRequest {
		public int type;
		public String path;
		public int arg;
	}

	boolean isRunning() {
		return running;
	}

	void tryFindDevice() {
		XLog.debug(TAG, "tryFindDeviceAndRunning");
		deviceFinder.find();
	}

	/**
	 * Reads the static field once, so a concurrent setListener(null) cannot clear it between the
	 * check and the call.
	 */
	void notifyListenerStatus() {
		DeviceListener current = listener;
		if (current != null) {
			current.onStatus(2);
		}
	}

	void ensureCameraRunning() {
		if (running) {
			return;
		}
		startCameraThread();
	}

	/**
	 * Fires when at least 7200 seconds have passed, posting message 2 so the client gets status 2,
	 * then restarts the count.
	 */
	void checkTwoHourCounter() {
		if (System.currentTimeMillis() / 1000 - lastCheckTime >= 2 * 60 * 60) {
			XLog.info(TAG, "Counter: 2 hrs");
			handler.sendEmptyMessage(2);
			updateCounter();
		}
	}

	/**
	 * Sends the phone's local time as six bytes: year minus 2000, month 1 to 12 (Calendar months
	 * start at 0), day, hour, minute and second. All the initial array values are overwritten.
	 * Returns false only if sending throws.
	 */
	public boolean setDeviceTime() {
		XLog.debug(TAG, "Set date time.");

		byte[] dt = new byte[]{17, 6, 1, 8, 9, 10};
		Calendar now = Calendar.getInstance();
		dt[0] = (byte) (now.get(Calendar.YEAR) - 2000);
		dt[1] = (byte) (now.get(Calendar.MONTH) + 1);
		dt[2] = (byte) (now.get(Calendar.DAY_OF_MONTH));
		dt[3] = (byte) now.get(Calendar.HOUR_OF_DAY);
		dt[4] = (byte) (now.get(Calendar.MINUTE));
		dt[5] = (byte) now.get(Calendar.SECOND);

		XLog.debug(TAG, String.format("set date time= %04d_%02d_%02d  %02d:%02d:%02d",
				dt[0], dt[1], dt[2], dt[3], dt[4], dt[5]));

		try {
			XUFSCameraService.sendCommand2(0x13, 0, dt.length, dt);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void setMediaCallback(XPlayer.InfoListener callback) {
		mediaCallback = callback;
	}

	/**
	 * Posted to the handler so that callers on native or worker threads can show a toast.
	 */
	void showToast(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	void showToastRes(final int res_id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, res_id, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Opens and starts the recorder only when the static recording flag is clear, then sets the
	 * flag.
	 */
	void beginRecording(String filename, int duration) {
		if (!recording) {
			recorder.openRecorder(filename, duration);
			recorder.startRecording();
			recording = true;
		}

		CaptureRequest request = new CaptureRequest();
		request.type = 2;
		request.path = filename;
		request.arg = duration;
	}

	/**
	 * The first snapshot after the flag clears resets pendingPaths, and each call queues a type 1
	 * request for the path.
	 */
	void takeSnapshot(String filename) {
		XLog.debug("XUFSCameraService", "Sanpshot");

		if (!snapshotting) {
			snapshotting = true;
			pendingPaths = new String[]{"", ""};
		}

		CaptureRequest request = new CaptureRequest();

		request.type = 1;
		request.path = filename;

		RequestQueue.enqueue(request);
	}

	String findDevice() {
		XLog.debug(TAG, "skip findDevice-->");
		return null;
	}

	/**
	 * Of the registered actions, only ACTION_TIME_CHANGED resets the device clock; timezone and
	 * locale changes reach the switch without a matching case.
	 */
	BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = "";
			if (intent != null) {
				action = intent.getAction();
			}
			switch (action) {
				case Intent.ACTION_TIME_CHANGED:
				case Intent.ACTION_DATE_CHANGED:
					XLog.warn("XUFSCameraService", "Time changed.");
					setDeviceTime();
					break;
			}
		}
	};

	/**
	 * Only KEY_TYPE 12116 requests trigger sendDeviceMeta; 12113 and all other types are ignored.
	 */
	BroadcastReceiver naviReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int KEY_TYPE = intent.getIntExtra("KEY_TYPE", 0);
			int mCurrentState = intent.getIntExtra("EXTRA_STATE", 0);
			if (KEY_TYPE != 12113) {
				if (KEY_TYPE == 12116) {
					XLog.debug(TAG, "------[AMAP] request device info");
					sendDeviceMeta(context);
				}
			}
		}
	};
}
