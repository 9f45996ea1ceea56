package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import permission.PermissionHelper;

/**
 * Dialog button handler whose behaviour is picked by the action code given at construction.
 */
public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final PermissionActivity activity;

    public DialogActionListener2(PermissionActivity permissionActivity, int i) {
        this.action = i;
        this.activity = permissionActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.action;
        PermissionActivity permissionActivity = this.activity;
        switch (i2) {
            // Codes 0 and 3 close the activity, 1 only lets the dialog close, 2 asks again for
            // background location.
            case 0:
                permissionActivity.finish();
                return;
            case 1:
                return;
            case 2:
                permissionActivity.getClass();
                PermissionHelper.requestPermissionsIfNeeded(permissionActivity, permissionActivity.backgroundPermissions);
                return;
            case 3:
                permissionActivity.finish();
                return;
            // Any other code, 4 as used by the update dialog, lands here; 2086 is the request code
            // that onActivityResult checks.
            default:
                // Opens the system screen for allowing installs from this app
                permissionActivity.getClass();
                Uri parse = Uri.parse("package:" + permissionActivity.getPackageName());
                permissionActivity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", parse), 2086);
                dialogInterface.dismiss();
                return;
        }
    }
}
