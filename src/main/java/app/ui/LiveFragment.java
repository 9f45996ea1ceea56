/*
 * Base live-preview fragment: inflates the preview layout, builds the SideMenu overlay and the
 * menu view, and hands the preview surface to the camera controller. It also mirrors camera
 * feature flags onto status indicators. onResume registers this fragment as the controller's
 * listener and onPause clears it. applyFullscreenFlag reads overlay, so it can only run after
 * onCreateView builds it. onAdasToggled and onEdogToggled are empty hooks that subclasses
 * override.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import audio.SoundHelper;
import app.dvr.DvrService;
import app.dvr.FeatureStateListener;
import app.gesture.OverlaySupport;
import app.input.GestureWrapper;
import app.overlay.OverlayListener;
import ui.sidemenu.MenuEventListener;
import ui.sidemenu.SideMenu;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.view.XGLView;
import com.calrodor.android.widget.xsidemenu.XRightMenu2;

public class LiveFragment extends BaseFragment implements FeatureStateListener, OverlayListener, MenuEventListener {

	/**
	 * Menu view from the layout; its icons may be null and are checked before use.
	 */
	public XRightMenu2 sideMenu;

	public TextView deviceText;
	public TextView statusText;
	public View deviceConnView;
	public View noDeviceView;

	public ImageView recordingIcon;
	public ImageView audioIcon;
	public ImageView lockIcon;
	/**
	 * Built in onCreateView as a repeating blink: the red record drawable for 500 ms, then
	 * transparent for 500 ms.
	 */
	public AnimationDrawable recordingAnimation;

	/**
	 * Reads prefs.fullscreen, default true, and the current display size: with the pref on,
	 * 1280x720 sets fullscreen true and 720x1280 sets it false.
	 */
	public final void applyFullscreenFlag() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean sFullScreenMode = prefs.getBoolean("prefs.fullscreen", true);

		Activity act = getActivity();

		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

		// Full screen applies only in landscape, taken as width greater than height in pixels; a
		// square display counts as portrait.
		overlay.fullscreen = sFullScreenMode & isLandscape;
	}

	/**
	 * Each flag is handed to the UI thread as its own runnable, so views are touched only there.
	 * The integer picks which indicator a ViewStateUpdater changes. Slot 4 receives the inverse of
	 * active. Throws if the fragment is detached, because getActivity() is then null.
	 */
	@Override
	public final void onFeatureStateChanged(boolean active, boolean cardInserted, boolean recording, boolean micEnabled, boolean eventLocked, boolean multiChannel, boolean wifiConnected) {
		Log.i("a0", "updateCardStatus " + cardInserted);
		// Card state and active go together to StatusTextUpdater rather than to a ViewStateUpdater
		// slot.
		getActivity().runOnUiThread(new StatusTextUpdater(this, cardInserted, active));
		Log.i("a0", "updateRecordingStatus " + recording);
        getActivity().runOnUiThread(new ViewStateUpdater(this, recording, 0));
        Log.i("a0", "updateAudioStatus " + micEnabled);
        getActivity().runOnUiThread(new ViewStateUpdater(this, micEnabled, 2));
        Log.i("a0", "updateLockStatus " + eventLocked);
        getActivity().runOnUiThread(new ViewStateUpdater(this, eventLocked, 1));
        getActivity().runOnUiThread(new ViewStateUpdater(this, multiChannel, 3));
        getActivity().runOnUiThread(new ViewStateUpdater(this, !active, 4));
        getActivity().runOnUiThread(new ViewStateUpdater(this, wifiConnected, 5));
	}

	/**
	 * Created in onCreateView; applyFullscreenFlag and onPause dereference it, so neither may run
	 * earlier.
	 */
	public SideMenu overlay;

	/**
	 * Builds in a fixed order. The SideMenu overlay comes first, since applyFullscreenFlag needs
	 * it, then touch and gesture wiring, the menu, the preview surface and the indicators, which
	 * all start hidden.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_live2, container, false);
		BaseActivity activity = (BaseActivity) getActivity();
		Resources res = activity.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Menu width stays WRAP_CONTENT except on one exact brand, device, model and OS release at
		// 768x1024 pixels, where it is 560.
		int w = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (width == 768 && height == 1024 && (Build.BRAND.equals("Allwinner") && Build.DEVICE.equals("t3-p2") && Build.MODEL.equals("t3") && Build.VERSION.RELEASE.equals("4.4.2"))) {
			w = 560;
		}
		overlay = new SideMenu(getActivity(), w);
		applyFullscreenFlag();
		// Touches anywhere in the window's root view go to the overlay's touch listener; a null
		// root view leaves touch unwired.
		View rootView = root.getRootView();
		overlay.contentView = rootView;
		if (rootView != null) {
			rootView.setOnTouchListener(overlay.touchListener);
		}
		OverlaySupport gestureListener = new OverlaySupport();
		gestureListener.callback = overlay;
		// The OverlaySupport gets overlay as its callback before being wrapped, and overlay
		// reports back to this fragment through listener.
		overlay.gestureHandler = new GestureWrapper(overlay.context, gestureListener);
		overlay.listener = this;
		sideMenu = root.findViewById(R.id.menu);
		sideMenu.setListener(this);
		ImageView switchButton = sideMenu.switchIcon;
		if (switchButton != null) {
			switchButton.setVisibility(View.GONE);
		}

		XGLView previewView = root.findViewById(R.id.surfaceView);
		// A failing setPreviewView is only logged, so the rest of the view still builds.
		try {
			controller.setPreviewView(previewView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		noDeviceView = root.findViewById(R.id.no_device);
		deviceConnView = root.findViewById(R.id.device_conn);
		statusText = root.findViewById(R.id.status_text);
		recordingIcon = root.findViewById(R.id.icon_recording);
		audioIcon = root.findViewById(R.id.icon_audio);
		lockIcon = root.findViewById(R.id.icon_lock);
		recordingAnimation = new AnimationDrawable();
		recordingAnimation.addFrame(getResources().getDrawable(R.drawable.ic_fiber_manual_record_red_48dp), 500);
		recordingAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 500);
		recordingAnimation.setOneShot(false);
		statusText = root.findViewById(R.id.status_text);
		// INVISIBLE views keep their layout space, while deviceText and deviceConnView, set GONE,
		// take none.
		recordingIcon.setVisibility(View.INVISIBLE);
		audioIcon.setVisibility(View.INVISIBLE);
		lockIcon.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.INVISIBLE);
		deviceText = root.findViewById(R.id.device_text);
		deviceText.setVisibility(View.GONE);
		deviceConnView.setVisibility(View.GONE);
		noDeviceView.setVisibility(View.INVISIBLE);

		SoundHelper.loadSounds(getActivity());
		return root;
	}

	public void onAdasToggled() {
	}

	public void onEdogToggled() {
	}

	/**
	 * Hides the overlay and passes null to the controller, detaching this fragment from feature
	 * updates while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		overlay.hide();
		controller.setListener(null);
	}

	@Override
	public final void onResume() {
		super.onResume();
		controller.setListener(this);

		DvrService service = controller.serviceClient.cameraService;
		if (service != null) {
			service.enterPip(false);
		}
	}

	/**
	 * On API 23 and later without overlay permission, opens the system screen to grant it and
	 * leaves the fragment running; a failed launch is swallowed. Otherwise, including every API
	 * below 23, a bound service gets enterPip(true) and the activity finishes.
	 */
	public final void requestOverlayPermission() {
		BaseActivity base = (BaseActivity) getActivity();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(base)) {
			Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + base.getPackageName()));
			try {
				base.startActivityForResult(myIntent, 2084);
			} catch (Exception e) {
			}
		} else {
			DvrService service = controller.serviceClient.cameraService;
			if (service != null) {
				service.enterPip(true);
			}

			getActivity().finish();
		}
	}
}
