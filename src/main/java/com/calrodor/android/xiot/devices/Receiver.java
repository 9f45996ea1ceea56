/*
 * Turns five broadcast actions into command strings and starts XUFSCameraService with them. For
 * every command except getstatus it also copies the file parameters from the incoming intent.
 */
package com.calrodor.android.xiot.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.android.common.logging.Logger;

public class Receiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug("Receiver", "Receive action: " + action);
		String	command = null;

		if("com.example.xcdvr.action.GETSTATUS".equals(action))
			command = "getstatus";
		else if("com.example.xcdvr.action.TAKEPICTURE".equals(action))
			command = "takepicture";
		else if("com.example.xcdvr.action.TAKEPICTURE2".equals(action))
			command = "takepicture2";
		else if("com.example.xcdvr.action.RECORDVIDEO".equals(action))
			command = "startrecord";
		else if("com.example.xcdvr.action.RECORDVIDEO2".equals(action))
			command = "startrecord2";

		// An unknown or null action matches no branch and is dropped here, so no service starts.
		if (command == null) {
			Logger.error("Receiver", "Invalid command :(");
			return;
		}

		Intent i = new Intent(context, XUFSCameraService.class);
		i.setAction("com.example.xiot.xufsservicecommand");
		i.putExtra("command", command);

		// Every command except getstatus needs a target path and file name
		if (!command.equals("getstatus")) {
			// A missing PATH or FILENAME drops the request without starting the service.
			if (intent.getStringExtra("PATH") == null ||
				intent.getStringExtra("FILENAME") == null) {
				Logger.debug("Receiver", "Invalid params :(");
				return;
			}

			i.putExtra("PATH", intent.getStringExtra("PATH"));
			i.putExtra("FILENAME", intent.getStringExtra("FILENAME"));
			// TIME falls back to 15 when absent, so RECORDVIDEO2 with only PATH and FILENAME sends
			// startrecord2 with TIME 15. EXTRA is copied even when it is null.
			i.putExtra("TIME", intent.getIntExtra("TIME", 15));
			i.putExtra("EXTRA", intent.getStringExtra("EXTRA"));
		}
		context.startService(i);
	}
}
