package app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.dvr.ListenerTask;
import app.dvr.CameraServiceClient;
import app.dvr.CameraSettings;
import app.dvr.DvrService;
import app.dvr.FeatureStateListener;
import audio.Resolution;
import display.GLViewRegistry;

import com.calrodor.android.apps.adas1.ADAS1;
import com.calrodor.android.media.SurfaceRenderer;
import com.calrodor.android.media.VideoSurface;
import com.calrodor.android.view.XGLView;
import com.calrodor.android.xcdvr1.XUFSCamera;

/**
 * Sends camera commands through XUFSCamera and keeps the audio preference. A null activity is
 * rejected at construction.
 */
public final class CameraController
{
    public final BaseActivity activity;

    public final CameraServiceClient serviceConnection = new CameraServiceClient();

    public final SharedPreferences prefs;

    public CameraController(final BaseActivity app)
    {
        super();
        if (app == null)
        {
            throw new NullPointerException();
        }
        this.activity = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * True only when a service status exists and its mic flag is set.
     */
    public boolean isReady()
    {
        final CameraSettings t = serviceConnection.status;
        return (t != null)?t.micEnabled:false;
    }

    /**
     * Throws IllegalStateException when the service is not connected. The preference is written
     * only after the command is sent.
     */
    public void setAudioEnabled(final boolean enabled)
    {
        final CameraServiceClient t = serviceConnection;
        final DvrService service = (DvrService) t.connectedService.get();
        if (service != null)
        {
            service.camera.getClass();
            XUFSCamera.sendCommand2(13, enabled ? 1 : 0, 0, null);
        }  else
        {
            throw new IllegalStateException("Service is not connected");
        }
        prefs.edit().putBoolean("prefs.audio", enabled).commit();
    }

    /**
     * Passing null clears the renderer. Otherwise a GLES 2 surface is created and sized to the
     * first listed resolution.
     */
    public void setPreviewView(final XGLView previewView)
    {
        GLViewRegistry.register(previewView);
        if (previewView != null)
        {
            previewView.setEGLContextClientVersion(2);
            VideoSurface.instance = new VideoSurface(previewView);
            final SurfaceRenderer renderer = CameraServiceClient.renderer = VideoSurface.getRenderer();
            final Resolution resolution = CameraServiceClient.frameSizes[0];
            renderer.setSize(resolution.width, resolution.height);
        }
        else
        {
            CameraServiceClient.renderer = null;
        }
    }

    /**
     * The listener is swapped under the client's lock. If the camera is active, the listener is
     * then told the current state at once.
     */
    public void setListener(final FeatureStateListener listener)
    {
        final CameraServiceClient t = serviceConnection;
        synchronized (t.lock)
        {
            t.featureListener = listener;
        }
        final CameraSettings settings = t.status;
        if (settings != null)
        {
            boolean active = settings.active;
            if (active && (listener != null))
            {
                listener.onFeatureStateChanged(active,
                    settings.micEnabled,
                    settings.hdrEnabled,
                    settings.motionDetect,
                    settings.loopRecord,
                    settings.channelCount > 1,
                    settings.locked);
            }
        }
    }

    /**
     * Command 0x06 carries code in its low bits, plus 0x8000 for mode 1 and 0x4000 for a nonzero
     * which. For example, which=1, mode=1, code=3 gives 0xC003, while which=0, mode=0 sends code
     * unchanged.
     */
    public void setCameraMode(final int mode, final int code, final int which)
    {
        final CameraServiceClient t = serviceConnection;
        t.cameraService.camera.getClass();
        XUFSCamera.sendCommand2(
            0x06,
            (which == 0)? (code | ((mode == 1)?0x8000:0))  : (code | ((mode == 1)?0xc000:0x4000)), 0, null);
    }

    /**
     * With a connected service the worker is removed now. Otherwise an action is queued under the
     * pending list's lock.
     */
    public void attachAdas(final ADAS1 controller)
    {
        final CameraServiceClient t = serviceConnection;
        if (t.cameraService != null)
            DvrService.removeWorker(controller);
        else
            synchronized (t.pendingItems)
            {
                t.pendingItems.add(new ListenerTask(t, controller, 1));
            }
    }
}
