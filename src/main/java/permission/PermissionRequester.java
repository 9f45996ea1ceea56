/*
 * Request code 0x42 identifies this request in the activity's permission result callback.
 */
package permission;

import android.app.Activity;

public abstract class PermissionRequester {

    public static void requestPermissions (final Activity context, String[] permissions) {
        context.requestPermissions(permissions, 0x42);
    }
}
