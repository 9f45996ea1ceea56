/*
 * Acts as a short-lived landing screen for USB attach intents. When launched with one, it tells
 * XUFSCameraService that a camera was plugged and then closes at once without a transition.
 */
package com.calrodor.android.xiot.devices;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

public class XActivity extends Activity {
    private boolean usbAttached;

    private boolean handleUsbAttachIntent(Intent intent) {
        String action = intent.getAction();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Log.d("XActivity", "Device attached.");
            // Clearing the action means this same intent no longer matches the attach action if it
            // is read again.
            intent.setAction("");
            usbAttached = true;
            return true;
        }

        return false;
    }

    void notifyCameraPlugged() {
        Intent intent = new Intent(this, XUFSCameraService.class);
        intent.putExtra("xiot.device.ufscamera.plugged", true);
        startService(intent);
    }

    protected boolean handleIntent(Intent intent) {
        if (handleUsbAttachIntent(intent)) {
            notifyCameraPlugged();

            finish();
            // Passing 0 for both animations suppresses the exit transition, so the closing screen
            // is not visible.
            overridePendingTransition(0, 0);
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("XActivity", "onStartIntent: " + getIntent().toString());

        if (!handleIntent(getIntent()))
            return;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
