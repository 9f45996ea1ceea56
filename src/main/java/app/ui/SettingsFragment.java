/*
 * Multi-pane settings screen that picks one of two header sets by locale country and admits only
 * general preference fragments. It pads its content below the action bar when prefs.fullscreen is
 * on and opens the general pane on every resume.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import audio.AppUtils;
import app.dvr.DvrService;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.apps.xcdvr1.SettingsFragment2$GeneralPreferenceFragment;
import com.calrodor.android.preference.MultiPanePreferenceFragment;
import com.calrodor.android.xcdvr1.XUFSCamera;

import java.util.ArrayList;

/**
 * Settings screen. MainActivity sets its static controller; until then the camera command sent
 * here on leaving (24) is not sent.
 */
public final class SettingsFragment extends MultiPanePreferenceFragment {

	/**
	 * Also read by DialogActionListener, which skips card formatting while this is null.
	 */
	public static CameraController controller;

	/**
	 * Accepts PreferenceFragment, the general preference fragment, or any name containing
	 * GeneralPreferenceFragment; a null name passes the first two checks and throws at contains.
	 */
	@Override
	public final boolean isValidFragment(String fragmentName) {
		if (!PreferenceFragment.class.getName().equals(fragmentName)
				&& !SettingsFragment2$GeneralPreferenceFragment.class.getName().equals(fragmentName)
				&& !fragmentName.contains("GeneralPreferenceFragment")) {
			return false;
		}
		return true;
	}

	/**
	 * A CN country loads pref_headers2, any other pref_headers2a; headersReady turns true once at
	 * least four headers are loaded, and this method never sets it back.
	 */
	@Override
	public final void onBuildHeaders(ArrayList target) {
		String country = AppUtils.getLocale(getActivity()).getCountry();
		boolean available = country.equals("CN");
		loadHeaders(available ? R.xml.pref_headers2 : R.xml.pref_headers2a, target);
		if (target != null && target.size() >= 4) {
			headersReady = true;
		}
	}

	/**
	 * Top padding equals the action bar height, so a 56 px bar gives padding (0, 56, 0, 0); with
	 * fullscreen off the inherited padding stays.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs.getBoolean("prefs.fullscreen", true)) {
			int height = AppUtils.getActionBarHeight(getActivity());
			root.setPadding(0, height, 0, 0);
		}
		return root;
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (controller != null) {
			DvrService service = controller.serviceClient.cameraService;
			if (service != null && service.camera != null) {
				XUFSCamera.sendCommand2(24, 0, 0, null);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		Bundle bundle = new Bundle();
		bundle.putString("settings", "prefs_general");
		showFragment("com.calrodor.android.apps.xcdvr1.SettingsFragment2$GeneralPreferenceFragment", bundle);
	}

	public static boolean headersReady;
}
