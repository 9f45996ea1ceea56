/*
 * Drives the live screen of a launched MainActivity under Robolectric and checks what it shows.
 * Touches, side-menu clicks and back presses go in. The tests then read view visibility,
 * back-stack counts, started intents, toasts and the commands recorded by cam. Most tests reach
 * the DriverAssistFragment through main.liveFragment and its sideMenu. Phone.pass lets time go by
 * so that posted work, status replies and frames have arrived before each assertion. The helpers
 * tap and click are shared by the tests: tap feeds a down/up pair to a view, and click presses a
 * side-menu item and then drains the main looper.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.PIPActivity;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.apps.xcdvr1.SplashActivity;
import com.calrodor.android.xcdvr1.XCDVR1Preview;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.dvr.CameraServiceClient;
import app.dvr.DvrService;
import app.ui.AppState;
import app.ui.DriverAssistFragment;
import host.Phone;

public class LiveJobsTest extends AppTest {

    /**
     * Builds a down and an up event at the same point, 50 ms apart, so the view sees a short tap
     * rather than a drag. Both go through dispatchTouchEvent, so the view's own touch handling
     * decides what the tap does.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Clicks the item with this id inside the side menu's view, then idles the main looper so that
     * whatever the click posts, such as fragment transactions or commands, has run before the
     * caller asserts. The id must exist in menuView or findViewById returns null.
     */
    static void click(DriverAssistFragment live, int id) {
        live.sideMenu.menuView.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveViewShowsFramesAndHidesIndicatorsUntilTheFirstStatus() {
        // Launched with no camera, so no status has arrived yet: every indicator starts invisible
        // and the device-connection row is gone.
        MainActivity main = Phone.launch(MainActivity.class, new Intent());
        ShadowLooper.idleMainLooper();
        DriverAssistFragment live = main.liveFragment;
        assertEquals(View.INVISIBLE, live.recordingIcon.getVisibility());
        assertEquals(View.INVISIBLE, live.audioIcon.getVisibility());
        assertEquals(View.INVISIBLE, live.lockIcon.getVisibility());
        assertEquals(View.INVISIBLE, live.statusText.getVisibility());
        assertEquals(View.GONE, live.deviceConnView.getVisibility());

        // A status arrives only after a camera is plugged in and the service started. 1500 ms is
        // enough for frames to reach the shared renderer and for the recording icon to appear.
        Phone.plugInCamera();
        DvrService.startCameraService(main);
        Phone.pass(1500);
        assertTrue(CameraServiceClient.renderer.frameCount > 0);
        assertEquals(View.VISIBLE, live.recordingIcon.getVisibility());
    }

    @Test
    public void indicatorsFollowTheCameraStatus() {
        // The device row shows "WiFi: " plus this SSID. The switch test creates the same rear
        // folder on the card before it expects command 34, and the one-camera test, which has no
        // rear folder, sees none.
        cam.ssid = "DASHCAM-01";
        new File(cam.card, "rear").mkdirs();
        MainActivity main = startApp();
        DriverAssistFragment live = main.liveFragment;
        assertEquals(View.VISIBLE, live.recordingIcon.getVisibility());
        // Recording is shown as a running frame animation, not as a still icon.
        assertTrue(((AnimationDrawable) live.recordingIcon.getDrawable()).isRunning());
        assertEquals(View.VISIBLE, live.audioIcon.getVisibility());
        assertEquals("newest front file is locked", View.VISIBLE, live.lockIcon.getVisibility());
        assertEquals(View.VISIBLE, live.sideMenu.switchIcon.getVisibility());
        assertEquals(View.VISIBLE, live.deviceConnView.getVisibility());
        assertEquals("WiFi: DASHCAM-01", live.deviceText.getText().toString());
        assertEquals(View.INVISIBLE, live.statusText.getVisibility());
        assertEquals(R.drawable.menu_ic_videocam_off_white, shadowOf(live.overlay.recordItem.icon.getDrawable()).getCreatedFromResId());

        // After cam.command with codes 2 and 13 and 300 ms, the recording and audio icons turn
        // invisible and the record item's state becomes 1.
        cam.command(2, 0, 0, null);
        cam.command(13, 0, 0, null);
        Phone.pass(300);
        assertEquals(View.INVISIBLE, live.recordingIcon.getVisibility());
        assertEquals(View.INVISIBLE, live.audioIcon.getVisibility());
        assertEquals(1, live.overlay.recordItem.state);

        // Removing the card's folder tree is picked up within 300 ms. It shows as the no-card
        // status text, which stayed invisible while the card existed.
        host.Card.deleteTree(cam.card);
        Phone.pass(300);
        assertEquals(View.VISIBLE, live.statusText.getVisibility());
        assertEquals(main.getString(R.string.status_no_card), live.statusText.getText().toString());

        // Pauses the top activity. The fragment drops its feature listener at this point, so a
        // paused screen no longer receives status updates.
        Phone.activities.get(Phone.activities.size() - 1).pause();
        assertNull("onPause detaches the listener", main.controller.serviceClient.featureListener);
    }

    @Test
    public void tapTogglesTheSideOverlayWhichHidesItselfInFullScreen() {
        DriverAssistFragment live = startApp().liveFragment;
        assertFalse(live.overlay.isShowing());
        // A tap anywhere on the live view toggles the side overlay: the first tap shows it and the
        // second hides it.
        tap(live.getView(), 300, 300);
        assertTrue(live.overlay.isShowing());
        tap(live.getView(), 300, 300);
        assertFalse(live.overlay.isShowing());

        // Timing trace: the tap shows the overlay, and 3000 ms later the menu click restarts the
        // timeout. 3000 ms after the click (6000 ms after the tap) it is still up. 2500 ms more
        // puts it 5500 ms past the click, beyond the 5 s limit, so it is gone.
        tap(live.getView(), 300, 300);
        Phone.pass(3000);
        click(live, R.id.menu_icon_adas);
        Phone.pass(3000);
        assertTrue("a menu click keeps it up", live.overlay.isShowing());
        Phone.pass(2500);
        assertFalse("hidden 5 s after the last tap or click", live.overlay.isShowing());

        // Pausing hides a shown overlay at once, without waiting for the timeout.
        tap(live.getView(), 300, 300);
        Phone.activities.get(Phone.activities.size() - 1).pause();
        assertFalse("hidden on pause", live.overlay.isShowing());
    }

    @Test
    public void settingsAndCameraItemsOpenTheirFragmentsOnTheBackStack() {
        MainActivity main = startApp();
        // The settings item adds settingsFragment as one back-stack entry, so the back press below
        // pops back to the live fragment instead of starting the exit prompt.
        click(main.liveFragment, R.id.menu_icon_settings);
        assertTrue(main.settingsFragment.isAdded());
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(main.liveFragment.isAdded());

        // The camera item opens filesFragment the same way, again leaving exactly one entry.
        click(main.liveFragment, R.id.menu_icon_camera);
        assertTrue(main.filesFragment.isAdded());
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void fullScreenAsksForTheOverlayPermissionFirst() {
        MainActivity main = startApp();
        // When overlay drawing is refused, the full-screen item asks for the permission through
        // startActivityForResult with request code 2084. Feeding that result back with result code
        // 0 shows the no-permission toast and keeps the activity open.
        ShadowSettings.setCanDrawOverlays(false);
        click(main.liveFragment, R.id.menu_icon_fs);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(2084, asked.requestCode);
        main.onActivityResult(2084, 0, null);
        assertEquals(main.getString(R.string.no_draw_overlay_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void floatingWindowShowsThePreviewMovesClosesAndReopens() {
        MainActivity main = startApp();
        DvrService service = Phone.service(XUFSCameraService.class);
        // When overlay drawing is allowed, the full-screen item finishes MainActivity. The
        // PIPActivity reached through AppState.target then takes over in picture-in-picture mode.
        ShadowSettings.setCanDrawOverlays(true);
        click(main.liveFragment, R.id.menu_icon_fs);
        assertTrue(main.isFinishing());

        PIPActivity pip = (PIPActivity) AppState.target;
        assertTrue(pip.isInPictureInPictureMode());
        XCDVR1Preview preview = pip.preview;
        // The preview is both the service's pipHandle and a registered remote callback. The
        // floating window starts at (100, 100).
        assertSame(preview, service.pipHandle);
        assertTrue(service.remoteCallbacks.contains(preview));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) pip.floatingView.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(100, params.y);

        View window = pip.floatingView;
        long t = SystemClock.uptimeMillis();
        // Drag trace: the finger goes down at (150, 90) and moves to (200, 120), a shift of (+50,
        // +30). The window therefore moves from (100, 100) to (150, 130). The up event at (0, 0)
        // does not move it again.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 90, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        assertEquals(150, params.x);
        assertEquals(130, params.y);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("lifting the finger leaves it there", 150, params.x);

        // Launching the splash while the floating window is up finishes the splash at once.
        Activity splash = Phone.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue("the splash gives way to the floating window", splash.isFinishing());

        // The open button removes the window and unregisters the preview. Within 200 ms a fresh
        // MainActivity is current, distinct from the one that finished earlier.
        window.findViewById(R.id.open_button).performClick();
        assertNull(pip.floatingView);
        assertFalse(service.remoteCallbacks.contains(preview));
        Phone.pass(200);
        assertTrue(Phone.current() instanceof MainActivity);
        assertFalse(Phone.current() == main);
    }

    @Test
    public void floatingWindowCloseButtonRemovesIt() {
        startApp();
        DvrService service = Phone.service(XUFSCameraService.class);
        // Enters the floating mode straight from the service rather than through the full-screen
        // menu item.
        service.enterPip(true);
        PIPActivity pip = (PIPActivity) AppState.target;
        XCDVR1Preview preview = pip.preview;
        // Closing also ends picture-in-picture mode and unregisters the preview from the service's
        // callbacks.
        pip.floatingView.findViewById(R.id.close_button).performClick();
        assertNull(pip.floatingView);
        assertFalse(pip.isInPictureInPictureMode());
        assertFalse(service.remoteCallbacks.contains(preview));
    }

    @Test
    public void switchSendsTheOtherCameraAndItsFramesFollow() {
        new File(cam.card, "rear").mkdirs();
        MainActivity main = startApp();
        // One switch click sends command 34 with the other camera's index, 1, and moves both the
        // service's selectedCamera and the client's channelIndex. After 500 ms the last frame
        // comes from camera 1 at width 720, not the 1280 width the service test reads at start.
        click(main.liveFragment, R.id.menu_icon_switch);
        assertEquals(Integer.valueOf(1), lastParam(34));
        assertEquals(1, DvrService.selectedCamera);
        assertEquals(1, main.controller.serviceClient.channelIndex);
        Phone.pass(500);
        assertEquals(1, CameraServiceClient.renderer.lastFrame.cameraId);
        assertEquals(720, CameraServiceClient.renderer.lastFrame.width);

        // A second click flips back to 0, so the switch alternates between the two indices.
        click(main.liveFragment, R.id.menu_icon_switch);
        assertEquals(Integer.valueOf(0), lastParam(34));
        assertEquals(0, DvrService.selectedCamera);
    }

    @Test
    public void backPopsTheStackThenNeedsTwoPresses() {
        MainActivity main = startApp();
        // With nothing on the back stack, the first press only shows the press-again toast, and
        // the second press finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backNeverExitsOnVendor8() throws Exception {
        // Sets the xChannel meta-data to vendor8 before launch. With that value, back presses
        // neither finish the activity nor show a toast.
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(Phone.app().getPackageName())
                .applicationInfo.metaData.putString("xChannel", "vendor8");
        MainActivity main = startApp();
        main.onBackPressed();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
