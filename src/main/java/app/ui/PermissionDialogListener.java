/*
 * Click handler shared by PermissionActivity's dialogs, where the action number picks what a
 * button does: finish the activity, do nothing, request background location, or open the
 * install-sources settings screen. That screen is started with request code 2086, which the
 * activity's onActivityResult checks when the user returns.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import permission.PermissionHelper;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final PermissionActivity activity;

    public PermissionDialogListener(PermissionActivity permissionActivity, int action) {
        this.action = action;
        this.activity = permissionActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        PermissionActivity permissionActivity = this.activity;
        // Actions 0 and 3 both finish the activity: 0 is Cancel on the storage rationale dialog
        // and 3 is Cancel on the update dialog. Any number outside 0 to 3, such as the 4 used by
        // showUpdateDialog, takes the default branch.
        switch (this.action) {
            case 0:
                permissionActivity.finish();
                return;
            case 1:
                return;
            case 2:
                PermissionHelper.requestPermissionsIfNeeded(permissionActivity, permissionActivity.backgroundPermissions);
                return;
            case 3:
                permissionActivity.finish();
                return;
            default:
                // Opens the system screen for allowing installs from this app
                Uri packageUri = Uri.parse("package:" + permissionActivity.getPackageName());
                permissionActivity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri), 2086);
                // Only this branch dismisses the dialog itself; the other buttons rely on the
                // AlertDialog closing after a button click.
                dialogInterface.dismiss();
                return;
        }
    }
}
