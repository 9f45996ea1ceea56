/*
 * Hosts the app's tabbed screen. onCreate first checks the launching intent against the
 * plug-and-play preference, then inflates the layout, creates and registers six fragments with
 * TabbedActivity, and shows the live one. The two toggle methods forward to that live fragment, so
 * they depend on initFragments having run first.
 */
package com.calrodor.android.apps.xcdvr2;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.calrodor.android.apps.xcdvr1.R;

import lib.android.common.ui.activity.TabbedActivity;

public class MainActivityEx extends TabbedActivity {

	LiveFragment		liveFragment;
	Fragment			playFragment;
	Fragment			filesFragment;
	Fragment			settingsFragment;
	Fragment			snapshotsFragment;
	Fragment			localPlayFragment;

	/**
	 * Closes the activity only when the intent carries xcdvr.state 1 and prefs.plugplay is off.
	 * The preference defaults to true, so with no saved value nothing closes. Calling finish()
	 * does not return from onCreate, which still goes on to build the screen.
	 */
	void finishIfNotPlugged(Intent intent) {
		boolean plugPlay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs.plugplay", true);
		int state = intent.getIntExtra("xcdvr.state", 0);
		if (state == 1 && !plugPlay)
		{
			finish();
		}
	}

    void initFragments() {
        playFragment  = new PlayFragment();
        filesFragment = new FilesFragment();
        settingsFragment  = new SettingsFragmentEx();
        snapshotsFragment = new SnapshotsFragment();
        localPlayFragment = new LocalPlayFragment();
		liveFragment      = new LiveFragment();
        addFragment("Play", playFragment);
        addFragment("Files", filesFragment);
        addFragment("Settings", settingsFragment);
        addFragment("Snapshots", snapshotsFragment);
        addFragment("LocalPlay", localPlayFragment);
		addFragment("Live", liveFragment);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finishIfNotPlugged(getIntent());

        setContentView(R.layout.activity_main2);
        initFragments();

		showFragment(liveFragment, true);
	}

	public void toggleADAS(View view) {
		liveFragment.toggleADAS(view);
	}

	public void toggleEDog(View view) {
		liveFragment.toggleEDog(view);
	}
}
