/*
 * Stand-in for the ADAS engine (the natives of com.fenrino.adas.ADASInterface, a vendor library
 * not served anywhere): a plain shadow that detects nothing. Its class set-up loads the real
 * OpenCV natives instead of the libraries Robolectric skips.
 */
package host;

import android.content.Context;

import com.fenrino.adas.ADASInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Replaces ADASInterface's methods under Robolectric. Its __staticInitializer__ stands in for the
 * class's static set-up: it sets defaultMode to 0 and loads OpenCV's natives through the
 * nu.pattern loader. Detection calls report nothing, and only the calibration value set through
 * setCalibration is kept and returned.
 */
@Implements(ADASInterface.class)
public class ShadowADASInterface {
    static int calibration;

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(ADASInterface.class, "defaultMode", 0);
        nu.pattern.OpenCV.loadLocally();
    }

    @Implementation
    protected static void initial(Context context, String licenseDir) {
    }

    @Implementation
    protected static int run(long matAddress, double speed, double[] out) {
        return 0;
    }

    @Implementation
    protected static boolean yuvByte2Mat(long matAddress, byte[] yuv, int width) {
        return true;
    }

    @Implementation
    protected static void setCalibration(int cal) {
        calibration = cal;
    }

    @Implementation
    protected static int getCalibration() {
        return calibration;
    }

    @Implementation
    protected boolean getFVSState() {
        return false;
    }

    @Implementation
    protected void setFVD(boolean fvdEnabled) {
    }

    @Implementation
    protected void getLanesResult(double[] data) {
    }

    @Implementation
    protected void getVehiclesResult(double[] data) {
    }

    @Implementation
    protected void setSLane(int slaneEnable) {
    }

    @Implementation
    protected static void setLaneNative(int startOrPause) {
    }

    @Implementation
    protected static void setVehicleNative(int startOrPause) {
    }

    @Implementation
    protected static int VehicleDetPro(long rowAddr) {
        return 0;
    }

    @Implementation
    protected static int Calibration(long rowAddr, double kmh) {
        return -1;
    }

    @Implementation
    protected static int getCalibrationState() {
        return -1;
    }

    @Implementation
    protected static boolean getVehicleState() {
        return false;
    }
}
