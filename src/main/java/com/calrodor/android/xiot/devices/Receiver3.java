/*
 * Logs each broadcast's action and passes every one to Receiver3Handler. Unlike Receiver2, there
 * is no gate check, so nothing is filtered.
 */
package com.calrodor.android.xiot.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.android.common.logging.Logger;
import lib.android.common.ui.activity.receivers.Receiver3Handler;

public class Receiver3 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Receiver3", "Receive action: " + intent.getAction());
        Receiver3Handler.handle(context, intent);
    }
}
