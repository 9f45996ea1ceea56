/*
 * Handles a dialog button according to an action code fixed at construction. Action 0 treats the
 * payload as an Activity and opens the system screen for allowing unknown app sources for this
 * package, with a result expected. Any other action treats the payload as the general settings
 * fragment. When SettingsFragment.controller is set, that action starts card formatting: a
 * non-cancelable progress dialog, two cleared cache slots, a direct camera command, a follow-up
 * command one second later and an 11 second timeout.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import audio.AppUtils;
import app.dispatch.ActionRunnable;
import app.dvr.CameraCommandRunnable;
import app.dvr.DvrService;
import app.input.GestureWrapper;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.apps.xcdvr1.SettingsFragment2$GeneralPreferenceFragment;
import com.calrodor.android.xcdvr1.XUFSCamera;

import java.util.Objects;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object payload;

    public DialogActionListener(Object data, int type) {
        this.action = type;
        this.payload = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int requestCode = this.action;
        Object data = this.payload;
        switch (requestCode) {
            case 0:
                Activity activity = (Activity) data;
                Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                activity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageURI), 2086);
                dialog.dismiss();
                break;
            default:
                if (SettingsFragment.controller!= null) {
                    // Throws ClassCastException if the payload is not the general settings
                    // fragment.
                    SettingsFragment2$GeneralPreferenceFragment fragment = (SettingsFragment2$GeneralPreferenceFragment) data;
                    fragment.progressDialog = AppUtils.showProgressDialog(fragment.getActivity(), R.string.card_formating);
                    fragment.progressDialog.setCancelable(false);

                    // Launch card formatting task
                    CallbackHolder callbackHolder = new CallbackHolder();
                    callbackHolder.callback = new GestureWrapper(this, 2);
                    Log.d("ContentValues", "[clearCacahes]");
                    // Slot 0 of both cache sections is emptied, with its timestamp reset to zero.
                    CacheStore.clearCache(1, 0);
                    CacheStore.clearCache(0, 0);
                    DvrService cameraService = SettingsFragment.controller.serviceClient.cameraService;
                    XUFSCamera camera = cameraService.camera;
                    // Throws NullPointerException here, before any command is sent, when the
                    // service has no camera.
                    Objects.requireNonNull(camera);

                    XUFSCamera.sendCommand2(2, 0, 0, null);
                    cameraService.handler.postDelayed(new CameraCommandRunnable(cameraService, 0), 1000L);

                    // Timeout handler
                    new Handler().postDelayed(new ActionRunnable(callbackHolder, 6), 11000L);
                }
                break;
        }
    }
}
