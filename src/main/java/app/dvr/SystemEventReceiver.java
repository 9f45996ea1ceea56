/*
 * A broadcast receiver whose behaviour is chosen by kind. Kind 0 watches clock changes and sends
 * camera command 19 on TIME_SET or DATE_CHANGED, ignoring any failure. Any other kind treats
 * target as a UsbCameraManager. It keeps the manager's cameras map and pendingDevices list in step
 * with USB attach, detach and permission broadcasts, and asks the service to attach a camera once
 * permission is held.
 */
package app.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.calrodor.android.xcdvr1.XUFSCamera;

import java.util.ArrayList;

public final class SystemEventReceiver extends BroadcastReceiver {
    public final Object target;
    public final int kind;

    public SystemEventReceiver(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int kind = this.kind;
        Object target = this.target;
        switch(kind) {
            case 0:
                String action;
                if (intent != null) {
                    action = intent.getAction();
                } else {
                    // A null intent gives an empty action, which matches neither clock action.
                    action = "";
                }

                if (action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.DATE_CHANGED")) {
                    try {
                        XUFSCamera.sendCommand2(19, 0, 0, null);
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                String usbAction = intent.getAction();
                UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                String deviceName;
                // Without a device extra, deviceName is null and the map lookup uses a null key.
                if (device != null) {
                    deviceName = device.getDeviceName();
                } else {
                    deviceName = null;
                }

                UsbCameraManager manager = (UsbCameraManager)target;
                XUFSCamera camera = (XUFSCamera)manager.cameras.get(deviceName);
                if (!"android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(usbAction)) {
                    boolean detached = "android.hardware.usb.action.USB_DEVICE_DETACHED".equals(usbAction);
                    ArrayList pending = manager.pendingDevices;
                    if (detached) {
                        // A detach for a device with no stored camera leaves both collections
                        // unchanged.
                        if (camera != null) {
                            manager.cameras.remove(deviceName);
                            pending.remove(deviceName);
                        }
                    } else if ("com.acmedev.xcdvr1.action.USB_PERMISSION".equals(usbAction)) {
                        // The device leaves the pending list before the grant is checked, so a
                        // denied request is not retried from here.
                        pending.remove(deviceName);
                        boolean granted = intent.getBooleanExtra("permission", false);
                        UsbDevice permittedDevice = device;
                        if (device == null) {
                            // A permission result without a device falls back to findDevice; with
                            // no device found there is nothing to attach.
                            permittedDevice = manager.findDevice();
                            if (permittedDevice == null) {
                                // Exits the switch, which ends onReceive with nothing attached.
                                break;
                            }
                            deviceName = permittedDevice.getDeviceName();
                        }

                        // Proceeds if the USB manager reports permission or the broadcast's
                        // permission extra is true. attachCamera is passed null, not the device.
                        if (manager.usbManager.hasPermission(permittedDevice) || granted) {
                            pending.remove(deviceName);
                            DvrService service = manager.service;
                            if (service != null) {
                                service.attachCamera(null);
                            }
                        }
                    }
                } else if (camera == null && !manager.legacyMode) {
                    // On attach, the device is opened only when no camera is stored under its name
                    // and the manager is not in legacyMode.
                    manager.openDevice(device);
                }
        }

    }
}
