/*
 * Grant-button handler holding an activity and a fixed permission array; on click it requests
 * those permissions through PermissionHelper and then dismisses the dialog. PermissionActivity
 * builds one with a copy of its pending list.
 */
package app.ui;

import android.content.DialogInterface;

import permission.PermissionHelper;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;
    public final String[] permissions;

    public PermissionRequestListener(PermissionActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        PermissionHelper.requestPermissionsIfNeeded(this.activity, this.permissions);
        dialogInterface.dismiss();
    }
}
