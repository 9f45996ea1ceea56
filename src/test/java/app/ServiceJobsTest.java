/*
 * Exercises the background DvrService end to end. Boot, accessory, USB attach, detach and
 * permission broadcasts, activity binding, location fixes and permission results go in. The tests
 * check the service instance, its foreground notification, whether cam is open, the recorded
 * command codes, and the static state DvrService fills from the replies. The service is looked up
 * afresh through service() each time, so a test sees it appear after a broadcast and turn null
 * once it has stopped. Phone.pass gives scans, replies and frame delivery time to run before the
 * assertions.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.xiot.devices.XActivity;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.List;

import app.dvr.DvrService;
import host.HostRingtoneManager;
import host.Phone;
import location.LocationFilter;

public class ServiceJobsTest extends AppTest {

    /**
     * The first eight command codes sent when the camera opens, in the order they go out. Tests
     * compare these against the start of codes(), so any new command sent before them breaks those
     * checks.
     */
    static final List<Integer> STARTUP = Arrays.asList(1, 9, 29, 240, 12, 13, 14, 33);

    DvrService service() {
        return Phone.service(XUFSCameraService.class);
    }

    /**
     * Sends the intent to the app's receivers, then lets 1500 ms pass. That is long enough for a
     * service started by the broadcast to open the camera and send the startup commands.
     */
    void broadcast(Intent intent) {
        Phone.app().sendBroadcast(intent);
        Phone.pass(1500);
    }

    @Test
    public void bootStartsTheServiceInTheForegroundAndItOpensTheCamera() {
        // The camera is plugged in before the boot broadcast, so the service finds it at once. The
        // service plays tone type 93 first, runs in the foreground with notification id 2 on
        // channel "xcdvr-ch1", and sends STARTUP.
        Phone.plugInCamera();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        DvrService service = service();
        assertNotNull(service);
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("xcdvr-ch1", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(service.camera);
        assertTrue(cam.open);
        assertEquals(STARTUP, codes().subList(0, 8));
    }

    @Test
    public void accessoryOnStartsTheServiceWhichScansUntilTheCameraIsThere() {
        // The accessory-on broadcast starts the service with no camera present. The service keeps
        // scanning and finds the camera plugged in afterwards within 1000 ms.
        broadcast(new Intent("xy.android.acc.on"));
        assertNotNull(service());
        assertNull(service().camera);
        Phone.plugInCamera();
        Phone.pass(1000);
        assertNotNull("the scan found the camera", service().camera);
    }

    @Test
    public void pluggedInCameraOpensAndTheRepliesFillTheServiceState() {
        cam.ssid = "DASHCAM-01";
        // Stored preferences set the parameters of the startup commands. Record time "3" becomes
        // the parameter of code 12, and audio off becomes 0 on code 13.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("prefs.record_time", "3").putBoolean("prefs.audio", false).commit();
        UsbDevice device = Phone.plugInCamera();
        // XActivity, launched with the USB-attach intent, finishes immediately. The attach
        // broadcast that follows asks for the default notification sound.
        Activity x = Phone.launch(XActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertTrue("XActivity finishes at once", x.isFinishing());
        Phone.pass(1500);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals("notification sound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), HostRingtoneManager.lastAsked);

        assertNotNull(service().camera);
        assertEquals(STARTUP, codes().subList(0, 8));
        assertEquals(Integer.valueOf(3), lastParam(12));
        assertEquals(Integer.valueOf(0), lastParam(13));
        // Replies to the startup commands fill the static state: the active, card, recording and
        // WiFi flags, plus the model, the firmware and the SSID as deviceTag.
        assertTrue(DvrService.sharedState.active);
        assertTrue("card", DvrService.sharedState.cardInserted);
        assertTrue("recording", DvrService.sharedState.recording);
        assertEquals("WCM", DvrService.deviceModel);
        assertEquals("V1.2.3_240101", DvrService.firmwareVersion);
        assertEquals("DASHCAM-01", DvrService.deviceTag);
        assertTrue("WiFi", DvrService.sharedState.wifiConnected);
    }

    @Test
    public void cameraWithoutPermissionOpensWhenThePermissionIsGranted() {
        // The camera is attached without USB permission, so the service cannot open it. Its
        // permission PendingIntent must be mutable so that the system can add the device and the
        // grant to the result.
        UsbDevice device = Phone.dashCamDevice();
        UsbManager usb = (UsbManager) Phone.app().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        DvrService.startCameraService(Phone.app());
        Phone.pass(1500);
        assertNull(service().camera);
        int flags = shadowOf(service().cameraManager.permissionIntent).getFlags();
        assertTrue("the system may add the device to the result", (flags & PendingIntent.FLAG_MUTABLE) != 0);

        // Granting permission and then sending the permission action with EXTRA_PERMISSION_GRANTED
        // true makes the service open the camera and send every STARTUP code.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        broadcast(new Intent("com.acmedev.xcdvr1.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertNotNull(service().camera);
        assertTrue(codes().containsAll(STARTUP));
    }

    @Test
    public void unpluggingStopsTheServiceAndClosesTheCamera() {
        MainActivity main = startApp();
        UsbDevice device = Phone.dashCamDevice();
        // The detach broadcast stops the service, closes the camera, clears active and cancels
        // notification 2.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));

        assertNull(service());
        assertFalse(cam.open);
        assertFalse(DvrService.sharedState.active);
        assertNull(shadowOf(Phone.app().getSystemService(NotificationManager.class)).getNotification(2));
    }

    @Test
    public void boundClientGetsFramesAndStatusAndUnregistersOnStop() {
        MainActivity main = startApp();
        DvrService service = service();
        // Starting the app binds its client. The service holds the client in remoteCallbacks, and
        // the items the client queued before connecting have all run.
        assertTrue(service.remoteCallbacks.contains(main.controller.serviceClient));
        assertTrue("the queued tasks ran once connected", main.controller.serviceClient.pendingItems.isEmpty());
        // With ADAS off, the snapshot listeners loaded at service start have been removed, so
        // snapshotListeners returns null.
        assertNull("the ADAS worker that was loaded at service start was removed (ADAS off)", app.dvr.CallbackRegistry.snapshotListeners());
        assertTrue("frames reach the renderer", app.dvr.CameraServiceClient.renderer.frameCount > 0);
        assertEquals(1280, app.dvr.CameraServiceClient.renderer.width);
        assertTrue(main.controller.serviceClient.status.active);

        // Stopping the activity unregisters the client from the service's callbacks.
        Phone.activities.get(Phone.activities.size() - 1).pause().stop();
        assertFalse(service.remoteCallbacks.contains(main.controller.serviceClient));
    }

    @Test
    public void locationFixesGoToTheCameraAsGpsText() {
        // first run: no GPS preference stored yet, so GPS is on by default
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        cam.speedUnitSupport = false;
        startApp();
        // GPS text trace for longitude: 113.9892 is 113 degrees; 0.9892 × 60 = 59.352 minutes;
        // 0.352 × 60 ≈ 21 seconds, giving E113.59.21. For latitude: 0.5867 × 60 = 35.202 and 0.202
        // × 60 ≈ 12, giving N22.35.12. For speed: 10 m/s × 3.6 = 36.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.9892);
        fix.setLatitude(22.5867);
        fix.setSpeed(10f);
        shadowOf(Phone.app().getSystemService(LocationManager.class)).simulateLocation(fix);
        Phone.pass(200);
        assertEquals("E113.59.21 N22.35.12 36", cam.lastGps);
    }

    @Test
    public void clockChangeSetsTheCameraClock() {
        startApp();
        // A system clock change makes the running service send code 19.
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(codes().contains(19));
    }

    @Test
    public void grantedPermissionsStartGpsAndThenAskForInstallPermission() {
        MainActivity main = startApp();
        // On start the activity asks for coarse and fine location with request code 66. The rest
        // of the test feeds results for that code back by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(66, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));

        // one refused: asked again
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // One grant plus one refusal, with a rationale available for fine location, repeats the
        // request for fine location only.
        main.onRequestPermissionsResult(66, request.requestedPermissions, new int[]{0, -1});
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // refused with "don't ask again" (no rationale): not asked again, background location next
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // A refusal with no rationale is not asked again, and the flow moves on to background
        // location. Refusing that ends the asking, so the last request stays the same object.
        main.onRequestPermissionsResult(66, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        ShadowActivity.PermissionsRequest background = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);
        main.onRequestPermissionsResult(66, background.requestedPermissions, new int[]{-1});
        assertSame("nor is background location", background, shadowOf(main).getLastRequestedPermission());
        // granted: background location next
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once fine and coarse are granted, a grant result goes on to request background location.
        main.onRequestPermissionsResult(66, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        LocationFilter before = DvrService.locationFilter;
        // Granting background location replaces DvrService.locationFilter with a new, started
        // filter. The old filter removed its listener, so LocationManager holds one listener. The
        // install-permission dialog follows.
        main.onRequestPermissionsResult(66, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{0});
        Phone.pass(200);
        assertNotSame("LP_GRANTED started GPS", before, DvrService.locationFilter);
        assertTrue(DvrService.locationFilter.started);
        assertEquals("the filter it replaced stopped its updates", 1,
                shadowOf(Phone.app().getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(install.isShowing());
        assertEquals(Phone.app().getString(com.calrodor.android.apps.xcdvr1.R.string.granttext_update),
                shadowOf(install).getMessage().toString());
    }

    @Test
    public void storageRationaleDialogAndRefusedResultsShowToasts() {
        MainActivity main = startApp();
        // With a rationale due for storage, requestPendingPermissions shows the explanation dialog
        // with the granttext message.
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.requestPendingPermissions();
        assertEquals(Phone.app().getString(com.calrodor.android.apps.xcdvr1.R.string.granttext),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Refused results map by request code: 2084, the overlay request, gives the no-overlay
        // toast, and 2086, the install-sources request from the settings test, gives the
        // grant-failed toast.
        main.onActivityResult(2084, 0, null);
        assertEquals(Phone.app().getString(com.calrodor.android.apps.xcdvr1.R.string.no_draw_overlay_permission), ShadowToast.getTextOfLatestToast());
        main.onActivityResult(2086, 0, null);
        assertEquals(Phone.app().getString(com.calrodor.android.apps.xcdvr1.R.string.grantfailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalCommandsStartTheServiceWithTheirExtrasOrAreRefused() {
        // A take-picture broadcast becomes a startService call with the service-command action,
        // command "takepicture" and the forwarded extras. It also carries a TIME of 15, which the
        // broadcast did not include.
        Phone.app().sendBroadcast(new Intent("com.example.xcdvr.action.TAKEPICTURE").putExtra("PATH", "/sdcard").putExtra("FILENAME", "a.jpg"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertEquals("com.example.xiot.xufsservicecommand", started.getAction());
        assertEquals("takepicture", started.getStringExtra("command"));
        assertEquals("a.jpg", started.getStringExtra("FILENAME"));
        assertEquals(15, started.getIntExtra("TIME", 0));

        // A status request needs no extras.
        Phone.app().sendBroadcast(new Intent("com.example.xcdvr.action.GETSTATUS"));
        ShadowLooper.idleMainLooper();
        assertEquals("getstatus", shadowOf(Phone.app()).getNextStartedService().getStringExtra("command"));

        // A record-video request without PATH and FILENAME starts no service.
        Phone.app().sendBroadcast(new Intent("com.example.xcdvr.action.RECORDVIDEO"));
        ShadowLooper.idleMainLooper();
        assertNull("refused without PATH and FILENAME", shadowOf(Phone.app()).getNextStartedService());
    }
}
