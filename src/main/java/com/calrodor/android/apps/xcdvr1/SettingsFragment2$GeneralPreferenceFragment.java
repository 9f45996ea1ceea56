/*
 * Shows one of several preference XML screens, chosen by the "settings" argument. It keeps each
 * row's summary in step with SharedPreferences and passes some changes on to the camera through
 * SettingsFragment.controller. onCreate loads the XML and caches prefs and screen, which every
 * later method reads. onCreateView then sets the first summaries and makes this fragment the click
 * listener of the action rows. Between onResume and onPause each stored change goes through
 * onSharedPreferenceChanged, which refreshes the summary and then calls applyPreferenceChange to
 * send a command or update DvrService state; action-row clicks are routed by key in
 * onPreferenceClick.
 */
package com.calrodor.android.apps.xcdvr1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calrodor.android.xcdvr1.XUFSCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import app.input.GestureWrapper;

import app.ui.NoopClickListener;
import app.ui.DialogActionListener;
import app.ui.SettingsFragment;
import app.ui.CameraController;

import location.LocationFilter;
import location.GpsTracker;

import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Objects;

import audio.AppUtils;

import app.dvr.DvrService;

import app.update.UpdateChecker;


import app.adas.core.BackgroundTask;

public class SettingsFragment2$GeneralPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Root screen of the loaded XML, set in onCreate; updateSummary removes rows from it.
     */
    public PreferenceScreen screen;
    /**
     * Default SharedPreferences of the activity; it is null until onCreate runs, so every other
     * method relies on onCreate coming first.
     */
    public SharedPreferences prefs;
    /**
     * Dismissed and cleared in onDestroy if it is still set.
     */
    public ProgressDialog progressDialog;

    /**
     * Created once per fragment and reused for every About dialog.
     */
    public final GestureWrapper aboutListener = new GestureWrapper(this, 3);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment's arguments must hold a "settings" string; with no arguments Bundle, the
        // call on args throws.
        Bundle args = this.getArguments();
        String settings = args.getString("settings");

        int xmlResourceId = getPreferenceXml(settings);

        // Load the preferences from an XML resource
        this.addPreferencesFromResource(xmlResourceId);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.screen = this.getPreferenceScreen();
    }

    /**
     * Maps a screen name to its XML resource id, or -1 when no name matches. The first two names
     * compare without case and the other three exactly, so "PREFS_GENERAL" loads pref_general but
     * "PREFS_DEVICE" gives -1. SettingsFragmentEx$GeneralPreferenceFragment overrides this with
     * its own set of screens.
     */
    public int getPreferenceXml(String settings) {
        int xmlResourceId = -1;

        if ("prefs_general".equalsIgnoreCase(settings)) {
            xmlResourceId = R.xml.pref_general;
        } else if ("prefs_recording".equalsIgnoreCase(settings)) {
            xmlResourceId = R.xml.pref_recording;
        } else if ("prefs_device".equals(settings)) {
            xmlResourceId = R.xml.pref_device;
        } else if ("prefs_ar".equals(settings)) {
            xmlResourceId = R.xml.pref_ar;
        } else if ("prefs_advanced".equals(settings)) {
            xmlResourceId = R.xml.pref_advanced;
        }
        return xmlResourceId;
    }

    /**
     * Carries a just-stored preference over to the camera or to app state; keys not listed here
     * change nothing. It is called only from onSharedPreferenceChanged, whose catch also absorbs
     * anything thrown here, such as a non-numeric record time or a row missing from the current
     * screen.
     */
    public final void applyPreferenceChange(String key) {

        if (key.equals("prefs.record_time")) {
            // The list stores the time as a string, so it is parsed here; if the value is absent
            // it defaults to 1.
            int val = Integer.valueOf(this.prefs.getString(key, "1"));
            SettingsFragment.controller.serviceClient.cameraService.camera.sendCommand2(12, val, 0, null);
        } else if (key.equals("prefs.audio")) {
            SettingsFragment.controller.setAudioEnabled(prefs.getBoolean(key, false));
        } else if (key.equals("prefs.gps")) {
            CameraController controller = SettingsFragment.controller;
            int enabled = prefs.getBoolean(key, false) ? 1 : 0;
            DvrService service = controller.serviceClient.cameraService;
            // Tells the camera the new state, then mirrors it in the service's gpsEnabled flag.
            service.camera.sendCommand2(33, enabled, 0, null);
            service.gpsEnabled = enabled != 0;
            if (enabled != 0) {
                // Turning GPS on makes the service the receiver of filtered locations.
                DvrService.locationFilter.setListener(service);
            } else {
                // Turning GPS off undoes this only if the filter was started. The tracker stops
                // getting updates and forgets its last fix, and the filter drops its listener, so
                // a later enable starts without a stale location.
                LocationFilter filter = DvrService.locationFilter;
                if (filter.started) {
                    // stop listening for location updates
                    GpsTracker tracker = filter.tracker;
                    if (tracker.registered) {
                        tracker.locationManager.removeUpdates(tracker);
                        tracker.registered = false;
                        tracker.lastLocation = null;
                    }
                    filter.started = false;
                    filter.listener = null;
                }
            }
        } else if (key.equals("prefs.time")) {
            boolean status = prefs.getBoolean(key, false);
            // The GPS row can be used only while the time setting is on; on a screen without that
            // row the call throws and is skipped.
            try {
                Preference preference = findPreference("prefs.gps");
                preference.setEnabled(status);
            } catch (Exception exception) {
            }
            SettingsFragment.controller.serviceClient.cameraService.camera.sendCommand2(14, status ? 1 : 0, 0, null);
        } else if (key.equals("prefs.edog")) {
            // The switch sits on this screen, but its summary belongs to the option sub-screen
            // row, so the root adapter is told to redraw that row.
            PreferenceScreen scr = (PreferenceScreen) this.findPreference("prefs.edog.option");
            boolean status = prefs.getBoolean(key, false);
            String summary = getString(status ? R.string.on : R.string.off);
            scr.setSummary(summary);
            ((BaseAdapter) this.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        } else if (key.equals("prefs.adas")) {
            // Same as the edog case, for the ADAS option row.
            PreferenceScreen scr = (PreferenceScreen) this.findPreference("prefs.adas.option");
            boolean status = prefs.getBoolean(key, false);
            String summary = getString(status ? R.string.on : R.string.off);
            scr.setSummary(summary);
            ((BaseAdapter) this.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        } else if (key.equals("prefs.record_brightness")) {
            // Stored as an int, with a default of 80.
            int val = prefs.getInt(key, 80);
            SettingsFragment.controller.serviceClient.cameraService.camera.sendCommand2(39, val, 0, null);
        } else if (key.equals("prefs.speed_unit")) {
            String value = prefs.getString(key, "km/h");
            // Only "mi/h" selects imperial units (1); "km/h" or any other value gives 0.
            int imperialUnits = value.equals("mi/h") ? 1 : 0;
            // update speed unit
            int r = SettingsFragment.controller.serviceClient.cameraService.camera.sendCommand2(66, imperialUnits, 0, null);
            // After a positive reply, XUFSCamera.cameraState must exist. If it is null, the throw
            // skips the next line, so sharedState keeps the old unit.
            if (r > 0) {
                Objects.requireNonNull(XUFSCamera.cameraState);
            }
            DvrService.sharedState.speedUnit = imperialUnits;
        }
    }

    /**
     * Sets the summary of the row for key from the stored values; it is called once per key while
     * the view is built. Two-state rows show on or off, and non-list rows then go through the key
     * cases below, which may also remove rows. Any exception, for instance a key absent from the
     * loaded XML, ends the call silently.
     */
    public final void updateSummary(String key) {
        try {
            Preference preference = this.findPreference(key);
            if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean enabled = prefs.getBoolean(key, false);
                String summary = getString(enabled ? R.string.on : R.string.off);
                checkBoxPreference.setSummary(summary);
            }
            // A CheckBoxPreference also falls through to the key cases below, because only the
            // switch test is chained to them.
            if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) preference;
                boolean enabled = prefs.getBoolean(key, false);
                String summary = getString(enabled ? R.string.on : R.string.off);
                switchPreference.setSummary(summary);
            } else if (!(preference instanceof ListPreference)) {
                PreferenceScreen scr;
                boolean status;
                String summary;

                // Option sub-screens take their on/off summary from a separate switch key; for
                // example, prefs.adas.option reads prefs.adas.
                if (key.equals("prefs.adas.option")) {
                    scr = (PreferenceScreen) this.findPreference("prefs.adas.option");
                    if (scr == null) {
                        return;
                    }
                    status = prefs.getBoolean("prefs.adas", false);
                    summary = getString(status ? R.string.on : R.string.off);
                    scr.setSummary(summary);
                } else if (key.equals("prefs.edog.option")) {
                    scr = (PreferenceScreen) this.findPreference("prefs.edog.option");
                    if (scr == null) {
                        return;
                    }
                    status = prefs.getBoolean("prefs.edog", false);
                    summary = getString(status ? R.string.on : R.string.off);
                    scr.setSummary(summary);
                } else if (key.equals("prefs.voice.mix")) {
                    // Here the row's own value gives the summary; a missing row throws and is
                    // caught.
                    Preference mix = this.findPreference("prefs.voice.mix");
                    boolean mixChecked = prefs.getBoolean("prefs.voice.mix", false);
                    summary = getString(mixChecked ? R.string.on : R.string.off);
                    mix.setSummary(summary);

                    // Until SettingsFragment.headersReady is set, the voice mix row is removed
                    // from the root screen once its summary is set.
                    if (SettingsFragment.headersReady) {
                        return;
                    }
                    this.screen.removePreference(preference);

                } else if (key.equals("prefs.adas.voice.mix")) {
                    scr = (PreferenceScreen) this.findPreference("prefs.adas.voice.mix");
                    if (scr == null) {
                        return;
                    }
                    status = prefs.getBoolean("prefs.adas.voice.mix", false);
                    summary = getString(status ? R.string.on : R.string.off);
                    scr.setSummary(summary);
                } else if (key.equals("prefs.speed_unit_support")) {
                    // With speed unit support off, the speed unit row is removed, so the unit
                    // can't be changed from this screen.
                    boolean enabled = prefs.getBoolean(key, false);
                    if (!enabled) {
                        String preferenceKey = "prefs.speed_unit";
                        screen.removePreference(this.findPreference(preferenceKey));
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Runs for every stored change while the fragment is resumed. It refreshes the summary by row
     * type, with a list row showing its selected entry text, and then applies the change. An
     * exception in the summary step, such as a list with no selected entry, also skips
     * applyPreferenceChange.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            Preference preference = this.findPreference(key);
            if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                boolean enabled = prefs.getBoolean(key, false);
                String summary = getString(enabled ? R.string.on : R.string.off);
                checkBoxPreference.setSummary(summary);
            }
            if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) preference;
                boolean enabled = prefs.getBoolean(key, false);
                String summary = getString(enabled ? R.string.on : R.string.off);
                switchPreference.setSummary(summary);
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Set summary to be the user-description for the selected value
                String entry = listPreference.getEntry().toString();
                listPreference.setSummary(entry);
            }
            applyPreferenceChange(key);
        } catch (Exception exception) {
        }
    }

    /**
     * Accepts every new value; the work is done after the value is stored, in
     * onSharedPreferenceChanged.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object o) {
        return true;
    }

    @Override
    public final void onResume() {
        // The listener is registered only while the fragment is visible, so this fragment neither
        // summarises nor applies changes stored while it is paused.
        super.onResume();
        // Listen for preference changes while visible
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stop listening for preference changes
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onDestroy() {
        // A format dialog still up goes with the screen, so the timeout finds none to dismiss.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the view, then sets each known summary before the list is shown; updateSummary
     * absorbs keys that the current XML lacks.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bind the summaries of the preferences to their current values.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        this.updateSummary("prefs.audio");

        this.updateSummary("prefs.gps");

        this.updateSummary("prefs.time");

        this.updateSummary("prefs.adas.option");

        this.updateSummary("prefs.edog.option");

        this.updateSummary("prefs.voice.mix");

        this.updateSummary("prefs.adas.voice.mix");

        // Same rule as in applyPreferenceChange: the GPS row is enabled only while the time
        // setting is on.
        boolean enabled = this.prefs.getBoolean("prefs.time", false);

        try {
            Preference preference = findPreference("prefs.gps");
            preference.setEnabled(enabled);
        } catch (Exception exception) {
        }

        this.updateSummary("prefs.plugplay");
        this.updateSummary("prefs.fullscreen");
        this.updateSummary("prefs.debug");
        // May remove the speed unit row when support is off.
        this.updateSummary("prefs.speed_unit_support");

        this.updateSummary("prefs.mode.b");

        {
            // Each action row is optional because each XML holds only some of them; rows that are
            // present route their clicks to onPreferenceClick.
            Preference preference = this.findPreference("about");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        {
            Preference preference = this.findPreference("device_info");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        {
            Preference preference = this.findPreference("format_card");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        {
            Preference preference = this.findPreference("app_update");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        {
            Preference preference = this.findPreference("device_bind");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        {
            Preference preference = this.findPreference("app_update_map");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        return v;
    }

    /**
     * Handles the action rows by key. Every path returns false, so a click is never reported as
     * consumed.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("about")) {
            Activity activity = this.getActivity();
            PackageManager pm = activity.getPackageManager();
            String version = "";
            // If the package lookup fails, the version stays empty.
            try {
                PackageInfo p = pm.getPackageInfo(activity.getPackageName(), 0);
                version = p.versionName;
            } catch (Exception exception) {
            }
            String aboutVersion = "XCDVR Version: " + version;
            String aboutCopyright = "\nCopyright 2017,2018,2019 Example Co";
            String aboutOs = "\nOS Version: " + Build.VERSION.RELEASE;
            String aboutMessage = aboutVersion + aboutCopyright + aboutOs;
            AppUtils.showAlertDialog(activity, R.string.about, aboutMessage, aboutListener);
        } else if (preference.getKey().equals("app_update")) {
            // On API 26 and later without permission to install packages, the camera service is
            // stopped and a dialog asks for that permission; the update check is not started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = this.getActivity().getPackageManager();
                if (!pm.canRequestPackageInstalls()) {
                    Activity activity = this.getActivity();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PackageManager pm1 = activity.getPackageManager();
                        if (!pm1.canRequestPackageInstalls()) {
                            // stop the camera service and ask the user
                            // for permission to install packages
                            activity.stopService(new Intent(activity, XUFSCameraService.class));
                            DialogInterface.OnClickListener akListener = new DialogActionListener(activity, 0);
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                            alertBuilder
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.grantper)
                                    .setMessage(R.string.granttext_update)
                                    .setPositiveButton(R.string.grant, akListener)
                                    .setNegativeButton(R.string.cancel, new NoopClickListener(0))
                                    .show();
                        }
                    }

                    return false;
                }
            }
            Activity activity = this.getActivity();
            boolean qqChannel = AppUtils.getChannel(activity).equals("meiban");
            UpdateChecker checker = new UpdateChecker(activity, qqChannel);
            checker.silent = false;
            long currentTime = System.currentTimeMillis();
            Format formatter = new SimpleDateFormat("yyyy-MM-dd");
            long lastTime = UpdateChecker.lastUpdateTime;
            String lastTimeText = formatter.format(lastTime);
            String currentTimeText = formatter.format(currentTime);
            String[] urls = new String[]{checker.apiCode, checker.versionName};
            // The check runs off the UI thread with the app id and the running version; 4
            // selects the task type.
            BackgroundTask task = new BackgroundTask(checker, urls, 4);
            Thread thread = new Thread(task);
            thread.start();
            // The check time is kept in memory and also written, with a synchronous commit, under
            // xiot_app_last_update. The two values differ by the time taken to start the thread.
            UpdateChecker.lastUpdateTime = System.currentTimeMillis();
            SharedPreferences prefs = UpdateChecker.prefs;
            prefs.edit().putLong("xiot_app_last_update", currentTime).commit();
        } else if (preference.getKey().equals("device_info")) {
            // display DVR information
            String model = DvrService.deviceModel;
            String version = DvrService.firmwareVersion;
            String ssid = DvrService.deviceTag;

            String deviceModel = "Model: " + model;
            String deviceFirmware;
            try {
                // Firmware is shown as its first 7 characters with its last 6 in parentheses; for
                // a 15-character string these are characters 0–6 and 9–14. A version shorter than
                // 7 characters, or null, throws, and the raw value is shown instead.
                String deviceVersionFirst = version.substring(0, 7);
                String deviceVersionLast = version.substring(version.length() - 6);
                deviceFirmware = deviceModel + "\nFirmware: " + String.format("%s (%s)", deviceVersionFirst, deviceVersionLast);
            } catch (Exception exception) {
                deviceFirmware = deviceModel + "\nFirmware: " + version;
            }

            // the SSID is only shown when it is known
            String viewMessage = !"Unknown".equals(ssid) ? deviceFirmware + "\nSSID: " + ssid : deviceFirmware;

            AppUtils.showAlertDialog(this.getActivity(), R.string.device_info, viewMessage, null);

        } else if (preference.getKey().equals("format_card")) {
            // format card
            if (SettingsFragment.controller.isReady()) {
                Activity activity = this.getActivity();
                DialogActionListener dialogListener = new DialogActionListener(this, 1);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.device_format_card)
                        .setMessage(R.string.device_format_card_alert)
                        .setPositiveButton(R.string.ok, dialogListener)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                Toast.makeText(this.getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();
            }
        } else if (preference.getKey().equals("device_bind")) {
            try {
                // Opened by action name; if no activity handles the action, the exception is
                // ignored.
                Intent intent = new Intent("com.calrodor.android.device.BIND");
                startActivity(intent);
            } catch (Exception exception) {
            }
        } else if (preference.getKey().equals("app_update_map")) {
            Activity activity = this.getActivity();
            try {
                // The class is looked up by reflection, so a build without this class or method
                // does nothing. updateMap is called as a static method, with the activity as its
                // argument.
                Class<?> ARAmap = Class.forName("com.calrodor.android.apps.xcdvr2.ARAmap");
                Method updateMap = ARAmap.getMethod("updateMap", Context.class);
                updateMap.invoke(null, activity);
            } catch (Exception exception) {
            }
        }
        return false;
    }

}
