package app.adas.core;

public final class TimedFrame {
    public final double timestamp;
    public final byte[] data;

    public TimedFrame(byte[] data, double timestamp) {
        this.timestamp = timestamp;
        this.data = data;
    }
}
