/*
 * Dispatches several unrelated UI, audio and camera actions through one Runnable, using the mode
 * fixed at construction to pick the action and casting target to the type that mode expects. Mode
 * 2 loops until it is interrupted or its target is null, so it needs a thread of its own; every
 * other mode returns after one action.
 */
package app.dispatch;

import android.app.Activity;

import com.calrodor.android.apps.xcdvr1.SettingsFragment2$GeneralPreferenceFragment;
import com.calrodor.android.xcdvr1.XUFSCamera;

import app.ui.AudioPlayer;
import app.ui.CallbackHolder;
import app.ui.DialogActionListener;
import app.ui.DriverAssistFragment;
import app.ui.LiveFragment;
import app.ui.PlaybackController;
import app.ui.SettingsFragment;
import app.ui.VideoPlayerFragment;
import app.dvr.CameraServiceClient;
import app.dvr.RecordedFile;

import java.util.Iterator;
import java.util.Objects;

// Runs one of several actions, chosen by mode, on the given target.
public final class ActionRunnable implements Runnable {
    /**
     * Picks the branch in run; any value without its own case, 0 included, takes the default
     * branch that drains pending items.
     */
    public final int mode;
    /**
     * Each branch casts this to the class its mode needs, so a target of another type throws
     * ClassCastException when run.
     */
    public final Object target;

    public ActionRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
                // Items run on this thread while the list's monitor is held, so other code
                // synchronized on the list waits until the drain ends.
                synchronized (((CameraServiceClient) target).pendingItems) {
                    try {
                        if (!((CameraServiceClient) target).pendingItems.isEmpty()) {
                            // Each item leaves the list before it runs, so an exception never
                            // queues an item that already ran; the rest wait for the next drain.
                            for (Iterator<Runnable> items = ((CameraServiceClient) target).pendingItems.iterator(); items.hasNext(); ) {
                                Runnable runnable = items.next();
                                items.remove();
                                runnable.run();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case 1:
                ((PlaybackController) target).duration = 1000;
                // The duration is set to 1000 even with no controller; the command is sent only
                // when a controller exists, and requireNonNull throws first if its camera is null.
                if (((PlaybackController) target).controller != null) {
                    Objects.requireNonNull(((PlaybackController) target).controller.serviceClient.cameraService.camera);
                    XUFSCamera.sendCommand2(23, 0, 0, null);
                    return;
                }
                return;
            case 2:
                // Feeds queued audio buffers to the track until an interruption or an error ends
                // the loop
                while (true) {
                    try {
                        Objects.requireNonNull((AudioPlayer) target);
                        try {
                            // poll returns null instead of blocking, so an empty queue only costs
                            // one 30 ms sleep per pass.
                            byte[] samples = ((AudioPlayer) target).queue.poll();
                            if (samples != null) {
                                ((AudioPlayer) target).track.write(samples, 0, samples.length);
                            }
                            Thread.sleep(30L);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop; if it arrives during the write, the flag
                            // stays set and the next sleep throws at once.
                            return;
                        } catch (Exception e) {
                            // Other failures in a pass are logged and the loop goes on.
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // Only a null target reaches here, and the loop then ends.
                        e.printStackTrace();
                        return;
                    }
                }
            case 3:
                // Switching needs more than one playlist entry; position must be a valid index
                // into the playlist.
                if (((VideoPlayerFragment) target).player != null && VideoPlayerFragment.playlist != null && VideoPlayerFragment.playlist.size() > 1) {
                    ((VideoPlayerFragment) target).player.stopPlayback();
                    ((VideoPlayerFragment) target).mediaController.reset();
                    ((VideoPlayerFragment) target).mediaHost.playFile(((VideoPlayerFragment) target).type, ((RecordedFile) VideoPlayerFragment.playlist.get(((VideoPlayerFragment) target).position)).id, ((VideoPlayerFragment) target).camera);
                    ((VideoPlayerFragment) target).player.resume();
                    ((VideoPlayerFragment) target).showCurrentTitle();
                    return;
                }
                return;
            // Expects a license dialog in the field; the reference is cleared after dismissing.
            case 4:
                ((DriverAssistFragment) target).licenseDialog.dismiss();
                ((DriverAssistFragment) target).licenseDialog = null;
                return;
            case 5:
                ((DriverAssistFragment) target).adasPending = false;
                ((DriverAssistFragment) target).setAdasEnabled(false);
                return;
            case 6:
                // The casts assume the callback's delegate is a DialogActionListener whose payload
                // is the general preference fragment.
                if (((CallbackHolder) target).callback != null && ((SettingsFragment2$GeneralPreferenceFragment) ((DialogActionListener) ((CallbackHolder) target).callback.delegate).payload).progressDialog != null) {
                    ((SettingsFragment2$GeneralPreferenceFragment) ((DialogActionListener) ((CallbackHolder) target).callback.delegate).payload).progressDialog.dismiss();
                }
                // Runs whether or not a dialog was dismissed, whenever the shared settings
                // controller's camera is non-null.
                if (SettingsFragment.controller.serviceClient.cameraService.camera != null) {
                    XUFSCamera.sendCommand2(1, 0, 0, null);
                }
                return;
            case 7:
                // Immersive sticky full screen with hidden navigation
                ((Activity) target).getWindow().getDecorView().setSystemUiVisibility(5894);
                return;
        }
    }
}
