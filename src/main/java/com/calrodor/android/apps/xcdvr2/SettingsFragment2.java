/*
 * Builds the camera settings screen as a multi-pane preference fragment. onBuildHeaders picks a
 * header XML by country, and onResume always switches to the general panel. Each
 * GeneralPreferenceFragment panel loads the XML named by its "settings" argument. The static
 * camera field is set in onCreateView from the host BaseCameraActivity and is shared by this
 * fragment, the panels and DelayedCloser. Preference edits reach onSharedPreferenceChanged, which
 * updates summaries and then calls applySetting to push values to the camera. The outer onPause
 * then calls saveSettings. Formatting a card runs from a click through showFormatDialog into
 * DelayedCloser, which starts the format and finishes it 11 seconds later.
 */
package com.calrodor.android.apps.xcdvr2;

import base.common.update.client.version.check.UpdateChecker;
import base.common.util.DeviceInfo;
import base.common.util.dialog.ProgressDialogs;
import base.common.util.display.ScreenUtils;
import base.common.util.ui.activity.BaseCameraActivity;
import base.common.util.ui.activity.CameraState;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.preference.MultiPanePreferenceFragment;
import com.calrodor.android.view.Dialogs;
import com.calrodor.android.xiot.devices.XCamera;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class SettingsFragment2 extends MultiPanePreferenceFragment implements XCamera.StatusListener {

    /**
     * It is static so that the static nested classes can reach it; all instances share one value,
     * and it is replaced on every onCreateView.
     */
    static XCamera camera;

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Three cases pass: the exact PreferenceFragment name, the exact GeneralPreferenceFragment
        // name, or any name containing "GeneralPreferenceFragment".
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                fragmentName.contains("GeneralPreferenceFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        //get xCamera instance from main activity
        camera = ((BaseCameraActivity) getActivity()).getCamera();
        //need to inflate the view content here
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean full_screen = sharedPrefs.getBoolean("prefs.fullscreen", false);
        if (full_screen) {
            // In full-screen mode the top padding equals the status bar height, so the first
            // preference sits below that band.
            int padding = ScreenUtils.getStatusBarHeight(getActivity());
            view.setPadding(0,padding,0,0);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are flushed to the camera on every pause; with no camera the step is skipped.
        if(camera != null) camera.saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = new Bundle();
        args.putString("settings","prefs_general");
        // Because this runs on every resume, coming back to the screen always shows the general
        // panel rather than the last one open.
        switchToHeader(GeneralPreferenceFragment.class.getName(),args);
    }

    /**
     * Loads the headers that fit the device's country.
     * @param target
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        Locale locale = DeviceInfo.getLocale(getActivity());
        // Country code "CN" selects pref_headers2; every other country gets pref_headers2a.
        if(locale.getCountry().equals("CN")){
            loadHeadersFromResource(R.xml.pref_headers2, target);
        } else {
            loadHeadersFromResource(R.xml.pref_headers2a, target);
        }
    }

    @Override
    public void onStatusChanged(boolean first, boolean second, boolean third, boolean fourth,
                                boolean fifth, boolean sixth, boolean seventh) {
    }

    /**
     * Starts the card format and notifies the listener
     * after a fixed delay.
     */
    static class DelayedCloser {
        private boolean pending = false;
        private boolean active = false;
        Listener listener;

        /**
         * The order matters: state 0 is set, the format is started, and then the timer begins, so
         * the 11 seconds count from the start of the format.
         */
        private void start() {
            CameraState.setState(0);
            camera.startFormat();
            restart();
        }

        void onTimeout() {
            // The listener always receives true, whatever the outcome of the format, and it hears
            // this before finishFormat is called.
            active = false;
            if (listener != null) listener.onClosed(true);
            camera.finishFormat();
        }

        void restart()
        {
            active = true;
            // When pending is false, every call schedules a new callback; otherwise it only marks
            // the closer active.
            if (!pending) {
                scheduleCallback();
            } else {
                // wait
            }
        }

        public void startWith(Listener l) {
            this.listener = l;
            start();
        }

        /**
         * Calls onTimeout after 11 seconds.
         */
        void scheduleCallback() {
            active = true;
            // new Handler() binds to the calling thread's Looper. Since the format starts from a
            // dialog click on the UI thread, onTimeout runs there as well.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            }, 11000);
        }

        interface Listener{
            void onClosed(boolean OK);
        }
    }

    /**
     * Preference panel whose XML is chosen by the "settings" argument.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * This is set in onCreate; the listener methods read it rather than the SharedPreferences
         * argument they are given.
         */
        private SharedPreferences preferences;

        AlertDialog formatDialog;
        AlertDialog infoDialog;
        ProgressDialog progressDialog;
        /**
         * It is passed to the About dialog; its result calls refreshAfterFormat, whose body is
         * empty.
         */
        ReloadListener reloadListener = new ReloadListener();
        private boolean changed = false;

        class ReloadListener implements Dialogs.OnResultListener {
            @Override
            public void onResult(int result) {
                refreshAfterFormat(getActivity());
            }
        }

        void refreshAfterFormat(final Context ctx) {
        }

        /**
         * Starts the app update check.
         */
        void checkForUpdate() {
            // The flag passed to the checker is true only for one product name reported by
            // DeviceInfo.
            boolean arMap = DeviceInfo.getProductName(getActivity()).equals("meiban");
            new UpdateChecker(getActivity(),"1101",arMap).check();
        }

        void showFormatDialog() {
            AlertDialog.Builder builder = (new Dialogs.Builder(getActivity()))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.device_format_card)
                    .setMessage(R.string.device_format_card_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // With no camera, the dialog simply closes and nothing is started.
                            if (camera != null) {
                                progressDialog = ProgressDialogs.show(getActivity(), "Info", R.string.card_formating, true);
                                // Because the dialog is not cancelable, only the closer's callback
                                // or onDestroy can remove it.
                                progressDialog.setCancelable(false);
                                // Use the closer class to close the dialog.
                                (new DelayedCloser()).startWith(new DelayedCloser.Listener() {
                                    @Override
                                    public void onClosed(boolean success) {
                                        if (progressDialog != null) progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            formatDialog = builder.show();
        }

        void updateSummary(SharedPreferences aSharedPreferences, String key) {
            // Panels load different XML, so many keys are absent. For a missing key,
            // findPreference returns null and the PreferenceScreen branches throw; the catch below
            // swallows that and the key is skipped. CheckBox and Switch preferences show On or Off
            // from their own key. List summaries are left alone. The four option screens show the
            // state of their related boolean key.
            try {
                Preference pref = findPreference(key);
                if (pref instanceof CheckBoxPreference) {
                    String summary = preferences.getBoolean(key, false) ? getString(R.string.on) : getString(R.string.off);
                    ((CheckBoxPreference) pref).setSummary(summary);
                }
                if (pref instanceof SwitchPreference) {
                    String summary = preferences.getBoolean(key, false) ? getString(R.string.on) : getString(R.string.off);
                    ((SwitchPreference) pref).setSummary(summary);
                } else if (pref instanceof ListPreference) {
                    // list summaries are left unchanged here
                } else if (key.equals("prefs.adas.option")) {
                    ((PreferenceScreen) findPreference("prefs.adas.option")).setSummary(
                            preferences.getBoolean("prefs.adas", false) ? getString(R.string.on) : getString(R.string.off));
                } else if (key.equals("prefs.edog.option")) {
                    ((PreferenceScreen) findPreference("prefs.edog.option")).setSummary(
                            preferences.getBoolean("prefs.edog", false) ? getString(R.string.on) : getString(R.string.off));
                } else if (key.equals("prefs.voice.mix")) {
                    ((PreferenceScreen) findPreference("prefs.voice.mix")).setSummary(
                            preferences.getBoolean("prefs.voice.mix", false) ? getString(R.string.on) : getString(R.string.off));
                } else if (key.equals("prefs.adas.voice.mix")) {
                    ((PreferenceScreen) findPreference("prefs.adas.voice.mix")).setSummary(
                            preferences.getBoolean("prefs.adas.voice.mix", false) ? getString(R.string.on) : getString(R.string.off));
                }

            } catch (Exception e) {
            }
        }

        /**
         * This runs on every onCreateView, so summaries match the stored values each time a
         * panel's view is built.
         */
        void updateAllSummaries() {
            updateSummary(preferences, "prefs.audio");
            updateSummary(preferences, "prefs.gps");
            updateSummary(preferences, "prefs.time");
            updateSummary(preferences, "prefs.adas.option");
            updateSummary(preferences, "prefs.edog.option");
            updateSummary(preferences, "prefs.voice.mix");
            updateSummary(preferences, "prefs.adas.voice.mix");

            // The GPS preference is enabled only while "prefs.time" is on, matching what
            // applySetting does when that key changes.
            setGpsEnabled(preferences.getBoolean("prefs.time", false));
            updateSummary(preferences, "prefs.plugplay");
            updateSummary(preferences, "prefs.fullscreen");
            updateSummary(preferences, "prefs.debug");

        }

        /**
         * The first two keys match ignoring case, the last three exactly; an unknown or null key
         * gives -1.
         */
        int getPreferencesXml(String key){
            if ("prefs_general".equalsIgnoreCase(key)){
                return R.xml.pref_general;
            } else if ("prefs_recording".equalsIgnoreCase(key)){
                return R.xml.pref_recording;
            } else if ("prefs_device".equals(key)){
                return R.xml.pref_device;
            } else if ("prefs_ar".equals(key)){
                return R.xml.pref_ar;
            } else if ("prefs_advanced".equals(key)){
                return R.xml.pref_advanced;
            }
            return -1;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // get the preference.
            int id = getPreferencesXml(getArguments().getString("settings"));
            addPreferencesFromResource(id);
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup parent,
                                 Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent,
                    savedInstanceState);
            updateAllSummaries();

            // Each click handler is attached only when its key exists in the loaded XML, and all
            // of them route to onPreferenceClick.
            Preference about = (Preference) findPreference("about");
            if (about != null)
                about.setOnPreferenceClickListener(this);

            Preference device_info = findPreference("device_info");
            if (device_info != null) {
                device_info.setOnPreferenceClickListener(this);
            }

            Preference format = findPreference("format_card");
            if (format != null) {
                format.setOnPreferenceClickListener(this);
            }
            Preference update = findPreference("app_update");
            if (update != null) {
                update.setOnPreferenceClickListener(this);
            }

            Preference bt_pairing = findPreference("device_bind");
            if (bt_pairing!=null) {
                bt_pairing.setOnPreferenceClickListener(this);
            }

            Preference map_update = findPreference("app_update_map");
            if (map_update!=null) {
                map_update.setOnPreferenceClickListener(this);
            }

            return view;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stop listening for preference changes
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            // A format dialog still up goes with the screen, so the closer finds none to dismiss.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("about")) {
                showAboutDialog();
            } else if (preference.getKey().equals("app_update")) {
                checkForUpdate();
            } else if (preference.getKey().equals("device_info") && camera != null) {
                showDeviceInfo();
            } else if (preference.getKey().equals("format_card")) {
                // Formatting is offered only when there is a camera and it reports a card.
                boolean has_card = camera != null && camera.hasCard();
                if (has_card) {
                    showFormatDialog();
                } else {
                    Toast.makeText(getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();
                }
            } else if (preference.getKey().equals("device_bind")){
                try {
                    // This is an implicit action; any failure, such as no activity handling it, is
                    // swallowed and the click does nothing.
                    startActivity(new Intent("com.calrodor.android.device.BIND"));
                } catch (Exception e){
                }
            } else if (preference.getKey().equals("app_update_map")){
                updateARMap(getActivity());
            }

            // Returning false leaves the click unhandled, so the preference's default click
            // behaviour still runs.
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Every proposed change is accepted.
            return true;
        }

        /**
         * Displays the About dialog
         */
        void showAboutDialog() {
            PackageManager pm = (PackageManager) getActivity().getPackageManager();
            PackageInfo info = null;
            // If the package lookup fails, version stays empty and the dialog shows just the
            // label.
            String version = "";
            try {
                info = pm.getPackageInfo(getActivity().getPackageName(), 0);
                version = info.versionName;
            } catch (Exception err) {
                // do nothing
            }

            String aboutMessage = "XCDVR Version: " + version;
            aboutMessage += "\nCopyright 2017,2018,2019 Northwind";
            aboutMessage += "\nOS Version: " + android.os.Build.VERSION.RELEASE;
            infoDialog = Dialogs.showInfoWithListener(getActivity(),
                    android.R.drawable.ic_dialog_info, R.string.about,
                    aboutMessage, reloadListener);
        }

        void showDeviceInfo() {
            camera.refreshInfo();
            String model = camera.getModel();
            String fw = camera.getFirmware();
            String ssid = camera.getSsid();
            String deviceMessage = "Model: " + model;
            try {
                // The firmware is shown as its first 7 and last 6 characters; for example
                // "ABCDEFG_build_123456" becomes "ABCDEFG (123456)". A string shorter than 7
                // characters, or a null one, throws, and the raw value is used instead.
                deviceMessage += "\nFirmware: " + String.format("%s (%s)",fw.substring(0,7),fw.substring(fw.length()-6));
            } catch (Exception err) {
                deviceMessage += "\nFirmware: " + fw;
            }
            // an unknown SSID is shown blank
            if("Unknown".equals(ssid)){
                ssid="";
            }
            deviceMessage += "\nSSID: " + ssid;
            infoDialog = Dialogs.showInfo(getActivity(), android.R.drawable.ic_dialog_info,
                    R.string.device_info, deviceMessage);
        }

        void setGpsEnabled(boolean value) {
            // If "prefs.gps" is absent from this panel, findPreference returns null; the resulting
            // exception is ignored.
            try {
                Preference gps = findPreference("prefs.gps");
                gps.setEnabled(value);
            } catch (Exception err) {
                // ignore it.
            }
        }

        /**
         * Exceptions raised here, such as from a null camera or a missing preference, end in the
         * catch of onSharedPreferenceChanged.
         */
        void applySetting(String key) {
            // apply specific setting
            if (key.equals("prefs.record_time")) {
                // List values are stored as strings and parsed here, with "1" as the default; a
                // non-numeric value throws NumberFormatException.
                int time = Integer.valueOf(preferences.getString(key, "1"));
                camera.setRecordTime(time);
            } else if (key.equals("prefs.audio")) {

                camera.setAudioEnabled(preferences.getBoolean(key, false));
            } else if (key.equals("prefs.gps")) {
                camera.setGpsEnabled(preferences.getBoolean(key, false));
            } else if (key.equals("prefs.time")) {
                boolean utc = preferences.getBoolean(key, false);
                // Turning the time option on enables the GPS preference in the UI and switches
                // time on the camera.
                setGpsEnabled(utc);
                camera.setTimeEnabled(utc);
            } else if (key.equals("prefs.adas")) {
                ((PreferenceScreen) findPreference("prefs.adas.option")).setSummary(
                        preferences.getBoolean("prefs.adas", false) ? getString(R.string.on) : getString(R.string.off));
                ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            } else if (key.equals("prefs.edog")) {
                ((PreferenceScreen) findPreference("prefs.edog.option")).setSummary(
                        preferences.getBoolean("prefs.edog", false) ? getString(R.string.on) : getString(R.string.off));
                ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            } else if (key.equals("prefs.record_brightness")) {
                // Brightness is read as an int, defaulting to 80 when unset.
                camera.setRecordBrightness(preferences.getInt(key,80));
            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String key) {
            changed = true;


            try {
                // Summary updates come before applySetting, so an exception here, such as from a
                // ListPreference with no selected entry, also skips applying the value.
                Preference pref = findPreference(key);
                // Set summary to be the user-description for the selected value
                if (pref instanceof CheckBoxPreference) {
                    String summary = preferences.getBoolean(key, false) ? getString(R.string.on) : getString(R.string.off);
                    ((CheckBoxPreference) pref).setSummary(summary);
                }

                if (pref instanceof SwitchPreference) {
                    String summary = preferences.getBoolean(key, false) ? getString(R.string.on) : getString(R.string.off);
                    ((SwitchPreference) pref).setSummary(summary);
                } else if (pref instanceof ListPreference) {
                    // A list shows the label of its selected entry, not the stored value.
                    String summary = ((ListPreference) pref).getEntry().toString();
                    ((ListPreference) pref).setSummary(summary);
                }

                applySetting(key);
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Calls the map update function if the ARAmap class is present.
     * @param ctx
     */
    static void updateARMap(Context ctx){
            // The class is looked up by name at run time, and its static updateMap(Context) is
            // called with a null receiver. If the class or method is absent, the failure is
            // swallowed and nothing happens.
            try {
                Class<?> amapClass = Class.forName(
                        "com.calrodor.android.apps.xcdvr2.ARAmap");
                Method getID = amapClass.getMethod("updateMap", new Class[]{Context.class});
                getID.invoke(null, ctx);
            } catch (Exception err) {
            }
    }
}
