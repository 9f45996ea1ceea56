/*
 * Runs lane and vehicle warning processing on camera frames and draws its overlay onto a view. A
 * process-wide singleton from getInstance sets up the ADASInterface engine, and a stored on/off
 * preference gates start(). Frames arrive through onImageAvailable only while running and go into
 * a one-slot static queue for the worker thread that start() launches. processData runs one frame
 * through the engine and draws the result into a shared 1280x720 bitmap, which is posted to the
 * view on its activity's UI thread. Drawing happens only between onResume and onPause, and stop()
 * clears the running flag and the view image.
 */
package com.calrodor.android.apps.adas1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.fenrino.adas.ADASInterface;
import com.fenrino.adas.LicenseInterface;

import app.adas.core.AdasProcessingThread;
import app.adas.core.BackgroundTask;
import app.adas.core.LicenseTarget;
import app.adas.core.SpeedFrame;

import app.dvr.FrameListener;

import audio.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class ADAS1 implements FrameListener {

    /**
     * Singleton created by getInstance; it is static, so it outlives any one Activity or service
     * that asks for it.
     */
    public static ADAS1 instance=null;
    public static ADASInterface adasInterface;
    public ADASView1 view;
    public Context context;
    public Bitmap bitmap=null;
    public boolean initialized = false;
    /**
     * Volatile so that writes from start() and stop() are visible to other threads that read it,
     * such as the frame callback.
     */
    public volatile boolean running = false;
    /**
     * Capacity one, set in initialize: it holds at most one pending frame, so processFrame drops
     * new frames while one is waiting.
     */
    public static LinkedBlockingQueue<SpeedFrame> frameQueue;

    public final SharedPreferences prefs;


    /**
     * Counters reset by start(); processFrame updates the received and dropped counts and logs all
     * three.
     */
    public static int receivedFrames = 0;
    public static int droppedFrames = 0;
    public static int processedFrames = 0;
    /**
     * Looked up by reflection once, when the class loads; it is null when ADASInterface has no
     * setAudioFocus(boolean), and then setAudioFocus only logs.
     */
    public static final Method setAudioFocusMethod = AppUtils.findMethod(ADASInterface.class, "setAudioFocus", boolean.class);

    public static void setAudioFocus(ADASInterface adasInstance, boolean requested)
    {
        if (setAudioFocusMethod != null) {
            Object[] args = new Object[] {requested};
            try {
                setAudioFocusMethod.invoke(adasInstance, args);
            } catch (InvocationTargetException e) {
                // Unwrap so the caller sees the engine's own exception: runtime exceptions and
                // errors are rethrown unchanged, and checked ones are wrapped in a
                // RuntimeException. These throws are not caught by the catch clause below.
                Throwable cause = e.getTargetException();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (Exception e) {
                // Reflection failures such as illegal access or wrong arguments are logged and
                // ignored.
                Log.w("e", String.format("Unable to invoke method %s.%s",
                        setAudioFocusMethod.getDeclaringClass().getSimpleName(),
                        setAudioFocusMethod.getName()), e);
            }
        } else {
            Log.d("ADAS1", "Skip ADAS->setAudioFocus :(");
        }
    }

    public void setVoiceMixed(boolean yes)
    {
        // Only logs the inverted value; it does not call setAudioFocus.
        Log.d("ADAS1", "ADAS->setAudioFocus " + !yes);
    }

    public static ADAS1 getInstance(Context context) {
        if (instance == null) {
            instance = new ADAS1(context);
            instance.initialize();
        }
        // A non-Activity caller, such as a service, takes over the stored context and triggers
        // start(), which still does nothing unless the on/off preference is set. prefs stays bound
        // to the first context.
        if (!(context instanceof Activity)) {
            instance.context = context;
            instance.start();
        }
        return instance;
    }

    public ADAS1(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final void initialize() {

        adasInterface = new ADASInterface(context);
        adasInterface.warningMode = 1;

        ADASInterface.enableLaneDetection();
        ADASInterface.enableVehicleDetection();

        adasInterface.warning.loadSounds();

        adasInterface.initialized = true;

        // Warnings start with a threshold of 20, which setSpeedThreshold can change later.
        adasInterface.warning.speedThreshold = 20;
        adasInterface.warningMode = 1;

        adasInterface.enableFvd();
        // The bitmap is allocated once and reused by every draw, but the queue is replaced on each
        // call, which drops any pending frame.
        if (bitmap==null) {
            bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        }
        frameQueue = new LinkedBlockingQueue<>(1);
        initialized = true;
    }

    public void setView(ADASView1 view) {
        this.view = view;
    }

    public void setCallback(LicenseTarget target) {
    }

    public void tryToEnable(LicenseTarget target) {
        new Thread(new BackgroundTask(this, target, 0)).start();
    }

    public void setDebug(boolean enable) {
    }

    public boolean checkLicense() {

        // Before initialize() the engine is null, so the license is reported as missing without
        // querying it.
        if (adasInterface != null) {
            return isLicensed();
        } else {
            return false;
        }
    }

    public String getLicDeviceId() {
        return LicenseInterface.getDeviceId();
    }

    public boolean isEnabled() {
        return isLicensed();
    }

    public boolean isLicensed() {
        boolean result = LicenseInterface.isLicensed(this.context);
        Log.d("ADAS1", "device lic: "+result);
        return result;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void onActionDone(String action, int status) {
        Log.d("ADAS1","onActionDone: "+action + " result: "+status);
    }

    public void processData(byte[] frameData, double speed){

        Log.d("ADAS1", "process " + speed);

        double[] speedRes = new double[256];
        int result = adasInterface.processFrame(frameData, speed, speedRes);
        // A non-positive result means there is nothing to draw; for example, 0 only logs, and the
        // view keeps the previous overlay.
        if ( result <= 0) {
            Log.d("ADAS1", "ADAS process return " + result);
        } else {
            if (this.view != null && resumed ) {
                // Clear to fully transparent (color 0) before drawing, because the same bitmap is
                // reused for every frame.
                bitmap.eraseColor(0);
                Log.v("ADAS1", "ADAS Draw");
                adasInterface.drawOverlay(bitmap);
                // Views may only be touched on the UI thread, so the bitmap reaches the view
                // through the activity's runOnUiThread.
                view.activity.runOnUiThread(new BackgroundTask(view, bitmap, 1));
            } else {
                Log.v("ADAS1", "No ADAS display.");
            }

        }
        return;
    }


    public boolean resumed=false;
    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }


    public void setEnable(boolean value) {
        // Turning on initializes the engine lazily; turning off leaves it initialized.
        if (value && !initialized) {
            initialize();
        }
        Log.e("ADAS1", "mView = " + view);
        if (view != null) {
            view.setVisibility(value?View.VISIBLE:View.INVISIBLE);
        }
        // The preference is written before start(), which reads it, so turning it on for the
        // first time starts processing at once.
        prefs.edit().putBoolean("prefs.adas.onoff", value).commit();
        if ( value) {
            start();
        } else {
            stop();
        }
    }

    public void onFrameAvailable(byte[] frameData, int width, int height, int format) {
    }

    public void onAudioAvailable(byte[] audioData) {
        // IGNORED
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onImageAvailable(byte[] frameData, int width, int height, int camera, double speed) {
        if (running) {
            processFrame(frameData, speed);
        }
    }

    public void processFrame(byte[] frameData, double speed){
        Log.d("ADAS1", "ADAS processFrame " + frameData.length);
        receivedFrames++;

        // Drop rather than block: if the previous frame has not been taken yet, this one is
        // counted as dropped and discarded, so the camera callback never waits.
        if (frameQueue.size() > 0) {
            droppedFrames++;
            return;
        } else {
            SpeedFrame frame = new SpeedFrame(frameData, speed);
            // deliver to worker thread
            frameQueue.offer(frame);
        }
        Log.d("ADAS1", String.format(Locale.ENGLISH, "received: %d, processed: %d dropped: %d",
                receivedFrames, processedFrames, droppedFrames));

        return;
    }

    public void start() {
        // The stored on/off preference, default off, gates every start, including the one from
        // getInstance.
        if (!prefs.getBoolean("prefs.adas.onoff", false)) {
            return;
        }
        Log.d("ADAS1", "adas [start]");
        // The running check keeps a second start() from launching a second worker. The flag is set
        // before the thread starts, so frames are accepted at once.
        if (!running) {
            // Reset
            receivedFrames = 0;
            droppedFrames = 0;
            processedFrames = 0;
            // service loop
            this.running = true;
            (new AdasProcessingThread(this)).start();
        }
    }

    public void stop() {
        // Only clears the flag, so onImageAvailable stops queuing frames, and blanks the view by
        // setting resource 0.
        this.running = false;
        if (this.view != null) {
            this.view.setImageResource(0);
        }
    }

    public void setSpeedThreshold(int kmh) {
        // Ignored until initialize() has created the engine.
        if (adasInterface!=null) {
            adasInterface.warning.speedThreshold = kmh;
        }
    }
}
