package app.dvr;

/**
 * Camera state flags shared by the service.
 */
public final class CameraSettings {
    public boolean active = false;
    public boolean locked = false;
    public boolean motionDetect;
    public boolean loopRecord;
    public boolean micEnabled;
    public boolean hdrEnabled;
    /**
     * Defaults describe an idle, unlocked, single-channel camera.
     */
    public int speedUnit = 0;
    public int channelCount = 1;
    public boolean autoStart = false;
    public boolean nightMode = false;
}
