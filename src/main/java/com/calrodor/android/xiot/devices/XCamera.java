/*
 * Wraps a CameraController, registers itself for the controller's callbacks, and forwards most
 * setters and queries to it. Decoded I420 frames come back through onFrame. renderFrame then draws
 * each frame on the main renderer or the picture-in-picture renderer, chosen by the frame's camera
 * id. Raw frame data and state changes are passed on to the application's FrameCallback and
 * StateListener. The renderers and their frame sizes are static, so every instance shares them.
 * setPreviewDisplay must supply a view before frames can be drawn, and refreshCameraId keeps
 * currentCameraId in step with the controller so frames are routed correctly.
 */
package com.calrodor.android.xiot.devices;

import android.content.Context;

import com.calrodor.android.media.RendererGui;
import com.calrodor.android.media.VideoRenderer;
import com.calrodor.android.view.XGLView;
import com.calrodor.android.xiot.devices.CameraController.DataListener;
import com.calrodor.android.xiot.devices.CameraController.EventListener;
import com.calrodor.android.xiot.devices.CameraController.ModeListener;
import com.calrodor.android.xiot.devices.CameraController.SettingsListener;
import com.calrodor.android.xiot.devices.CameraController.SnapshotListener;

import java.io.IOException;

import lib.core.util.log.Logger;

public class XCamera implements DataListener, ModeListener {


    private static final String TAG = "XCamera";

    public interface DeviceListener {
        void onData(byte[] buff, int width, int height, int format, double ts);

        void onStatus(int flags);

        void onMessage(String msg, int type);
    }

    public interface FrameCallback {
        void onFrameData(byte[] data, int len);
    }

    public interface StateListener {
        void onStateChanged(boolean ready, boolean active, boolean paused, boolean hasSound, boolean mute, boolean capture, boolean torch);
    }

    private FrameCallback frameCallback;
    private StateListener stateListener;

    /**
     * These hold the last frame sizes given to each renderer. An incoming frame of a different
     * size, e.g. 1920x1080 after the 1280x720 default, updates these fields and resizes the
     * renderer once.
     */
    static int previewWidth = 1280, previewHeight = 720;
    static int pipWidth = 720, pipHeight = 480;

    /**
     * Pauses the GL view before stopping the controller's preview; it is reached only through
     * pausePreview.
     */
    private final void stopPreview() {
        Logger.debug(TAG, "[_stopPreview]");
        if (this.glView != null) {
            this.glView.onPause();
        }
        if (cameraController != null) {
            cameraController.stopPreview();
        }
    }

    /**
     * A frame goes to picture-in-picture only when it comes from a camera other than
     * currentCameraId, the secondary view is enabled, and the controller is not suspended.
     * Otherwise it goes to the main renderer. For example, with currentCameraId 0 a frame with
     * cameraId 1 is drawn in the small view, but with secondaryEnabled false it is drawn full
     * size.
     */
    private void renderFrame(VideoRenderer.I420Frame i420Frame) {
        // Frames from a camera other than the current one go to the picture-in-picture renderer
        if (currentCameraId != i420Frame.cameraId && secondaryEnabled && !cameraController.isSuspended()) {
            if (pipRenderer == null) {
                return;
            }
            // While the controller is frozen, secondary frames are dropped, but frames for the
            // main renderer are still drawn.
            if (cameraController.isFrozen()) {
                return;
            }

            // The renderer is resized only when the size changes, not on every frame.
            if (i420Frame.width != pipWidth || i420Frame.height != pipHeight) {
                pipWidth = i420Frame.width;
                pipHeight = i420Frame.height;
                pipRenderer.a(pipWidth, pipHeight);
            }
            pipRenderer.b(i420Frame);
        } else {
            // The main renderer stays null until setPreviewDisplay receives a non-null view, so
            // earlier frames are logged and dropped.
            if (renderer == null) {
                Logger.error(TAG, "renderer == null :(");
                return;
            }
            if (i420Frame.width != previewWidth || i420Frame.height != previewHeight) {
                previewWidth = i420Frame.width;
                previewHeight = i420Frame.height;
                renderer.a(previewWidth, previewHeight);
            }
            renderer.b(i420Frame);
        }
    }

    /**
     * Stops the controller, then drops it: methods that check for it become no-ops, and
     * isCapturing, isPaused and isMuted return false.
     */
    public final void release() {
        clearState();
        this.started = false;
        stop();
        // The reference is dropped only after stop(), because stop() does nothing once
        // cameraController is null.
        cameraController = null;
    }

    public void start() {
        cameraController.start();
    }

    public void stop() {
        if (cameraController == null) return;
        cameraController.stop();
    }

    public void setZoom(int zoom) {
        cameraController.setZoom(zoom);

    }

    public void setAutoFocus(boolean b) {
        if (cameraController == null) return;

        cameraController.setAutoFocus(b);
    }

    public void setBrightness(int lightLevel) {
        if (cameraController == null) return;
        // Values outside 0..100 are ignored without notice; e.g. 101 leaves the brightness
        // unchanged.
        if (lightLevel < 0 || lightLevel > 100) return;
        cameraController.setBrightness(lightLevel);
    }

    public void setSettingsListener(SettingsListener listener) {
        cameraController.setSettingsListener(listener);
    }

    public void setMirrored(boolean doFlip) {
        cameraController.setMirrored(doFlip);
    }

    public void setSecondaryEnabled(boolean b) {
        // This flag is read by renderFrame to decide picture-in-picture routing, and startPreview
        // sets it back to true.
        this.secondaryEnabled = b;
    }

    public void setEventListener(EventListener listener) {
        cameraController.setEventListener(listener);
    }

    public final void setFrameCallback(FrameCallback callback) {
        Logger.info(TAG, "setPreviewCallback");
        // onFrameData forwards raw frames to this callback; passing null stops the forwarding.
        frameCallback = callback;
        frameInProgress = false;
        renderPending = false;
        if (callback != null) {
            frameCallbackSet = false;
        }

        setPreviewEnabled(callback != null, false);
    }

    private final void setPreviewEnabled(boolean b, boolean b1) {

    }

    public final void setPreviewDisplay(XGLView xglView) throws IOException {
        Logger.debug(TAG, "setPreviewDisplay " + xglView);
        // The view is set to OpenGL ES 2 and registered with RendererGui before the renderers are
        // created for it.
        glView = xglView;
        if (xglView != null) {
            glView.setEGLContextClientVersion(2);
            RendererGui.setView(glView);
            // Replaces the static renderers, so the display set last applies to every instance.
            // The main renderer gets the region (0, 0, 100, 100) and the pip renderer (64, 65, 25,
            // 25).
            renderer = RendererGui.createRenderer(0, 0, 100, 100);
            // New renderers start at the last known frame sizes, so a first frame of the same size
            // causes no resize.
            renderer.a(previewWidth, previewHeight);

            // usePip starts true and is never reassigned in this class, so a non-null view always
            // gets a pip renderer.
            if (usePip) {
                pipRenderer = RendererGui.createRenderer(64, 65, 25, 25);
                pipRenderer.a(pipWidth, pipHeight);
            }
        } else {
            // A null view clears both renderers, and later frames are dropped in renderFrame.
            renderer = null;
            pipRenderer = null;
        }
    }

    public void setCameraIndex(int index) {
        cameraController.setCameraIndex(index);
    }

    public final void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setSnapshotListener(SnapshotListener listener) {
        cameraController.setSnapshotListener(listener);
    }

    public void setMuted(boolean flag) {
        cameraController.setMuted(flag);
    }

    public void resetPreview() {
        if (cameraController == null) return;
        cameraController.resetPreview();
    }

    public void setOverlay(int type, int color, int fontSize) {
        cameraController.setOverlay(type, color, fontSize);
    }

    private final void clearState() {

    }

    /**
     * Starting the preview also starts recording. The controller receives start, startPreview,
     * startRecording and resumeRecording in that order after the GL view resumes.
     */
    public final void startPreview() {
        Logger.debug(TAG, "[startPreview]");
        if (glView != null) {
            glView.onResume();
        }

        if (cameraController != null) {
            setSecondaryEnabled(true);

            cameraController.start();
            cameraController.startPreview();
            cameraController.startRecording();
            cameraController.resumeRecording();
            Logger.debug(TAG, "[startRecording]");
        }
    }

    public void resumeRecording() {
        if (cameraController == null) return;
        cameraController.resumeRecording();
    }

    public void switchCamera() {
        cameraController.switchCamera();
    }

    public final void pausePreview() {
        stopPreview();
        this.started = false;
    }

    public void refreshCameraId() {
        // currentCameraId starts at 0 and is updated only here, so after a camera change this must
        // be called for renderFrame to tell the primary camera's frames from secondary ones.
        if (cameraController != null) {
            cameraController.refreshCameraId();
            currentCameraId = cameraController.getCameraId();
        }
    }

    public boolean isCapturing() {
        if (cameraController != null) {
            return cameraController.isCapturing();
        }
        return false;
    }

    public void setMode(int mode) {
       cameraController.setMode(mode);
    }

    @Override
    public void onFrameData(byte[] data, int len) {
        if (frameCallback != null) {
            frameCallback.onFrameData(data, len);
        }
    }

    @Override
    public void onStateChanged(boolean b, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6) {
        if (stateListener != null) {
            stateListener.onStateChanged(b, b1, b2, b3, b4, b5, b6);
        }
    }

    @Override
    public void onStatus(int i) {

    }

    @Override
    public void onFrame(VideoRenderer.I420Frame i420Frame) {
        System.currentTimeMillis();

        // A null frame skips drawing, but the controller is still notified after the frame.
        if (i420Frame != null) {
            renderFrame(i420Frame);
        }

        if (cameraController != null) {
            cameraController.notifyFrame();
        }
    }

    public void setFrameRate(int frameRate) {
        cameraController.setFrameRate(frameRate);
    }

    /**
     * Runs when the garbage collector finalizes the instance, so the controller is stopped even if
     * release was never called.
     */
    protected void finalize() {
        release();
    }


    /**
     * Leaves cameraController null, so only the methods that check for null do anything.
     */
    XCamera() {
    }


    public XCamera(Context context) {
        // The controller calls back into this instance, which carries frames to onFrame and
        // onFrameData and state to onStateChanged.
        cameraController = new CameraController(context);

        cameraController.setDataListener(this);
        cameraController.setModeListener(this);
    }

    public void setBitrate(int bitrate) {
        cameraController.setBitrate(bitrate);
    }

    public void setTorch(boolean enabled) {
        if (cameraController == null) return;
        cameraController.setTorch(enabled);
    }

    public void reset() {
        if (cameraController == null) return;
        cameraController.reset();
    }

    private XGLView glView;
    private boolean frameInProgress;
    private boolean renderPending;
    private boolean frameCallbackSet;
    /**
     * These renderers are static and shared by every instance; setPreviewDisplay sets both of
     * them.
     */
    private static VideoRenderer.Callbacks renderer;
    private static VideoRenderer.Callbacks pipRenderer;

    private boolean started = false,
            usePip = true;

    private int currentCameraId = 0;
    private boolean secondaryEnabled = true;
    /**
     * This field is null after release or after the no-argument constructor.
     */
    CameraController cameraController;

    public void setQuality(int quality) {
        cameraController.setQuality(quality);
    }

    public String getName() {
        return cameraController.getName();
    }

    public String getVersion() {
        return cameraController.getVersion();
    }

    public String getSerialNumber() {
        return cameraController.getSerialNumber();
    }

    public String getModel() {
        return cameraController.getModel();
    }

    public void setSize(int width, int height) {
        cameraController.setSize(width, height);
    }

    public void toggleRecording() {
        cameraController.toggleRecording();
    }

    public void setColor(int color, int alpha, int volume) {
        cameraController.setColor(color, alpha, volume);
    }

    public boolean isReady() {
        return cameraController.isReady();
    }

    public boolean isPaused() {
        if (cameraController != null) {
            return cameraController.isPaused();
        }
        return false;
    }

    public boolean isMuted() {
        if (cameraController == null) return false;
        return cameraController.isMuted();
    }

    public void setWhiteBalance(int mode) {
        cameraController.setWhiteBalance(mode);
    }

    public void flush() {
        if (cameraController == null) return;
        cameraController.flush();
    }

    public void pause() {
        cameraController.pause();
    }

    public void resume() {
        cameraController.resume();
    }
}
