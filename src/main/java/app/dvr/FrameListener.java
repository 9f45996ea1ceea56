package app.dvr;

/**
 * Receives camera images and state changes.
 */
public interface FrameListener {
    void onStateChanged(int state);

    /**
     * Gets the selected camera and the GPS speed in km/h with each frame.
     */
    void onImageAvailable(byte[] data, int width, int height, int camera, double speed);
}
