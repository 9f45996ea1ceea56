/*
 * Declares the calls a camera service makes on a bound client: setting a playback delay,
 * delivering video frames, delivering a raw file-list payload, signalling a status change, and
 * passing audio samples together with their sample rate.
 */
package app.dvr;

import android.os.RemoteException;

import com.calrodor.android.media.VideoRenderer;

/**
 * Callbacks from the camera service to a bound client.
 */
public interface CameraClientCallback {
    void setDelaySeconds(int seconds) throws RemoteException;

    void onFrame(VideoRenderer.I420Frame frame) throws RemoteException;

    void onFileListReceived(byte[] data) throws RemoteException;

    void onStatusUpdated() throws RemoteException;

    void onAudioSamples(byte[] samples, int sampleRate) throws RemoteException;
}
