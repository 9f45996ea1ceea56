/*
 * Drives the camera service's receive path and helper methods directly and checks what they
 * decode. Status words go into DvrService.sharedState and preferences, identification replies into
 * model and firmware strings, file list text into the cache, and GPS fixes into the text sent to
 * the camera. openService starts the real service against the simulated dash cam and returns it.
 * Replies can then be injected with receiveData, and the resulting commands read back through
 * AppTest's helpers.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationManager;

import com.calrodor.android.xcdvr1.XUFSCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.dispatch.ActionRunnable;
import app.dvr.CameraServiceClient;
import app.dvr.DvrService;
import app.dvr.RecordedFile;
import app.ui.CacheStore;
import audio.AppUtils;
import host.Phone;

/** The rules the service's jobs rest on: decoding the camera's replies and the GPS text. */
public class CameraProtocolTest extends AppTest {

    /**
     * One simulated second lets the service start before its instance is fetched from the phone.
     */
    DvrService openService() {
        Phone.plugInCamera();
        DvrService.startCameraService(Phone.app());
        Phone.pass(1000);
        return Phone.service(XUFSCameraService.class);
    }

    @Test
    public void statusBitsDecodeIntoTheSharedState() {
        DvrService service = openService();
        XUFSCamera camera = service.camera;
        // Status reply 9 with the word 0x0842, which has three bits set, must mark recording, card
        // present, two channels and Wi-Fi, leave the speed unit unsupported and save the channel
        // count to preferences.
        camera.receiveData(9, 0x0002 | 0x0040 | 0x0800, null, 0);
        assertTrue("recording forces card present", DvrService.sharedState.cardInserted);
        assertTrue(DvrService.sharedState.recording);
        assertEquals(2, DvrService.sharedState.channelCount);
        assertTrue(DvrService.sharedState.wifiConnected);
        assertFalse(DvrService.sharedState.speedUnitSupported);
        assertEquals(2, service.prefs.getInt("xufscamera.count", 0));

        // With the commands cleared and the asked flag reset, any speed unit query (0x43) seen
        // afterwards was sent in answer to this reply.
        cam.commands.clear();
        DvrService.sharedState.speedUnitAsked = false;
        // 0x8020 shares no bit with the first word, so card presence and the second channel turn
        // off while microphone and speed unit support turn on.
        camera.receiveData(9, 0x8020, null, 0);
        assertFalse(DvrService.sharedState.cardInserted);
        assertTrue(DvrService.sharedState.micEnabled);
        assertEquals(1, DvrService.sharedState.channelCount);
        assertTrue(service.prefs.getBoolean("prefs.speed_unit_support", false));
        assertTrue("speed unit asked", codes().contains(0x43));
    }

    @Test
    public void firmwareIdsWithAndWithoutSeparator() {
        XUFSCamera camera = openService().camera;
        // With a dash, the part before it becomes the model and the trailing EXTRA is left out of
        // the version; without a dash, ABC1.2.3X splits into ABC and 1.2.3.
        camera.receiveData(0x1D, 0, "WCA-V2.0.0_250101EXTRA".getBytes(StandardCharsets.US_ASCII), 0);
        assertEquals("WCA", DvrService.deviceModel);
        assertEquals("V2.0.0_250101", DvrService.firmwareVersion);
        camera.receiveData(0x1D, 0, "ABC1.2.3X".getBytes(StandardCharsets.US_ASCII), 0);
        assertEquals("ABC", DvrService.deviceModel);
        assertEquals("1.2.3", DvrService.firmwareVersion);
        camera.receiveData(0x1D, 0, null, 0);
        assertEquals("an id reply without data keeps the last id", "ABC", DvrService.deviceModel);
    }

    @Test
    public void queuedTasksLeaveTheQueueAsTheyRunEvenWhenOneFails() {
        CameraServiceClient client = new CameraServiceClient();
        int[] runs = new int[1];
        // Three tasks with a failing one in the middle: two passes of ActionRunnable must run the
        // other two once each and empty the queue, so one failure neither blocks the rest nor
        // repeats a task.
        client.pendingItems.add(() -> runs[0]++);
        client.pendingItems.add(() -> { throw new IllegalStateException("no camera yet"); });
        client.pendingItems.add(() -> runs[0]++);
        new ActionRunnable(client, 0).run();
        new ActionRunnable(client, 0).run();
        assertEquals("each task ran once", 2, runs[0]);
        assertTrue(client.pendingItems.isEmpty());
    }

    @Test
    public void fileListEntriesParseByKindAndBadOnesAreSkipped() {
        CameraServiceClient client = new CameraServiceClient();
        // Entries are separated by commas, and each is a coded name and a file name divided by a
        // space; BAD, the entry with a non-numeric number and the lone 4 are dropped, leaving the
        // MOVI and LOCK entries, and the LOCK one takes type 2 and id 2 from its digits.
        client.onFileListReceived("MOVI0001.MOV a.MOV,LOCK0002.MOV b.MOV,BAD,PICTxxxx.JPG c.JPG,4".getBytes(StandardCharsets.US_ASCII));
        List items = CacheStore.cacheA[0].items;
        assertEquals(2, items.size());
        RecordedFile locked = (RecordedFile) items.get(1);
        assertEquals(2, locked.type);
        assertEquals(2, locked.id);
        assertEquals("b.MOV", locked.fileName);

        // With channel index 1, a picture entry is stored in cacheB at slot 1 with type 1.
        client.channelIndex = 1;
        client.onFileListReceived("PICT0003.JPG c.JPG,1".getBytes(StandardCharsets.US_ASCII));
        assertEquals(1, ((RecordedFile) CacheStore.cacheB[1].items.get(0)).type);
    }

    @Test
    public void gpsSpeedIsKmhOrMphWhenTheCameraAsksForMiles() {
        DvrService service = openService();
        service.gpsEnabled = true;
        // Longitude −0.5 becomes W000.30.00 (west, three-digit degrees, 30 minutes), latitude
        // −33.25 becomes S33.15.00, and 10 m/s is sent as 36 km/h.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-0.5);
        fix.setLatitude(-33.25);
        fix.setSpeed(10f);
        service.onLocation(fix, 0);
        assertEquals("W000.30.00 S33.15.00 36", cam.lastGps);

        // The speed goes out in miles per hour only when the camera supports units and asks for
        // unit 1: 10 m/s is about 22.4 mph and is sent as 22.
        DvrService.sharedState.speedUnitSupported = true;
        DvrService.sharedState.speedUnit = 1;
        service.onLocation(fix, 0);
        assertEquals("W000.30.00 S33.15.00 22", cam.lastGps);

        // With GPS turned off nothing is sent, which lastGps still being null shows.
        service.gpsEnabled = false;
        cam.lastGps = null;
        service.onLocation(fix, 0);
        assertEquals(null, cam.lastGps);
    }

    @Test
    public void coordinatesOtherThanLongitudeAndLatitudeHaveUnpaddedDegrees() {
        // For any other axis name the degrees are not padded: 5.5 becomes 5.30.00.
        assertEquals("5.30.00", AppUtils.formatCoordinate(5.5, "ALT"));
    }

    @Test
    public void onlyTheDashCamsIdsCount() {
        assertTrue(AppUtils.isTargetUsbDevice(Phone.dashCamDevice()));
        // The same vendor id with product id 0x8302 is rejected, while 0x8301 with no
        // configurations is accepted.
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1B3F, 0x8302, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(Phone.serialReader());
        assertFalse(AppUtils.isTargetUsbDevice(other));
        UsbDevice bare = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x1B3F, 0x8301, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(Phone.serialReader());
        assertTrue("vid and pid alone decide", AppUtils.isTargetUsbDevice(bare));
    }
}
