/*
 * Collects per-install details when built from an Activity: the secure Android ID, the package's
 * version name, and a long read from the default shared preferences under xiot_app_last_licensing
 * (0 when absent). It then creates a MessageHandler bound to this instance. prefs and lastUpdate
 * are static, so each new instance replaces them for every reader.
 */
package app.info;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.adas.core.MessageHandler;
import app.input.GestureWrapper;
import app.ui.AppState;

public final class AppInfo {

    public final String androidId;
    public final String productId;

	public final MessageHandler channelHelper;
	
	public final AppState state = new AppState();
	public GestureWrapper callback;
	public String versionName;
	public static long lastUpdate;
    public static SharedPreferences prefs;

    public AppInfo (Activity context) {
		String pack = context.getPackageName();

		androidId = Settings.Secure.getString(context.getContentResolver(),
				 Settings.Secure.ANDROID_ID);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lastUpdate = prefs.getLong("xiot_app_last_licensing", 0);
        
		// A failed package lookup is only printed; versionName stays null and construction goes
		// on.
		try {
			versionName =  context.getPackageManager().getPackageInfo(pack, 0 ).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		channelHelper = new MessageHandler(this, 1);
		productId = "1003";
	}
	
}
