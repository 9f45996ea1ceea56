/*
 * Holds the state of one update check: the context, the installed version name, the preferences
 * with the last update time, plus the UpdateInfo and progress dialog used by UpdateClickListener,
 * which reads updateInfo and sets progressDialog. The constructor sets the static prefs and
 * lastUpdateTime, which are shared by every instance.
 */
package app.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import app.adas.core.MessageHandler;
import app.input.ByteSizeHelper;

public final class UpdateChecker {
	/**
	 * Static, so each newly constructed checker overwrites these for all others.
	 */
	public static SharedPreferences prefs;
    public static long lastUpdateTime;

    public final Context context;
    public final ByteSizeHelper sizeHelper;
    public final String versionName;

    public String apiCode = "1002";
    public boolean silent = false;
    public boolean forceUpdate = false;

    public final MessageHandler handler = new MessageHandler(this, 8);
    public final int displayMode = 1;
    public UpdateInfo updateInfo;
    public ProgressDialog progressDialog;
    
	public UpdateChecker(Activity context, boolean force) {
    	this.context = context;
    	this.sizeHelper = new ByteSizeHelper(context);
		String pkgName = context.getPackageName();
        prefs = context.getSharedPreferences(pkgName + "_XUpdateManager", Context.MODE_PRIVATE);
        // Defaults to 0 when no update time has been stored.
        lastUpdateTime = prefs.getLong("xiot_app_last_update", 0);
		
		// Stays null if the package lookup fails, so versionName may be null.
		String versionName = null;
        try {
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        this.versionName = versionName;

    	// Overrides the field default of 1002, so every constructed checker ends up with 1101.
    	this.apiCode = "1101";
        this.forceUpdate = force;
	}
	
    public String getString(String resName)
    {
    	// Looks up a string resource by name; if the lookup or getString fails, for example an
    	// unknown name giving id 0, the name itself is returned unchanged.
    	try 
        {
            final String pkgName = context.getPackageName();
            final Resources res = context.getResources();
            final int resId = res.getIdentifier(resName, "string", pkgName);
            resName = context.getString(resId);
        }
        catch (Exception localException) {}
        return resName;
    }
}
