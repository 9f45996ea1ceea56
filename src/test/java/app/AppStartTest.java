/*
 * Starts the app the way the launcher does, with the dash cam plugged in. It then checks that
 * after 3.5 simulated seconds the splash has given way to MainActivity, which shows the live view,
 * is bound to the camera service and holds the status the camera reported.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dvr.DvrService;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    @Test
    public void splashOpensLiveScreenBoundToTheCamera() throws Exception {
        Phone.plugInCamera();
        Phone.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Phone.pass(3500);

        MainActivity main = (MainActivity) Phone.current();
        assertNotNull("MainActivity opened after the splash", main);
        assertTrue(main.liveFragment.isVisible());
        assertNotNull("bound to the camera service", main.controller.serviceClient.cameraService);
        assertTrue("camera status arrived", DvrService.sharedState.active);
        assertTrue("card present", DvrService.sharedState.cardInserted);
        assertEquals(View.VISIBLE, main.liveFragment.recordingIcon.getVisibility());
        // AppTest resets the model to X-01 before each test, so WCM shows the model was taken from
        // the camera during start-up.
        assertEquals("WCM", DvrService.deviceModel);
    }
}
