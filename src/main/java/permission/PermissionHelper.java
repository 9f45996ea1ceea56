/*
 * hasPermission returns checkPermission's grant code for this process's pid and uid. The request
 * helper asks for every listed permission on Android M and later without checking them first, and
 * does nothing on older releases. The context must be an Activity, or the cast fails.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public abstract class PermissionHelper extends Activity {

    public static int hasPermission (final Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissionsIfNeeded (final Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionRequester.requestPermissions((Activity) context,
                    permissions);
        }
    }
}
