/*
 * Starts the DVR camera service when the device finishes booting or an "xy.android.acc.on"
 * broadcast arrives, first sounding a short tone. It logs media-mount events and accepts USB_STATE
 * broadcasts without acting on them.
 */
package com.calrodor.android.xcdvr1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.dvr.DvrService;

import audio.Tones;

public class XCDVR1Receiver extends BroadcastReceiver {
  public final void onReceive(Context context, Intent intent)
  {
        String action = intent.getAction();
        Log.d("XCDVR1Receiver", "XCDVR1Receiver: " +intent.toString());
        if(Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                "xy.android.acc.on".equals(action)){
            // Sounds a tone through the shared tone generator before the service starts, with 200
            // as the duration argument.
            Tones.toneGenerator.startTone(93, 200);
            DvrService.startCameraService(context);
            // With a null receiver nothing gets registered; the call only fetches the current
            // sticky USB_STATE intent.
            context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        }else if("android.hardware.usb.action.USB_STATE".equals(action))
                {
                }else if(Intent.ACTION_MEDIA_MOUNTED.equals(action)){
            Log.d("XCDVR1Receiver", "ACTION_MEDIA_MOUNTED");
        }
    }
}
