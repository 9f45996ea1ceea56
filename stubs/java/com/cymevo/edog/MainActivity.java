/*
 * Stand-in for the eDog SDK's screen helper (not served by any registry; not an Activity). Plain:
 * it keeps the host activity.
 */
package com.cymevo.edog;

import android.app.Activity;

public class MainActivity {
    public final Activity activity;

    public MainActivity(Activity activity) {
        this.activity = activity;
    }
}
