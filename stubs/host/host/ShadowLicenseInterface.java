/*
 * Stand-in for the ADAS licence library (natives of com.fenrino.adas.LicenseInterface): it always
 * refuses. No licence is ever granted here.
 */
package host;

import android.content.Context;

import com.fenrino.adas.LicenseInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LicenseInterface.class)
public class ShadowLicenseInterface {
    /** The refusal the licence library reports: 1 (not registered) unless a test picks another. */
    public static int refusal = 1;

    public static void refuseWith(int code) {
        if (code == 0 || code == 4) {
            throw new IllegalArgumentException("the licence stand-in only refuses");
        }
        refusal = code;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int getLicenseFromServer(Context context, String licensePath, int type) {
        return refusal;
    }

    @Implementation
    protected static boolean checkLicense(Context context, String licensePath) {
        return false;
    }

    @Implementation
    protected static String DeviceID() {
        return "HOST-DEVICE-ID";
    }
}
