package app.dvr;

/**
 * Receives camera images and state changes.
 */
public interface FrameListener {
    void onStateChanged(int state);

    /**
     * The timestamp is a double; the format value is passed through as given.
     */
    void onImageAvailable(byte[] data, int width, int height, int format, double timestamp);
}
