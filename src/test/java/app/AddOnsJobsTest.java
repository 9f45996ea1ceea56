/*
 * Robolectric tests run against the full MainActivity from AppTest, with Phone.pass moving time
 * forward and AppServer answering licence requests. They cover the ADAS licence check from the
 * side menu, from a stored setting and from Settings; the ADAS engine on camera frames; and the
 * eDog service toggle, Settings switch and close broadcast. No request here gets a licence
 * granted, so ADAS always ends up off.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.calrodor.android.apps.adas1.ADAS1;
import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.R;
import com.cymevo.edog.TuzhiService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.dvr.CallbackRegistry;
import app.ui.DriverAssistFragment;
import host.AppServer;
import host.Phone;

public class AddOnsJobsTest extends AppTest {

    /**
     * The resource id the view's drawable was created from, read through its Robolectric shadow.
     */
    static int icon(android.widget.ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void adasToggleChecksTheLicenceAndTheRefusalTurnsItOff() throws Exception {
        AppServer.ensureStarted();
        MainActivity main = startApp();
        DriverAssistFragment live = main.liveFragment;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        live.sideMenu.menuView.findViewById(R.id.menu_icon_adas).performClick();
        Dialog licensing = ShadowDialog.getLatestDialog();
        assertTrue(licensing.isShowing());
        // The licence request and its refusal are complete once this much time has passed.
        Phone.pass(1500);

        String query = AppServer.lastLicensingQuery;
        assertNotNull("the licensing request was made", query);
        String androidId = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The exact string, including the order of the parameters, the device's ANDROID_ID and the
        // second id given by the host.
        assertEquals("/api/licensing/mod/adas1?appid=1003&ver=1.0.0&did=" + androidId + "&did2=HOST-DEVICE-ID", query);
        assertFalse("the dialog is gone", licensing.isShowing());
        assertFalse(prefs.getBoolean("prefs.adas", false));
        assertFalse(prefs.getBoolean("prefs.adas.onoff", true));
        assertEquals(R.drawable.menu_ic_adas_white, icon(live.sideMenu.adasIcon));
        // snapshotListeners may return null; that counts as an empty list.
        assertFalse(Arrays.asList(CallbackRegistry.snapshotListeners() == null ? new Object[0] : CallbackRegistry.snapshotListeners()).contains(ADAS1.instance));
        assertEquals(View.INVISIBLE, live.adasView.getVisibility());
        assertFalse("a refused ADAS is not resumed", ADAS1.instance.resumed);

        // the same day: no second request, and no dialog left up
        AppServer.lastLicensingQuery = null;
        live.sideMenu.menuView.findViewById(R.id.menu_icon_adas).performClick();
        Phone.pass(500);
        // A null query means no second licence request was sent.
        assertNull(AppServer.lastLicensingQuery);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.getBoolean("prefs.adas", false));
    }

    @Test
    public void storedAdasOnAtStartIsRefusedOnceThreeSecondsLater() throws Exception {
        AppServer.ensureStarted();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        prefs.edit().putBoolean("prefs.adas", true).commit();
        MainActivity main = startApp();
        DriverAssistFragment live = main.liveFragment;
        assertTrue("refused while the enable is pending: the disable waits", prefs.getBoolean("prefs.adas", false));
        Phone.pass(3500);
        assertFalse("then it is applied once", live.adasPending);
        assertFalse(prefs.getBoolean("prefs.adas", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Dialog last = ShadowDialog.getLatestDialog();
        Phone.pass(3500);
        // The same dialog object means none was opened after the first.
        assertEquals("no new licence dialog", last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adasPreferenceFromSettingsRunsTheSameCheck() throws Exception {
        AppServer.ensureStarted();
        MainActivity main = startApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putBoolean("prefs.adas", true).commit();
        Phone.pass(1500);
        assertNotNull(AppServer.lastLicensingQuery);
        assertFalse(prefs.getBoolean("prefs.adas", false));
    }

    @Test
    public void theEngineRunsOnCameraFramesOnceEnteredBehindTheCheck() {
        Phone.plugInCamera();
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.pass(1000);
        ADAS1 adas = ADAS1.instance;
        assertTrue("loaded as a worker at service start", Arrays.asList(CallbackRegistry.snapshotListeners()).contains(adas));
        assertFalse(adas.running);

        // the test's own call: the state behind the licence, turned on for the first time
        adas.setEnable(true);
        Phone.pass(1000);
        assertTrue(adas.running);
        assertTrue(ADAS1.receivedFrames > 0);
        assertTrue(ADAS1.processedFrames > 0);
        // These checks pass only if frames arrive and are processed within the 1000 ms pass.
        assertTrue("calibration started on an uncalibrated engine", adas.adasInterface.started);
        adas.setEnable(false);
    }

    @Test
    @Config(qualifiers = "zh-rCN-w960dp-h540dp-land-mdpi")
    public void edogToggleStartsAndStopsTheEdogService() {
        MainActivity main = startApp();
        DriverAssistFragment live = main.liveFragment;
        assertEquals(View.VISIBLE, live.sideMenu.edogIcon.getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        live.sideMenu.menuView.findViewById(R.id.menu_icon_edog).performClick();
        Phone.pass(300);
        assertTrue(TuzhiService.running);
        assertEquals(View.VISIBLE, live.edogView.getVisibility());
        // While eDog runs the icon shows the "off" drawable, and the plain one returns after it
        // stops.
        assertEquals(R.drawable.menu_ic_edog_off_white, icon(live.sideMenu.edogIcon));
        assertTrue(prefs.getBoolean("prefs.edog", false));

        live.sideMenu.menuView.findViewById(R.id.menu_icon_edog).performClick();
        Phone.pass(300);
        assertFalse(TuzhiService.running);
        assertEquals(View.INVISIBLE, live.edogView.getVisibility());
        assertEquals(R.drawable.menu_ic_edog_white, icon(live.sideMenu.edogIcon));
        assertFalse(prefs.getBoolean("prefs.edog", true));

        prefs.edit().putBoolean("prefs.edog", true).commit();
        Phone.pass(300);
        assertTrue("the Settings switch does the same", TuzhiService.running);
        // The action string must match the receiver exactly.
        Phone.app().sendBroadcast(new Intent("com.dx.intent.colse_edog"));
        Phone.pass(300);
        assertFalse("the close broadcast ends eDog", TuzhiService.running);
    }

    @Test
    public void edogIsIgnoredBeforeTheCameraIsActive() {
        // Launched without startApp, so the camera never becomes active; the toggle does nothing
        // and the eDog icon stays GONE.
        MainActivity main = Phone.launch(MainActivity.class, new Intent());
        ShadowLooper.idleMainLooper();
        main.liveFragment.onEdogToggled();
        Phone.pass(300);
        assertFalse(TuzhiService.running);
        assertEquals(View.GONE, main.liveFragment.sideMenu.edogIcon.getVisibility());
    }
}
