package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.PIPActivity;
import com.calrodor.android.apps.xcdvr1.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import app.dvr.DvrService;
import app.ui.DriverAssistFragment;
import app.ui.PipDragListener;
import app.ui.ViewStateUpdater;
import host.Phone;

/** The rules the live screen rests on. */
public class LiveRulesTest extends AppTest {

    @Test
    public void playbackCommandCarriesKindAndCameraFlags() {
        MainActivity main = startApp();
        main.connection.setCameraMode(0, 5, 0);
        assertEquals(Integer.valueOf(5), lastParam(6));
        main.connection.setCameraMode(1, 3, 0);
        assertEquals(Integer.valueOf(0x8003), lastParam(6));
        main.connection.setCameraMode(0, 3, 1);
        assertEquals(Integer.valueOf(0x4003), lastParam(6));
        main.connection.setCameraMode(1, 3, 1);
        assertEquals(Integer.valueOf(0xC003), lastParam(6));
    }

    @Test
    public void eachIndicatorSlotDrivesItsOwnView() {
        DriverAssistFragment live = startApp().liveFragment;
        new ViewStateUpdater(live, false, 1).run();
        assertEquals(View.INVISIBLE, live.lockIcon.getVisibility());
        new ViewStateUpdater(live, true, 3).run();
        assertEquals(View.VISIBLE, live.sideMenu.switchIcon.getVisibility());
        new ViewStateUpdater(live, false, 3).run();
        assertEquals(View.GONE, live.sideMenu.switchIcon.getVisibility());
        new ViewStateUpdater(live, true, 4).run();
        assertEquals(View.VISIBLE, live.noDeviceView.getVisibility());

        DvrService.deviceTag = "Unknown";
        new ViewStateUpdater(live, true, 5).run();
        assertEquals(View.VISIBLE, live.deviceConnView.getVisibility());
        assertEquals("the SSID is shown only when known", View.GONE, live.deviceText.getVisibility());
        new ViewStateUpdater(live, false, 5).run();
        assertEquals(View.GONE, live.deviceConnView.getVisibility());
    }

    @Test
    public void cameraSwitchNeedsTwoCamerasAndTogglesBetweenThem() {
        MainActivity main = startApp();
        DriverAssistFragment live = main.liveFragment;
        View switchItem = live.sideMenu.menuView.findViewById(R.id.menu_icon_switch);
        switchItem.performClick();
        assertFalse("one camera: nothing sent", codes().contains(34));

        DvrService.sharedState.channelCount = 2;
        main.connection.serviceConnection.cameraService.camera.deviceCount = 2;
        switchItem.performClick();
        assertEquals(Integer.valueOf(0), lastParam(34));
        switchItem.performClick();
        assertEquals(Integer.valueOf(1), lastParam(34));
        assertEquals(1, main.connection.serviceConnection.channelIndex);
    }

    @Test
    public void dragMovesByTheFingersTravelFromWhereItWentDown() {
        startApp();
        PIPActivity pip = new PIPActivity(Phone.app());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) pip.floatingView.getLayoutParams();
        PipDragListener drag = new PipDragListener(pip, params);
        long t = SystemClock.uptimeMillis();
        drag.onTouch(pip.floatingView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        drag.onTouch(pip.floatingView, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 450, 280, 0));
        assertEquals(150, params.x);
        assertEquals(80, params.y);
        drag.onTouch(pip.floatingView, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 420, 300, 0));
        assertEquals(120, params.x);
        assertEquals(100, params.y);
        assertFalse(drag.onTouch(pip.floatingView, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0)));
        assertEquals(120, params.x);
        pip.close();
    }

    @Test
    public void showFragmentAddsToTheBackStackOnlyWhenNotSingle() {
        MainActivity main = startApp();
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
    }
}
