/*
 * Pairs a raw frame byte array, kept as the given reference, with its speed.
 */
package app.adas.core;

public final class SpeedFrame {
    public final double speed;
    public final byte[] data;

    public SpeedFrame(byte[] data, double speed) {
        this.speed = speed;
        this.data = data;
    }
}
