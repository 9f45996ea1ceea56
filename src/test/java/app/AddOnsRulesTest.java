/*
 * Checks the ADAS add-on's building blocks one at a time: shell command logging, moving detection
 * results into view coordinates, per-alert cooldowns, licence messages by refusal code and locale,
 * and overlay drawing. Each test builds its own ADASInterface, WarningCommon, lanes or vehicles
 * directly and reads back fields or pixels. It relies on AppTest to reset process-wide state
 * between tests, such as the licence refusal code.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenrino.adas.ADASInterface;
import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;
import com.fenrino.adas.CommandUtil;
import com.fenrino.adas.LicenseInterface;
import com.fenrino.adas.WarningBehavior.WarningCommon;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import host.Phone;
import host.ShadowLicenseInterface;

/** The rules the add-ons rest on. */
public class AddOnsRulesTest extends AppTest {

    /**
     * The 30 s timeout makes a command that stalls on a full pipe fail instead of hanging the run.
     */
    @Test(timeout = 30000)
    public void aShellCommandPrintingMoreThanAPipeHoldsEnds() {
        // seq 100000 writes far more than a pipe buffers, first on stdout and then again on
        // stderr, before the final echo.
        CommandUtil.runCommand("seq 100000; seq 100000 >&2; echo end");
        // The first log entry under the CommandExecution tag carries the whole result, with the
        // printed lines joined without separators.
        String logged = ShadowLog.getLogsForTag("CommandExecution").get(0).msg;
        assertTrue(logged.startsWith("0 | 12345"));
        assertTrue("all of stdout", logged.contains("99999100000end | 12345"));
        // Stderr closes the entry, so its tail is checked with endsWith.
        assertTrue("all of stderr", logged.endsWith("99999100000"));
    }

    @Test
    public void resultsAreShiftedAndScaledIntoTheViewsSpace() {
        ADASInterface adas = new ADASInterface(Phone.app());
        ADASLane lane = new ADASLane();
        lane.x1 = 0;
        lane.y1 = 100;
        lane.x2 = 100;
        lane.y2 = 300;
        adas.lanes.add(lane);
        ADASVehicle car = new ADASVehicle();
        car.x = 10;
        car.y = 20;
        car.width = 30;
        car.height = 40;
        adas.vehicles.add(car);
        // The expected values trace like this: each x is doubled and then shifted by 212 (0 → 212,
        // 100 → 412, car 10 → 232), each y is only doubled (100 → 200), and width and height are
        // only doubled.
        adas.rescaleResults(2.0);
        assertEquals(212, lane.x1);
        assertEquals(200, lane.y1);
        assertEquals(412, lane.x2);
        assertEquals(600, lane.y2);
        // Slope and intercept come from the moved end points: (600 − 200) / (412 − 212) = 2, and
        // the intercept is 200 − 2 × 212.
        assertEquals(2.0, lane.slope, 1e-9);
        assertEquals(200 - 2.0 * 212, lane.intercept, 1e-9);
        assertEquals(232, car.x);
        assertEquals(40, car.y);
        assertEquals("size is only scaled", 60, car.width);
        assertEquals(80, car.height);

        double[] out = new double[260];
        out[0] = 10;
        out[1] = 20;
        out[2] = 30;
        out[3] = 40;
        out[4] = 1;
        out[10] = 5;
        out[11] = 6;
        out[12] = 7;
        out[13] = 8;
        // The two filled groups are treated differently: in the first, 0 and 2 are doubled and
        // shifted by 212 while 1 and 3 are only doubled; in the second, 10 is shifted, 11 and 12
        // are only doubled and 13 stays as it was.
        ADASInterface.scaleCoordinates(out, 2.0);
        assertEquals(232, out[0], 0);
        assertEquals(40, out[1], 0);
        assertEquals(272, out[2], 0);
        assertEquals(80, out[3], 0);
        assertEquals("the flag is not scaled", 1, out[4], 0);
        assertEquals(222, out[10], 0);
        assertEquals(12, out[11], 0);
        assertEquals("the width is only scaled", 14, out[12], 0);
        assertEquals(8, out[13], 0);
    }

    @Test
    public void alertsWaitFiveSecondsAfterTheLastOne() {
        // A fresh WarningCommon has no last times, so the first alert of each kind may play.
        WarningCommon w = new WarningCommon(Phone.app());
        assertTrue(w.mayPlayLdwAlert());
        // Setting an alert's last time to now blocks only that alert; below, a gap of 5001 ms
        // allows another and a gap of 4000 ms does not.
        w.lastLdwTime = System.currentTimeMillis();
        assertFalse(w.mayPlayLdwAlert());
        assertTrue("each alert has its own cooldown", w.mayPlayFcwAlert());
        w.lastFcwTime = System.currentTimeMillis() - 5001;
        assertTrue(w.mayPlayFcwAlert());
        w.lastFvdTime = System.currentTimeMillis() - 4000;
        assertFalse(w.mayPlayFvdAlert());
    }

    @Test
    public void licenceMessagesByCodeAndLanguage() {
        Context app = Phone.app();
        // AppTest sets the refusal code to 1 before each test, and that code maps to the English
        // message expected here.
        assertEquals("Unregister", LicenseInterface.getLicenseMessage(app));
        // refuseWith changes the code the shadowed licence check reports; 77 has no message of its
        // own and falls back to the generic one.
        ShadowLicenseInterface.refuseWith(201);
        assertEquals("Network error", LicenseInterface.getLicenseMessage(app));
        ShadowLicenseInterface.refuseWith(77);
        assertEquals("Unknown error", LicenseInterface.getLicenseMessage(app));
        // Changing the qualifiers switches the locale, so Phone.app() is called again to get a
        // context with the new configuration; both Chinese variants are checked for code 1.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowLicenseInterface.refuseWith(1);
        assertEquals("授权失败，设备未授权", LicenseInterface.getLicenseMessage(Phone.app()));
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals("授權失敗， 設備未授權", LicenseInterface.getLicenseMessage(Phone.app()));
    }

    /**
     * Native graphics mode makes Robolectric really render into the Bitmap, so getPixel reads what
     * drawOverlay painted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lanesAndVehiclesAreDrawnIntoTheOverlay() {
        ADASInterface adas = new ADASInterface(Phone.app());
        // Two lanes rise from the bottom at x 300 and x 900 and meet at (640, 400); only the left
        // lane reports a departure.
        for (int x : new int[]{300, 900}) {
            ADASLane lane = new ADASLane();
            lane.x1 = x;
            lane.y1 = 700;
            lane.x2 = 640;
            lane.y2 = 400;
            lane.departure = x == 300;
            adas.lanes.add(lane);
        }
        // The car's box spans x 100–300 and y 100–200, so (100, 150) lies on its left edge, where
        // the red outline is expected.
        ADASVehicle car = new ADASVehicle();
        car.x = 100;
        car.y = 100;
        car.width = 200;
        car.height = 100;
        car.collisionWarning = true;
        adas.vehicles.add(car);
        Bitmap overlay = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        adas.drawOverlay(overlay);
        assertTrue(adas.laneDrawer.visible);
        assertTrue("a departure highlights the lanes", adas.laneDrawer.drawing);
        assertEquals("a collision warning box is red", Color.RED, overlay.getPixel(100, 150));
        // At y 600 the left lane is near x 413 and the right lane near x 813, so (640, 600) falls
        // inside the filled lane area.
        assertTrue("the lane area is filled", Color.alpha(overlay.getPixel(640, 600)) > 0);
    }
}
