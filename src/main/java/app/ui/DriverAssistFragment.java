/*
 * Live camera fragment that adds ADAS and e-dog overlays and keeps them in step with the
 * prefs.adas and prefs.edog preferences. Toggles, preference changes and activity creation all go
 * through applyAdasState and applyEdogState, and applyAdasState reaches setAdasEnabled(true) only
 * after a licence check passes. onCreateView must run before onActivityCreated. The fragment hears
 * its own preference writes, which call the apply method again; compare-before-write guards stop
 * that repeating.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.adas.core.BackgroundTask;
import app.adas.core.LicenseTarget;
import audio.AppUtils;
import app.dispatch.ActionRunnable;
import app.dvr.CameraServiceClient;
import app.dvr.CameraSettings;
import app.dvr.DvrService;
import app.dvr.CallbackRegistry;
import app.dvr.ListenerTask;
import app.info.AppInfo;
import app.input.ByteSizeHelper;
import app.input.GestureWrapper;
import com.cymevo.edog.MainActivity;
import com.cymevo.edog.TuzhiApplication;
import com.calrodor.android.apps.adas1.ADAS1;
import com.calrodor.android.apps.adas1.ADASView1;
import com.calrodor.android.apps.edog1.EDogView1;
import com.calrodor.android.apps.xcdvr1.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public final class DriverAssistFragment extends LiveFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LicenseTarget {

	/**
	 * Created in onActivityCreated; setAdasEnabled posts to it and clears it, so no ADAS change
	 * may come earlier.
	 */
	public Handler handler;
	public ProgressDialog licenseDialog;
	public SharedPreferences prefs;
	/**
	 * Copied from prefs.adas at activity creation; while true, a disable request is deferred
	 * instead of applied.
	 */
	public boolean adasPending;
	/**
	 * Outcome of the last applyEdogState, false after a failed service start.
	 */
	public boolean edogOn = false;

	public ADASView1 adasView;
	public EDogView1 edogView;

	public ADAS1 adas;
	public ByteSizeHelper edogHelper;

    /**
     * Applies an ADAS on/off request: persists it when it differs from prefs.adas and lets
     * ViewStateUpdater slot 6 update views on the UI thread. It then registers ADAS or hands it to
     * controller.attachAdas. Clearing the handler first cancels any deferred request, so the
     * latest one stands.
     */
    public final void setAdasEnabled(boolean state) {
		if (adasPending && !state) {
			// Request to disable ADAS while ADAS is being enabled
			// Delay the disable request
			handler.postDelayed(new ActionRunnable(this, 5), 3000L);
			return;
		}
		// Remove all pending events
		handler.removeCallbacksAndMessages(null);
		// Request to enable/disable/toggle
		if (prefs.getBoolean("prefs.adas", false) != state) {
			prefs.edit().putBoolean("prefs.adas", state).commit();
		}

        getActivity().runOnUiThread(new ViewStateUpdater(this, state, 6));

		if (state) {
			// Switch the camera to 720p before attaching ADAS
			CameraServiceClient client = controller.serviceClient;
			client.selectedIndex = 720;
			DvrService service = client.cameraService;
			if (service != null) {
				service.setOutputSize(720);
			}
			CameraController host = controller;
			ADAS1 instance = ADAS1.getInstance(getActivity());
			CameraServiceClient hostClient = host.serviceClient;
			hostClient.selectedIndex = 720;
			DvrService hostService = hostClient.cameraService;
			if (hostService != null) {
				hostService.setOutputSize(720);
			}
			CameraServiceClient attachClient = host.serviceClient;
			if (attachClient.cameraService != null) {
				CallbackRegistry.getInstance();
				CallbackRegistry.addListener(instance);
			} else {
				// Service not connected yet: queue the attach
				synchronized (attachClient.pendingItems) {
					attachClient.pendingItems.add(new ListenerTask(attachClient, instance, 0));
				}
			}
		} else {
			controller.attachAdas(ADAS1.getInstance(getActivity()));
		}

		// Only enabling starts and resumes adas.
		if (state) {
			this.adas.start();
			this.adas.onResume();
		}
	}

	/**
	 * Requests the opposite of the stored prefs.adas value; ADAS can still end off when no
	 * instance exists or licensing fails.
	 */
	@Override
    public final void onAdasToggled() {
		boolean adasState = !this.prefs.getBoolean("prefs.adas", false);
		CameraSettings settings = this.controller.serviceClient.status;

		applyAdasState(adasState);
	}

	/**
	 * Ignored unless the client has a status reporting active; then requests the opposite of the
	 * stored prefs.edog value.
	 */
	@Override
    public final void onEdogToggled() {
		CameraSettings settings = this.controller.serviceClient.status;
		if (settings != null && settings.active) {
			applyEdogState(!this.prefs.getBoolean("prefs.edog", false));
		}
	}

	/**
	 * Enabling disables when adas is null and enables at once when it is licensed. Otherwise a
	 * non-cancelable progress dialog appears and checkLicense decides. On failure a background
	 * licence request starts, or ADAS is disabled when a request was already made today. Disabling
	 * persists false, detaches through attachAdas, hides adasView and stops adas.
	 */
	public final void applyAdasState(boolean enabled) {
		if (enabled) {
			if (this.adas == null) {
				setAdasEnabled(false);
				return;
			} else if (this.adas.isLicensed()) {
				setAdasEnabled(true);
				return;
			}
			this.licenseDialog = AppUtils.showProgressDialog(getActivity(), R.string.adas_licensing);
			this.licenseDialog.setCancelable(false);

			Activity activity = getActivity();
			if (AppUtils.adas == null) {
				AppUtils.adas = ADAS1.getInstance(activity);
			}

			if (AppUtils.adas.checkLicense()) {
				setAdasEnabled(true);
			} else {
				AppInfo appInfo = new AppInfo(activity);
				String licenseId = AppUtils.adas.getLicDeviceId();
				appInfo.callback = new GestureWrapper(this, 1);
				long currentTime = System.currentTimeMillis();
				// Days compare as yyyy-MM-dd strings in the default time zone, so a request at
				// 23:59 does not block another at 00:01.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String lastUpdateDay = sdf.format(new Date(AppInfo.lastUpdate));
				String thisDay = sdf.format(new Date(currentTime));
				// License check runs at most once per day
				if (lastUpdateDay.equals(thisDay)) {
					setAdasEnabled(false);
					return;
				}
				new Thread(new BackgroundTask(appInfo, new String[]{appInfo.productId, appInfo.versionName, "adas1", appInfo.androidId, licenseId}, 2)).start();
				// Recording the time makes later calls on the same day take the early return
				// above.
				AppInfo.lastUpdate = System.currentTimeMillis();
				AppInfo.prefs.edit().putLong("xiot_app_last_licensing", currentTime).commit();
			}

			return;
		}

		// Disable/hide ADAS
		if (prefs.getBoolean("prefs.adas", false) != enabled) {
			prefs.edit().putBoolean("prefs.adas", false).commit();
		}

		int resId = enabled ? R.drawable.menu_ic_adas_off_white : R.drawable.menu_ic_adas_white;
		ImageView adasButton = this.sideMenu.adasIcon;
		if (adasButton != null) {
			adasButton.setImageResource(resId);
		}

		if (this.controller != null) {
			CameraController host = this.controller;
			ADAS1 listener = ADAS1.getInstance(getActivity());
			host.attachAdas(listener);
		}

		this.adasView.setVisibility(View.INVISIBLE);
    	this.adas.stop();
	}

	/**
	 * Persists the request, starts or stops the e-dog service and shows or hides edogView, then
	 * sets the menu icon and edogOn from the outcome. The second write only matters after a failed
	 * start, turning prefs.edog back to false to match edogOn.
	 */
	public final void applyEdogState(boolean enabled) {
		if (this.prefs.getBoolean("prefs.edog", false) != enabled) {
			this.prefs.edit().putBoolean("prefs.edog", enabled).commit();
		}

		if (enabled) {
			// A failure while starting the e-dog service turns it back off, so the button and
			// edogOn below show it off.
			try {
				if (edogHelper.extra == null) {
					// Made once per helper from its context, which must be an Activity; a failed
					// cast counts as a failed start.
					edogHelper.extra = new MainActivity((Activity) edogHelper.context);
				}
				TuzhiApplication.getIntance().startTuzhiService();
				edogView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				enabled = false;
			}
		} else {
            Objects.requireNonNull(edogHelper);
			if (TuzhiApplication.getIntance() != null) {
				TuzhiApplication.getIntance().stopTuzhiService();
			}
            edogView.setVisibility(View.INVISIBLE);
		}

		// On selects menu_ic_edog_off_white and off selects menu_ic_edog_white, the same pairing
		// as the ADAS icon.
		int resId = enabled ? R.drawable.menu_ic_edog_off_white : R.drawable.menu_ic_edog_white;
		ImageView edogButton = this.sideMenu.edogIcon;
		if (edogButton != null) {
			edogButton.setImageResource(resId);
		}
		this.edogOn = enabled;

		if (this.prefs.getBoolean("prefs.edog", false) != enabled) {
			this.prefs.edit().putBoolean("prefs.edog", enabled).commit();
		}
	}

	/**
	 * Needs prefs and both overlay views from onCreateView. It creates the handler before any ADAS
	 * call can post to it and binds ADAS to adasView. It then reapplies both stored feature
	 * states; adasPending ends equal to prefs.adas.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		handler = new Handler();

		this.adas = ADAS1.getInstance(getActivity());
		this.adas.setView(this.adasView);

		boolean adasOn = this.prefs.getBoolean("prefs.adas", false);
		// adas is pending do not allow disabling of adas
		if (adasOn) {
			this.adasPending = this.prefs.getBoolean("prefs.adas", false);
		}
		this.adasPending = adasOn;
		applyAdasState(adasOn);


		edogHelper = new ByteSizeHelper(getActivity());
		if (this.prefs.getBoolean("prefs.edog", false)) {
			this.edogOn = this.prefs.getBoolean("prefs.edog", false);
		}
		applyEdogState(this.edogOn);
	}


    /**
     * Creates prefs and registers for changes before anything reads them; onDestroy unregisters.
     * The inherited setup has already built sideMenu and overlay, which are needed below.
     */
    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.prefs.registerOnSharedPreferenceChangeListener(this);

		this.adasView = root.findViewById(R.id.adasView);
		this.edogView = root.findViewById(R.id.edogView);

		// Only a CN locale country shows the e-dog button; elsewhere it is GONE and takes no
		// layout space.
		boolean isChina = "CN".equals(AppUtils.getLocale(getActivity()).getCountry());
		ImageView edogButton = this.sideMenu.edogIcon;
		if (edogButton != null) {
			edogButton.setVisibility(isChina ? View.VISIBLE : View.GONE);
		}

		applyFullscreenFlag();

		String channel = AppUtils.getChannel(getActivity());
		if (channel.equals("vendor8")) {
			View mask = root.findViewById(R.id.bottom_mask);
			if (mask != null) {
				mask.setVisibility(View.GONE);
				Log.w("PreviewFragmentEx", "Hide mask");
			}
		}

		return root;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		this.prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Dismisses any licence dialog left by applyAdasState; no other method in this class dismisses
	 * it.
	 */
	@Override
	public final void onPause() {
		if (this.licenseDialog != null) {
			this.licenseDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Any writer of prefs.adas or prefs.edog, including this class, makes that feature reapply
	 * from its stored value; other keys are ignored.
	 */
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("prefs.adas".equals(key)) {
			applyAdasState(this.prefs.getBoolean("prefs.adas", false));
		} else if ("prefs.edog".equals(key)) {
			applyEdogState(this.prefs.getBoolean("prefs.edog", false));
		}
	}
}
