/*
 * Extends the general settings screen with its own mapping from screen keys to preference XML
 * resources.
 */
package com.calrodor.android.apps.xcdvr2;

import com.calrodor.android.apps.xcdvr1.R;

public class SettingsFragmentEx extends SettingsFragment2 {

    public static class GeneralPreferenceFragment extends SettingsFragment2.GeneralPreferenceFragment {

        /**
         * Maps a preference screen key to its XML resource, or -1 if unknown.
         */
        @Override
        int getXmlResource(String preference) {
            // Only the first two keys ignore case: PREFS_GENERAL yields pref_general, but
            // PREFS_DEVICE falls through to -1. A null key fails every test and also gives -1.
            return
                    "prefs_general"     .equalsIgnoreCase(preference) ? R.xml.pref_general:
                    "prefs_recording"   .equalsIgnoreCase(preference) ? R.xml.pref_recording:
                    "prefs_device"      .equals(preference) ? R.xml.pref_device:
                    "prefs_adas"        .equals(preference) ? R.xml.pref_adas:
                    "prefs_edog"        .equals(preference) ? R.xml.pref_edog:
                    "prefs_advanced"    .equals(preference) ? R.xml.pref_advanced:
                    -1;
        }
    }
}
