/*
 * Base class for the app's Robolectric tests, all of which run in a landscape 960×540 dp mdpi
 * configuration. Before each test, freshPhone resets the simulated dash cam and card and rewrites
 * the static fields the app shares across screens and services, because those outlive a single
 * test within one process. After each test, quietPhone shuts the simulated phone down. Subclasses
 * use startApp to reach the live screen, and codes and lastParam to inspect what was sent to the
 * camera.
 */
package app;

import android.content.Intent;

import com.calrodor.android.apps.adas1.ADAS1;
import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.SplashActivity;
import com.calrodor.android.xcdvr1.XUFSCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.dvr.CallbackRegistry;
import app.dvr.CameraSettings;
import app.dvr.DvrService;
import app.ui.AppState;
import audio.AppUtils;
import host.Card;
import host.DashCam;
import host.Phone;

/** Each test starts from a quiet phone with the app's process-wide state as at first launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class AppTest {
    protected final DashCam cam = DashCam.INSTANCE;

    @Before
    public void freshPhone() throws Exception {
        cam.reset();
        Card.prepare();
        CameraSettings s = DvrService.sharedState;
        // One chained assignment clears every listed flag of the shared state; the channel count
        // goes back to 1, not 0.
        s.active = s.cardInserted = s.recording = s.eventLocked = s.micEnabled = s.wifiConnected = s.speedUnitSupported = s.speedUnitAsked = false;
        s.channelCount = 1;
        s.speedUnit = 0;
        DvrService.selectedCamera = 0;
        DvrService.deviceTag = "Unknown";
        DvrService.deviceModel = "X-01";
        DvrService.firmwareVersion = "0.0.0";
        DvrService.locationFilter = null;
        XUFSCamera.cameraState.value = false;
        XUFSCamera.frameListenerHolder = null;
        AppState.target = null;
        AppState.enabled = false;
        CallbackRegistry.listeners.clear();
        ADAS1.instance = null;
        AppUtils.adas = null;
        // Refusal code 1 is the licence outcome a test sees unless it calls refuseWith.
        host.ShadowLicenseInterface.refusal = 1;
        host.AppServer.lastLicensingQuery = null;
        com.cymevo.edog.TuzhiService.running = false;
        audio.AudioFocusHelper.instance = null;
        org.robolectric.Shadows.shadowOf(host.Phone.app().getPackageManager()).setCanRequestPackageInstalls(false);
        // Both cache sections and both camera slots, 0 and 1, are emptied so no test sees a list
        // that an earlier test loaded.
        for (int i = 0; i < 2; i++) {
            app.ui.CacheStore.clearCache(0, i);
            app.ui.CacheStore.clearCache(1, i);
        }
    }

    @After
    public void quietPhone() {
        Phone.shutDown();
    }

    /** The launcher start with the camera plugged in, until the live screen shows the camera. */
    protected MainActivity startApp() {
        Phone.plugInCamera();
        Phone.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // AppStartTest shows that 3.5 s of simulated time lets the splash hand over to
        // MainActivity; the cast fails if another screen is on top.
        Phone.pass(3500);
        return (MainActivity) Phone.current();
    }

    /** The command codes the camera received, in order. */
    protected List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        // Each command is an int array with its code first; the copy is taken under the list's own
        // lock, so callers get a snapshot of what has arrived so far.
        synchronized (cam.commands) {
            for (int[] c : cam.commands) {
                codes.add(c[0]);
            }
        }
        return codes;
    }

    /** The first parameter of the last command with this code, or null. */
    protected Integer lastParam(int code) {
        Integer p = null;
        synchronized (cam.commands) {
            // Later matches overwrite earlier ones, so the result is the most recent; null means
            // the code was never sent, and callers compare against Integer.valueOf.
            for (int[] c : cam.commands) {
                if (c[0] == code) {
                    p = c[1];
                }
            }
        }
        return p;
    }
}
