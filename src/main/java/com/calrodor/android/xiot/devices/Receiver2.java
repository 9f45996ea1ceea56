/*
 * Logs each broadcast, then hands it to Receiver2Handler only when ReceiverGate.isAllowed approves
 * the context. Otherwise the broadcast is ignored after logging.
 */
package com.calrodor.android.xiot.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.android.common.logging.Logger;
import lib.android.common.ui.activity.receivers.Receiver2Handler;
import lib.android.common.ui.activity.receivers.ReceiverGate;

public class Receiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Receiver2", "Receive action: " + intent.getAction());
        if (ReceiverGate.isAllowed(context)) {
            Receiver2Handler.handle(context, intent);
        }
    }
}
