package app.ui;

import android.content.DialogInterface;

import permission.PermissionHelper;

/**
 * Positive button of the storage rationale dialog: requests the given permissions, then closes the
 * dialog.
 */
public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;
    public final String[] permissions;

    public PermissionRequestListener(PermissionActivity permissionActivity, String[] strArr) {
        this.activity = permissionActivity;
        this.permissions = strArr;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        PermissionActivity permissionActivity = this.activity;
        permissionActivity.getClass();
        PermissionHelper.requestPermissionsIfNeeded(permissionActivity, this.permissions);
        dialogInterface.dismiss();
    }
}
