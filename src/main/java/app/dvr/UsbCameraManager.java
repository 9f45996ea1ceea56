/*
 * Finds and opens USB camera devices for the service. The constructor builds a permission
 * PendingIntent, registers one receiver for permission results and attach and detach events, and
 * picks legacy mode from the SDK level XUsbDevice reports. findDevice returns the first attached
 * device AppUtils accepts, on Android 11 and later. openDevice requests permission the first time
 * it meets a device without it and marks the device pending; once permission is granted it opens
 * the device through the native call or a UsbDeviceConnection and stores the camera by device
 * name.
 */
package app.dvr;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import audio.AppUtils;
import com.calrodor.android.xcdvr1.XUFSCamera;
import com.calrodor.android.xusb.XUsbDevice;

import java.util.ArrayList;
import java.util.HashMap;

public final class UsbCameraManager {
    /**
     * Set by DvrService.onCreate under the cameras lock.
     */
    public DvrService service;
    /**
     * Opened cameras keyed by device name; attachCamera skips names already present and
     * synchronizes on this map.
     */
    public final HashMap cameras = new HashMap<>();
    /**
     * Device names with a permission request outstanding; openDevice does not ask again while a
     * name is listed.
     */
    public final ArrayList pendingDevices = new ArrayList<>();
    /**
     * Device names openDevice refuses to open.
     */
    public final ArrayList blockedDevices = new ArrayList<>();
    public boolean legacyMode;
    public final SystemEventReceiver eventReceiver;
    public final Context context;
    public final UsbManager usbManager;
    public final PendingIntent permissionIntent;

    public UsbCameraManager(Context context) {
        this.legacyMode = false;
        this.eventReceiver = new SystemEventReceiver(this, 1);

        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // FLAG_MUTABLE is required above API 30 so the system can add the device to the
        // permission result.
        int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : 0;

        // A mutable PendingIntent needs an explicit intent, so it names this package.
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.acmedev.xcdvr1.action.USB_PERMISSION").setPackage(context.getPackageName()), flags);

        IntentFilter filter = new IntentFilter("com.acmedev.xcdvr1.action.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.acmedev.xcdvr1.action.USB_PERMISSION");
        // Targeting Android 14, a receiver for an action of the app's own must say whether other
        // apps may send it; the permission result comes from this app's PendingIntent and
        // attach/detach from the system, so it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.eventReceiver, filter);
        }

        // Set after the receiver is registered; true when the reported level is Android 10 (API
        // 29) or lower.
        this.legacyMode = XUsbDevice.getSdkVersionApp() <= Build.VERSION_CODES.Q;
    }

    public final UsbDevice findDevice() {
        // Below API 30 this returns null, so non-legacy openCamera opens nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (UsbDevice device : this.usbManager.getDeviceList().values()) {
                if (AppUtils.isTargetUsbDevice(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a non-target, blocked or pending device, for one whose permission was just
     * requested, and for a failed open.
     */
    public final XUFSCamera openDevice(UsbDevice device) {
        String deviceName = device.getDeviceName();
        if (AppUtils.isTargetUsbDevice(device) && !this.blockedDevices.contains(deviceName)) {
            ArrayList pendingDevices = this.pendingDevices;
            if (!pendingDevices.contains(deviceName)) {
                UsbManager usbManager = this.usbManager;
                if (!usbManager.hasPermission(device)) {
                    // The grant arrives later as a broadcast, so this call returns null and the
                    // device is opened on a later call.
                    usbManager.requestPermission(device, this.permissionIntent);
                    pendingDevices.add(deviceName);
                } else {
                    HashMap cameras = this.cameras;
                    Context context = this.context;
                    if (this.legacyMode) {
                        XUFSCamera camera = new XUFSCamera(device);
                        // The legacy path opens through the native call, ignoring the connection;
                        // a result of 1 counts as success.
                        if (XUFSCamera.openCamera("", context) == 1) {
                            cameras.put(device.getDeviceName(), camera);
                            return camera;
                        }
                        return null;
                    }
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    // When the connection cannot be opened, null is returned and nothing is
                    // recorded, so the next call tries again.
                    if (connection != null) {
                        XUFSCamera camera = new XUFSCamera(device);
                        if (camera.openDevice(connection, context)) {
                            cameras.put(device.getDeviceName(), camera);
                            return camera;
                        }
                    }
                }
            }
        }
        return null;
    }
}
