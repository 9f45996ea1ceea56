/*
 * Pins down smaller rules behind the live screen by calling the controller, ViewStateUpdater and
 * MainActivity.showFragment directly instead of through touches. Each test starts the app and then
 * checks one rule: the bit layout of playback command 6, which view each ViewStateUpdater slot
 * drives, when a camera switch sends command 34, and when showFragment adds a back-stack entry.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import app.dvr.DvrService;
import app.ui.DriverAssistFragment;
import app.ui.ViewStateUpdater;

/** The rules the live screen rests on. */
public class LiveRulesTest extends AppTest {

    @Test
    public void playbackCommandCarriesKindAndCameraFlags() {
        MainActivity main = startApp();
        // Command 6 carries the second argument in its low bits. It sets 0x8000 when the first
        // argument is 1 and 0x4000 when the third is 1. For example, playFile(1, 3, 1) gives
        // 0x8000 | 0x4000 | 3 = 0xC003.
        main.controller.playFile(0, 5, 0);
        assertEquals(Integer.valueOf(5), lastParam(6));
        main.controller.playFile(1, 3, 0);
        assertEquals(Integer.valueOf(0x8003), lastParam(6));
        main.controller.playFile(0, 3, 1);
        assertEquals(Integer.valueOf(0x4003), lastParam(6));
        main.controller.playFile(1, 3, 1);
        assertEquals(Integer.valueOf(0xC003), lastParam(6));
    }

    @Test
    public void eachIndicatorSlotDrivesItsOwnView() {
        DriverAssistFragment live = startApp().liveFragment;
        // ViewStateUpdater takes the fragment, a visibility flag and a slot number, and applies
        // them when run. Slot 1 drives the lock icon, 3 the switch icon (VISIBLE or GONE), 4 the
        // no-device view and 5 the device-connection row.
        new ViewStateUpdater(live, false, 1).run();
        assertEquals(View.INVISIBLE, live.lockIcon.getVisibility());
        new ViewStateUpdater(live, true, 3).run();
        assertEquals(View.VISIBLE, live.sideMenu.switchIcon.getVisibility());
        new ViewStateUpdater(live, false, 3).run();
        assertEquals(View.GONE, live.sideMenu.switchIcon.getVisibility());
        new ViewStateUpdater(live, true, 4).run();
        assertEquals(View.VISIBLE, live.noDeviceView.getVisibility());

        // With the tag "Unknown", slot 5 shows the row but keeps the SSID text gone.
        DvrService.deviceTag = "Unknown";
        new ViewStateUpdater(live, true, 5).run();
        assertEquals(View.VISIBLE, live.deviceConnView.getVisibility());
        assertEquals("the SSID is shown only when known", View.GONE, live.deviceText.getVisibility());
        new ViewStateUpdater(live, false, 5).run();
        assertEquals(View.GONE, live.deviceConnView.getVisibility());
    }

    @Test
    public void cameraSwitchWithOneCameraSendsNothing() {
        DriverAssistFragment live = startApp().liveFragment;
        // No rear folder exists here, so the switch click must not send command 34.
        live.sideMenu.menuView.findViewById(R.id.menu_icon_switch).performClick();
        assertFalse("one camera: nothing sent", codes().contains(34));

        // With the client's service reference cleared, a click still runs and leaves the client's
        // channelIndex equal to the service-wide selectedCamera.
        live.controller.serviceClient.cameraService = null;
        live.sideMenu.menuView.findViewById(R.id.menu_icon_switch).performClick();
        assertEquals("no service bound: only the client's camera follows", DvrService.selectedCamera, live.controller.serviceClient.channelIndex);
    }

    @Test
    public void showFragmentAddsToTheBackStackOnlyWhenNotSingle() {
        MainActivity main = startApp();
        // Passing true shows the fragment with no back-stack entry. Passing false adds one, but
        // only when the fragment is not yet added. An already added fragment is just shown, and a
        // hidden one is unhidden, both without a new entry.
        main.showFragment(main.filesFragment, true);
        ShadowLooper.idleMainLooper();
        assertTrue(main.filesFragment.isAdded());
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        main.showFragment(main.liveFragment, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        main.showFragment(main.liveFragment, false);
        ShadowLooper.idleMainLooper();
        assertEquals("an added fragment is only shown", 1, main.getFragmentManager().getBackStackEntryCount());
        // Hides the live fragment through a direct transaction, so the next showFragment call has
        // to unhide it.
        main.getFragmentManager().beginTransaction().hide(main.liveFragment).commit();
        ShadowLooper.idleMainLooper();
        main.showFragment(main.liveFragment, false);
        ShadowLooper.idleMainLooper();
        assertFalse("a hidden one shows again", main.liveFragment.isHidden());
    }
}
