/*
 * Handles USB attach and detach broadcasts. On attach it plays the default notification sound; on
 * detach it asks XUFSCameraService to stop by sending it an intent whose action is "stopService".
 */
package com.calrodor.android.xcdvr1;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.calrodor.android.xiot.devices.XUFSCameraService;

public class UsbIntentReceiver extends BroadcastReceiver {
    public UsbIntentReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = (UsbDevice) intent.getExtras().getParcelable("device");
        String action = intent.getAction();
        // Only the attach and detach actions have a case; any other action string leaves the
        // switch with no effect.
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                // The ringtone is looked up from the system's default notification URI on each
                // attach, so a change to that setting is picked up on the next attach.
                Ringtone notificationRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                notificationRingtone.play();
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                try {
                    Intent stopIntent = new Intent();
                    // The explicit component aims the intent at that service class in this app,
                    // whatever other services handle the same action.
                    stopIntent.setComponent(new ComponentName(context, XUFSCameraService.class));
                    // The action string is the only signal carried; nothing about the detached
                    // device goes with it.
                    stopIntent.setAction("stopService");
                    context.startService(stopIntent);
                } catch (Exception ex) {
                }
                break;
        }
    }
}
