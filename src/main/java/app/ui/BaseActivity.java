/*
 * Base activity that, when created, logs a device banner and queues the storage and location
 * permissions that are not yet granted, then requests them. When nothing is pending, it shows an
 * update dialog if needsInstallPermission says so. It keeps a name-to-fragment map that other
 * screens use to find fragments, and showFragment swaps fragments into the single app container.
 * Back presses first pop the fragment back stack; once the stack is empty, two presses within two
 * seconds close the activity.
 */
package app.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.xusb.XUsbDevice;

import audio.AppUtils;
import permission.PermissionHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

public abstract class BaseActivity extends PermissionActivity
{
    private static final String LOG_TAG = "XApp";

    /**
     * Raw map from a name to a reusable fragment instance; the file list click listener looks up
     * the entry "Play" here to open the player.
     */
    public final HashMap fragments = new HashMap<>();

    public BaseActivity()
    {
        super();
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // A NameNotFoundException here skips the whole banner, but the permission steps below
            // still run.
            final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String versionName = pi.versionName;
            Log.i(LOG_TAG, "                                                        ");
            Log.e(LOG_TAG, "********************************************************");
            Log.e(LOG_TAG, "Copyright (c) 2017,2018,2019 vendor.example. All rights reserved. ");
            final String channel = AppUtils.getChannel(this);
            Log.e(LOG_TAG, "Channel: ".concat(channel));
            Log.e(LOG_TAG, "OS Version: " + Build.VERSION.RELEASE);
            if (Build.VERSION.SDK_INT >= 21)
            {
                // SUPPORTED_ABIS is read by reflection; any failure falls back to the two older
                // CPU_ABI fields, the same ones logged below API 21.
                try {
                    Field field = Build.class.getDeclaredField("SUPPORTED_ABIS");
                    String[] abis = (String[]) field.get(Build.class);
                    Log.e(LOG_TAG, "OS ABIs: " + Arrays.toString(abis));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "OS ABIs: " + Arrays.toString(new String[]{Build.CPU_ABI, Build.CPU_ABI2}));
                }
            }
            else
            {
                Log.e(LOG_TAG, "OS ABIs: " + Arrays.toString(new String[] {Build.CPU_ABI, Build.CPU_ABI2}));
            }
            Log.e(LOG_TAG, "OS SDK: " + Build.VERSION.SDK_INT);
            Log.e(LOG_TAG, "********************************************************");
            Log.i(LOG_TAG, "                                                        ");

        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        // Storage write permission is queued only when the value from XUsbDevice.getSdkVersionApp
        // is below R.
        int sdkv = XUsbDevice.getSdkVersionApp();
        // these permissions may be needed
        if (sdkv < Build.VERSION_CODES.R)
        {
            if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        String[] reservedPermissions;
        // Only API 29 (Q) adds background location to the set; newer and older releases ask for
        // coarse and fine location only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            reservedPermissions = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            reservedPermissions = new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        else
        {
            reservedPermissions = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        // Each pass checks its own permission, so only the ones not yet granted are queued.
        for (String permission : reservedPermissions)
        {
            if (PermissionHelper.hasPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED)
            {
                pendingPermissions.add(permission);
            }
        }

        // The update dialog is considered only when no permission is pending; on Q and later,
        // background location must also already be granted.
        if (pendingPermissions.size()<=0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    if (needsInstallPermission())
                    {
                        this.showUpdateDialog();
                    }
                }
            }
            else if (needsInstallPermission())
            {
                this.showUpdateDialog();
            }
        }

        // Called even when nothing was queued.
        requestPendingPermissions();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Fragments added with addToBackStack are popped one at a time before the double-press
        // exit logic applies.
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
        else
        {
            // A second press must come within 2000 ms of the first. A press at 10000 ms stores
            // that time; a second at 11500 ms exits because 12000 > 11500, while one at 12500 ms
            // shows the toast again. lastBackPressTime starts at 0, so a first press does not
            // exit.
            if (lastBackPressTime + 2000 > System.currentTimeMillis())
            {
                // exitToast is assigned whenever lastBackPressTime is, so it is set on this path.
                exitToast.cancel();
                finish();
                super.onBackPressed();
            }
            else
            {
                exitToast = Toast.makeText(getBaseContext(),
                        getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT);
                exitToast.show();
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    public Toast exitToast;
    public long lastBackPressTime;

    /**
     * A fragment that is already added is only shown again. Otherwise it replaces the container's
     * contents, and single decides whether the replacement skips the back stack (true) or can be
     * undone with Back (false).
     */
    public final void showFragment(final Fragment fragment, final boolean single)
    {
        final FragmentTransaction trans = getFragmentManager().beginTransaction();
        if (fragment.isAdded())
        {
            trans.show(fragment);
            trans.commit();
        }
        else if (single)
        {
            trans.replace(R.id.app_container, fragment, fragment.getTag());
            trans.commit();
        }
        else
        {
            trans.replace(R.id.app_container, fragment, fragment.getTag());
            trans.addToBackStack(null);
            trans.commit();
        }
    }

    /**
     * Overload that takes a View, so the same back behaviour can serve as a click handler.
     */
    public void onBackPressed(View view)
    {
        this.onBackPressed();
    }
}
