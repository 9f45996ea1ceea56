/*
 * Connects the UI to the camera service. It reads status from the shared CameraServiceClient,
 * sends numbered commands to the camera through XUFSCamera.sendCommand2, and stores the audio
 * setting in the default shared preferences. Feature listeners are handed to the client, and ADAS
 * controllers go to DvrService.removeWorker when a service is bound and into the client's pending
 * list otherwise. setAudioEnabled and playFile throw when no service or camera is available.
 */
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

import java.util.Objects;

public final class CameraController
{
    public final BaseActivity activity;

    public final CameraServiceClient serviceClient = new CameraServiceClient();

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
     * Not ready until the client has a status object; after that, readiness equals its
     * card-inserted flag.
     */
    public boolean isReady()
    {
        final CameraSettings settings = serviceClient.status;
        return (settings != null)?settings.cardInserted:false;
    }

    public void setAudioEnabled(final boolean enabled)
    {
        // The preference is written only after the command is sent; without a connected service
        // the method throws and the stored value stays unchanged.
        final DvrService service = (DvrService) serviceClient.connectedService.get();
        if (service != null)
        {
            Objects.requireNonNull(service.camera);
            XUFSCamera.sendCommand2(13, enabled ? 1 : 0, 0, null);
        }  else
        {
            throw new IllegalStateException("Service is not connected");
        }
        prefs.edit().putBoolean("prefs.audio", enabled).commit();
    }

    public void setPreviewView(final XGLView previewView)
    {
        // The view is registered even when it is null; a null view also clears the shared
        // renderer.
        GLViewRegistry.register(previewView);
        if (previewView != null)
        {
            previewView.setEGLContextClientVersion(2);
            VideoSurface.instance = new VideoSurface(previewView);
            final SurfaceRenderer renderer = CameraServiceClient.renderer = VideoSurface.getRenderer();
            // The renderer starts at the size of the first entry in frameSizes.
            final Resolution resolution = CameraServiceClient.frameSizes[0];
            renderer.setSize(resolution.width, resolution.height);
        }
        else
        {
            CameraServiceClient.renderer = null;
        }
    }

    public void setListener(final FeatureStateListener listener)
    {
        final CameraServiceClient client = serviceClient;
        // The listener is swapped under the client's lock, but the replay below runs outside the
        // lock, on the calling thread.
        synchronized (client.lock)
        {
            client.featureListener = listener;
        }
        final CameraSettings settings = client.status;
        if (settings != null)
        {
            boolean active = settings.active;
            // A newly set listener gets the current state at once, but only while the status is
            // active; multiChannel is true for two or more channels.
            if (active && (listener != null))
            {
                listener.onFeatureStateChanged(active,
                    settings.cardInserted,
                    settings.recording,
                    settings.micEnabled,
                    settings.eventLocked,
                    settings.channelCount > 1,
                    settings.wifiConnected);
            }
        }
    }

    /**
     * Command 0x06 carries the file id in its low bits, plus 0x8000 for type 1 (a picture) and
     * 0x4000 for a nonzero camera. For example, camera=1, type=1, fileId=3 gives 0xC003, while
     * camera=0, type=0 sends the file id unchanged.
     */
    public void playFile(final int type, final int fileId, final int camera)
    {
        // Throws before any command is sent when the bound service has no camera, and also when
        // cameraService itself is null.
        Objects.requireNonNull(serviceClient.cameraService.camera);
        XUFSCamera.sendCommand2(
            0x06,
            (camera == 0)? (fileId | ((type == 1)?0x8000:0))  : (fileId | ((type == 1)?0xc000:0x4000)), 0, null);
    }

    public void attachAdas(final ADAS1 controller)
    {
        final CameraServiceClient client = serviceClient;
        // With a bound service the controller goes straight to DvrService.removeWorker; otherwise
        // a ListenerTask is added to pendingItems under that list's lock.
        if (client.cameraService != null)
            DvrService.removeWorker(controller);
        else
            synchronized (client.pendingItems)
            {
                client.pendingItems.add(new ListenerTask(client, controller, 1));
            }
    }
}
