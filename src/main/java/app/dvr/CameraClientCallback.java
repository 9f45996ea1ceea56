package app.dvr;

import com.calrodor.android.media.VideoRenderer;

/**
 * Callbacks from the camera service to a bound client.
 */
public interface CameraClientCallback {
    /**
     * Delay value in seconds.
     */
    void setDelaySeconds(int seconds);

    void onFrame(VideoRenderer.I420Frame frame);

    void onFileListReceived(byte[] data);

    void onStatusUpdated();

    /**
     * The sample rate is in Hz; a change in rate rebuilds playback on the client.
     */
    void onAudioSamples(byte[] samples, int sampleRate);
}
