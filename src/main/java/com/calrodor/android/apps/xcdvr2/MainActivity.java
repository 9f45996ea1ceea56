/*
 * Hosts the app's screens. On create it may finish when a plug-in event started it and
 * start-on-plug is off, may lock the orientation, then inflates the layout. It then creates six
 * fragments, registers each by name through addFragment and shows the live one. The orientation
 * lock depends on two settings, the app option "prefs.auto_rotation" and the system accelerometer
 * rotation, and applies only when both are off. changeOrientation takes a View so that it can
 * serve as a click handler that toggles the lock.
 */
package com.calrodor.android.apps.xcdvr2;

import base.common.util.ui.activity.BaseCameraActivity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr1.R;

public class MainActivity extends BaseCameraActivity   {

    Fragment localPlayFragment;
    LiveFragment liveFragment;
    Fragment playFragment;
    Fragment filesFragment;
    Fragment snapshotsFragment;
    Fragment settingsFragment;

    /**
     * Any orientation other than portrait, including unspecified, leads to portrait, so a first
     * call with nothing requested yields portrait.
     */
    public void changeOrientation(View v){
        int prev_o = getRequestedOrientation();
        Log.e("XCDVRActivity","orientation: "+getRequestedOrientation());
        if(prev_o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // finish() does not end onCreate, so the layout and fragments below are still set up when
        // the activity finishes here.
        finishIfUnplugged(intent);
        applyAutoRotation();
        setContentView(R.layout.activity_main2);
        initFragments();
        showFragment(liveFragment,true);
    }

    /**
     * Finishes if triggered from plugged in and the option is set
     * to not start.
     */
    void finishIfUnplugged(Intent intent){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing option reads as true, so a plug-in start is allowed by default.
        boolean start_plugged = prefs.getBoolean("prefs.plugplay",true);
        // A missing extra reads as 0, which is not treated as a plug-in start.
        int state = intent.getIntExtra("xcdvr.state",0);
        // state 1: started by plugging in the device
        if(state == 1 && ! start_plugged){
            finish();
        }
    }

    void initFragments(){
        playFragment = new PlayFragment();
        filesFragment = new FilesFragment();
        settingsFragment = new SettingsFragment2();
        snapshotsFragment = new SnapshotsFragment();
        localPlayFragment = new LocalPlayFragment();
        liveFragment = new LiveFragment();
        addFragment("Play",playFragment);
        addFragment("Files",filesFragment);
        addFragment("Settings",settingsFragment);
        addFragment("Snapshots",snapshotsFragment);
        addFragment("LocalPlay",localPlayFragment);
        addFragment("Live",liveFragment);
    }

    boolean isLandscape(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        boolean landscape = false;
        // Only ROTATION_90 and ROTATION_270 count as landscape; 0 and 180 count as portrait
        // whatever the device's natural orientation.
        int rotation = wm.getDefaultDisplay().getRotation();
        if(rotation == Surface.ROTATION_90 || rotation==Surface.ROTATION_270){
            landscape = true;
        }
        Log.e("XCDVRActivity","landscape: "+landscape );
        return landscape;
    }


    /**
     * Locks the orientation when neither the app option nor the system
     * auto-rotation is enabled.
     */
    void applyAutoRotation(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        boolean auto_rotation = prefs.getBoolean("prefs.auto_rotation",false);
        Log.e("XCDVRActivity","auto_rotation: "+auto_rotation);

        if(auto_rotation){
            return;
        }

        boolean auto_orient = false;
        try {
            // A value of 1 means system auto-rotate is on. If the setting is missing, auto_orient
            // stays false and the orientation gets locked.
            auto_orient = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            // do nothing
        }
        Log.e("XCDVRActivity","accelerometer_rotation: "+auto_orient);

        // The early return above means auto_rotation is always false here, so this test depends
        // only on auto_orient.
        if(!auto_orient && !auto_rotation) {  // auto orient is off
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // This value only feeds the log line below; the lock itself follows isLandscape.
            int orientation = display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            Log.e("XCDVRActivity","orientation: "+orientation);
            // Only when nothing has been requested yet does the current rotation decide; an
            // earlier request, such as the landscape lock on recreation, is kept.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                if (isLandscape()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }  else {
                setRequestedOrientation(getRequestedOrientation());
            }
        }
    }
}
