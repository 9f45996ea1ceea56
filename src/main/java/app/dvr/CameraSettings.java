package app.dvr;

/**
 * Camera state flags shared by the service.
 */
public final class CameraSettings {
    public boolean active = false;
    public boolean wifiConnected = false;
    public boolean micEnabled;
    public boolean eventLocked;
    public boolean cardInserted;
    public boolean recording;
    /**
     * Defaults describe an idle, single-channel camera without WiFi.
     */
    public int speedUnit = 0;
    public int channelCount = 1;
    public boolean speedUnitSupported = false;
    public boolean speedUnitAsked = false;
}
