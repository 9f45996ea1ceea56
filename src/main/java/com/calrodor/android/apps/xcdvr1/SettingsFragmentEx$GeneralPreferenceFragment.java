/*
 * Same preference screen as its parent but with a different name-to-XML mapping: ADAS and edog get
 * screens of their own, and there is no prefs_ar.
 */
package com.calrodor.android.apps.xcdvr1;

public class SettingsFragmentEx$GeneralPreferenceFragment extends SettingsFragment2$GeneralPreferenceFragment {

    /**
     * As in the parent, only the first two names ignore case, and unknown names give -1.
     */
    @Override
    public final int getPreferenceXml(String settings) {
        int xmlResourceId = -1;

        if ("prefs_general".equalsIgnoreCase(settings)) {
            xmlResourceId = R.xml.pref_general;
        } else if ("prefs_recording".equalsIgnoreCase(settings)) {
            xmlResourceId = R.xml.pref_recording;
        } else if ("prefs_device".equals(settings)) {
            xmlResourceId = R.xml.pref_device;
        } else if ("prefs_adas".equals(settings)) {
            xmlResourceId = R.xml.pref_adas;
        } else if ("prefs_edog".equals(settings)) {
            xmlResourceId = R.xml.pref_edog;
        } else if ("prefs_advanced".equals(settings)) {
            xmlResourceId = R.xml.pref_advanced;
        }
        return xmlResourceId;
    }
}
