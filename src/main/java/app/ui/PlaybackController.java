/*
 * Controls remote playback of one recorded file on the camera and tracks a play state:
 * stopPlayback sets 1, resume sets 2 and pause sets 3, and states 4 and 5 also count as active.
 * Each state change sends a numbered command through XUFSCamera.sendCommand2 and starts or cancels
 * the repeating message 2 on its PlaybackHandler. That handler advances duration and calls
 * stopPlayback once duration leaves its range. stopPlayback also resets the progress UI on the
 * listener.
 */
package app.ui;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import app.dispatch.ActionRunnable;
import app.dvr.FeatureStateListener;
import app.dvr.PlaybackCallback;
import ui.media.MediaControlView;
import player.PlaybackControl;

import com.calrodor.android.xcdvr1.XUFSCamera;

import java.util.Objects;

public final class PlaybackController implements PlaybackControl
    , PlaybackCallback
    , FeatureStateListener
{
    public final PlaybackHandler handler;

    public int position, duration, tickSeconds;
    public AudioPlayer audioSink;

    public int playState;
    public int fileType, fileId, camera;

    public PlaybackControlListener listener;
    public CameraController controller;

    public PlaybackController()
    {
        super();
        // The handler runs on the creating thread's looper, or on the main looper when that thread
        // has none.
        PlaybackHandler handler;
        final Looper looper = Looper.myLooper();
        if (looper != null)
        {
            handler = new PlaybackHandler(this, looper);
        }
        else
        {
            final Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null)
            {
                handler = new PlaybackHandler(this, mainLooper);
            }
            else
            {
                handler = null;
            }
        }
        this.handler = handler;
    }

    @Override
    public void onFeatureStateChanged(final boolean active, final boolean cardInserted, final boolean recording, final boolean micEnabled, final boolean eventLocked, final boolean multiChannel, final boolean wifiConnected)
    {

    }

    @Override
    public boolean isActive()
    {
        final int state = playState;
        // States 2, 4 and 5 count as active; pause uses the same set.
        return state == 2 || state == 4 || state == 5;
    }

    @Override
    public void pause()
    {
        final int state = playState;
        if (state == 2 || state == 4 || state == 5)
        {
            Objects.requireNonNull(controller.serviceClient.cameraService.camera);
            XUFSCamera.sendCommand2(7, 0, 0, null);
            // Removing message 2 stops the tick, so duration does not advance while paused.
            handler.removeMessages(2);
            playState = 3;
        }
    }

    @Override
    public void seekTo(final int msec)
    {
        // The camera is sent whole seconds, so 2500 ms becomes 2, while duration keeps the exact
        // msec.
        final int sec = msec/1000;
        Objects.requireNonNull(controller.serviceClient.cameraService.camera);
        XUFSCamera.sendCommand2(48, sec, 0, null);
        duration = msec;
    }

    @Override
    public void resume()
    {
        // playState 1 gives index 0 and starts the file from the beginning; 3 gives index 2,
        // restarts the tick and sends command 7. Every other state returns, except 0, which throws
        // inside decrementChecked.
        int index = IndexUtils.decrementChecked(playState);
        final PlaybackHandler handler = this.handler;
        if (index != 0)
        {
            if (index != 2) return;
            handler.sendEmptyMessage(2);
            Objects.requireNonNull(controller.serviceClient.cameraService.camera);
            XUFSCamera.sendCommand2(7, 0, 0, null);
            playState = 2;
            return;
        }

        playState = 2;
        controller.playFile(fileType, fileId, camera);
        // Outside type 1 (pictures), a follow-up task is posted after one second.
        if (fileType != 1)
        {
            final ActionRunnable task = new ActionRunnable(this, 1);
            handler.postDelayed(task, 1000L);
        }
    }

    public void stopPlayback()
    {
        // Resetting to state 1 makes a later resume play the file from the start.
        playState = 1;
        handler.removeMessages(2);

        final PlaybackControlListener listener = this.listener;
        if (listener != null)
        {
            // The listener must be a VideoPlayerFragment with its mediaController set, otherwise
            // this throws.
            final VideoPlayerFragment playerFragment = (VideoPlayerFragment) listener;
            final View statusView = playerFragment.statusView;
            if (statusView != null)
            {
                statusView.setVisibility(View.INVISIBLE);
            }

            final MediaControlView mediaController = playerFragment.mediaController;
            final ProgressBar progressBar = mediaController.progressBar;
            if (progressBar != null)
            {
                progressBar.setProgress(0);
                mediaController.progressBar.setSecondaryProgress(0);
            }

            mediaController.show(5000);
        }
        position = 0;

        duration = 0;
        // Restores the step to one second, the amount PlaybackHandler multiplies by 1000 on each
        // tick.
        this.tickSeconds = 1;
        Objects.requireNonNull(controller.serviceClient.cameraService.camera);
        XUFSCamera.sendCommand2(8, 0, 0, null);
    }
}
