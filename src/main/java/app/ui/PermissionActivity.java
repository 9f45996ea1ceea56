/*
 * Base activity that runs the app's runtime permission flow. It requests the permissions queued in
 * pendingPermissions and keeps asking again for refused ones that still allow a rationale. On
 * Android 11 and later it then asks separately for background location, and it starts the camera
 * service with a location-granted action once that is settled. Dialog buttons report back through
 * PermissionDialogListener, chosen by action number, and through PermissionRequestListener.
 * Outside the "gplay" channel it also asks to be allowed to install packages, checking the result
 * in onActivityResult. Each resume posts an action to a shared main-thread handler.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import app.dispatch.ActionRunnable;
import audio.AppUtils;
import permission.PermissionHelper;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class PermissionActivity extends Activity {
    /**
     * The update dialog last shown, kept so showUpdateDialog does not open a second copy while one
     * is on screen.
     */
    public AlertDialog dialog;
    /**
     * Permission name strings still to be requested; onRequestPermissionsResult removes each one
     * that is granted or refused with no rationale.
     */
    public final ArrayList pendingPermissions = new ArrayList();
    /**
     * Requested on its own after the other permissions on Android 11 and later;
     * PermissionDialogListener action 2 also requests it.
     */
    public final String[] backgroundPermissions = {"android.permission.ACCESS_BACKGROUND_LOCATION"};

    public final void requestPendingPermissions() {
        // Does nothing on an empty list. The list is copied into a String[] because the request
        // call takes an array, and the dialog listener keeps that copy rather than the live list.
        if (this.pendingPermissions.size() <= 0) {
            return;
        }
        ArrayList pending = this.pendingPermissions;
        String[] permissions = Arrays.copyOf(pending.toArray(), pending.size(), String[].class);
        // Only the storage permission's rationale flag decides whether an explanation dialog comes
        // first, whatever else is pending. The dialog is made non-cancelable after it is shown, so
        // the user must choose Grant, which requests through PermissionRequestListener, or Cancel,
        // which is action 0 and finishes the activity.
        if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.grantper).setMessage(R.string.granttext).setPositiveButton(R.string.grant, new PermissionRequestListener(this, permissions)).setNegativeButton(R.string.cancel, new PermissionDialogListener(this, 0)).show().setCancelable(false);
        } else {
            PermissionHelper.requestPermissionsIfNeeded(this, permissions);
        }
    }

    public final void showUpdateDialog() {
        // Grant is action 4, which opens the system install-sources screen with request code 2086;
        // Cancel is action 3, which finishes the activity.
        if (this.dialog == null || !this.dialog.isShowing()) {
            this.dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.grantper).setMessage(R.string.granttext_update).setPositiveButton(R.string.grant, new PermissionDialogListener(this, 4)).setNegativeButton(R.string.cancel, new PermissionDialogListener(this, 3)).show();
        }
    }

    public final boolean needsInstallPermission() {
        // Returns false for the "gplay" channel and below Android 8.0, where there is no per-app
        // install permission to check; otherwise it returns true while the app may not request
        // package installs.
        if (AppUtils.getChannel(this).equals("gplay")) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !getPackageManager().canRequestPackageInstalls();
        }
        return false;
    }

    @Override // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        int messageId;
        // Handles two settings round-trips: 2086 from the install-sources screen and 2084 for the
        // overlay permission. A toast shows only when the permission is still missing; below
        // Android 6.0 (2084) or 8.0 (2086) the check is skipped, so the failure toast shows. Other
        // request codes go to the superclass.
        if (requestCode != 2084) {
            if (requestCode != 2086) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
                return;
            } else {
                messageId = R.string.grantfailed;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            return;
        } else {
            messageId = R.string.no_draw_overlay_permission;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, which the system passes when the request was interrupted, is
        // ignored, as is any request code other than 66.
        if (permissions.length <= 0) {
            return;
        }
        if (requestCode != 66) {
            return;
        }
        for (int index = 0; index < permissions.length; index++) {
            // Refused permissions stay in the list and are asked for again below, unless the
            // system gives no rationale for them (don't ask again).
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED || !shouldShowRequestPermissionRationale(permissions[index])) {
                this.pendingPermissions.remove(permissions[index]);
            }
        }
        // A permission still pending restarts the cycle, so requests repeat until each one is
        // granted or refused with no rationale.
        if (this.pendingPermissions.size() > 0) {
            requestPendingPermissions();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || (permissions[0].equals("android.permission.ACCESS_BACKGROUND_LOCATION") && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // The intent action tells the camera service that location access is granted; after
            // that the install permission is asked for if this build needs it.
            Intent intent = new Intent(this, XUFSCameraService.class);
            intent.setAction("com.acmedev.android.intent.xcdvr.LP_GRANTED");
            startService(intent);
            if (needsInstallPermission()) {
                showUpdateDialog();
            }
        } else {
            // Otherwise background location is asked for again, with a rationale dialog first when
            // the system asks for one; a refusal with no rationale (don't ask again) ends here.
            if (shouldShowRequestPermissionRationale("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                new AlertDialog.Builder(this).setTitle(R.string.grantper).setMessage(R.string.granttext).setPositiveButton(R.string.ok, new PermissionDialogListener(this, 2)).setNegativeButton(R.string.cancel, new PermissionDialogListener(this, 1)).create().show();
            } else if (!permissions[0].equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                PermissionHelper.requestPermissionsIfNeeded(this, this.backgroundPermissions);
            }
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        ActionRunnable actionRunnable = new ActionRunnable(this, 7);
        // Lazily creates the shared main-thread handler
        synchronized (AppUtils.class) {
            if (AppUtils.mainHandler == null) {
                AppUtils.mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        // A zero delay still queues the runnable, so action 7 runs on the main thread after
        // onResume returns, not inside it.
        AppUtils.mainHandler.postDelayed(actionRunnable, 0L);
    }
}
