/*
 * Routes system broadcasts to XCDVR1Service. A USB attach starts the service for the attached
 * device, and a USB detach stops it. Boot completion or the "xy.android.acc.on" action starts it
 * with no specific device, and any other action is ignored.
 */
package com.calrodor.android.xiot.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class SystemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("SystemReceiver", "UsbIntentReceiver: " + intent.getAction());

        UsbDevice device = null;
        // getExtras() is null when the intent carries no extras, so the lookup is guarded; device
        // then stays null and is still passed on attach.
        try {
            device = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
        } catch (Exception e) {
            // do nothing.
        }

        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                XCDVR1Service.startDeviceForUsb(context, device);
                break;

            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                XCDVR1Service.stopDevice(context);
                break;

            case Intent.ACTION_BOOT_COMPLETED:
            case "xy.android.acc.on":
                XCDVR1Service.startDevice(context);
                break;

            default:
                break;
        }
    }

}
