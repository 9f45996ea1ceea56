/*
 * Walks the settings screen inside a running MainActivity. openSettings opens it from the side
 * menu, showPage picks a header, and click fires a preference's click listener. The tests then
 * read dialogs, toasts, started intents, preference summaries and the commands recorded by cam.
 * The fields main and prefs are set by openSettings, so it must run before the other helpers. The
 * update tests also start AppServer, write release files into its releases folder through release,
 * and trigger checks through check.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.apps.xcdvr1.SettingsFragment2$GeneralPreferenceFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dvr.DvrService;
import app.ui.CacheStore;
import app.ui.SettingsFragment;
import host.AppServer;
import host.Card;
import host.Phone;

public class SettingsJobsTest extends AppTest {

    MainActivity main;
    SharedPreferences prefs;

    SettingsFragment openSettings() {
        main = startApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Clears the commands recorded during startup, so lastParam and codes then reflect only
        // what the settings screen sends.
        cam.commands.clear();
        main.liveFragment.sideMenu.menuView.findViewById(R.id.menu_icon_settings).performClick();
        ShadowLooper.idleMainLooper();
        return main.settingsFragment;
    }

    SettingsFragment2$GeneralPreferenceFragment page() {
        ShadowLooper.idleMainLooper();
        // The page on display is the child fragment in prefs_pane. The looper is idled first so
        // that a page switch just requested has been committed.
        return (SettingsFragment2$GeneralPreferenceFragment) main.settingsFragment.getChildFragmentManager().findFragmentById(R.id.prefs_pane);
    }

    void click(String key) {
        SettingsFragment2$GeneralPreferenceFragment page = page();
        Preference p = page.findPreference(key);
        // Calls the click listener directly rather than performing a click, so the preference must
        // have a listener set or this throws.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowLooper.idleMainLooper();
    }

    void showPage(int header) {
        SettingsFragment settings = main.settingsFragment;
        // The header index serves as both the position and the id of the item click.
        settings.screenView.performItemClick(null, header, header);
        ShadowLooper.idleMainLooper();
    }

    String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void settingsShowTheHeadersAndTheGeneralPageAndLeavingSends24() {
        SettingsFragment settings = openSettings();
        // The default locale has four headers, the first being General, whose page carries the
        // argument prefs_general. The voice-mix preference stays present with four headers.
        assertEquals(4, settings.headers.size());
        assertEquals(main.getString(R.string.pref_header_general), settings.headers.get(0).getTitle(main.getResources()).toString());
        assertEquals("prefs_general", page().getArguments().getString("settings"));
        assertTrue(SettingsFragment.headersReady);
        assertNotNull("voice mix kept with four headers", page().findPreference("prefs.voice.mix"));

        // Header 2 is the device page, which carries prefs_device and the format-card item.
        showPage(2);
        assertEquals("prefs_device", page().getArguments().getString("settings"));
        assertEquals(settings.headers.get(2), settings.selectedHeader);
        assertNotNull(page().findPreference("format_card"));

        // Leaving settings with back sends code 24 with parameter 0.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(0), lastParam(24));
    }

    @Test
    @Config(qualifiers = "zh-rCN-w960dp-h540dp-land-mdpi")
    public void chinaGetsTheArHeader() {
        SettingsFragment settings = openSettings();
        assertEquals(5, settings.headers.size());
        assertEquals("prefs_ar", settings.headers.get(3).fragmentArguments.getString("settings"));
    }

    @Test
    public void preferenceChangesReachTheCamera() {
        openSettings();
        showPage(1);
        ((android.preference.ListPreference) page().findPreference("prefs.record_time")).setValue("5");
        assertEquals(Integer.valueOf(5), lastParam(12));
        assertEquals("5 min", page().findPreference("prefs.record_time").getSummary().toString());
        prefs.edit().putBoolean("prefs.audio", false).commit();
        assertEquals(Integer.valueOf(0), lastParam(13));
        assertEquals(main.getString(R.string.off), page().findPreference("prefs.audio").getSummary().toString());

        // Turning prefs.time off sends 0 on code 14 and disables the GPS preference. Turning it
        // back on enables that preference again.
        prefs.edit().putBoolean("prefs.time", false).commit();
        assertEquals(Integer.valueOf(0), lastParam(14));
        assertFalse(page().findPreference("prefs.gps").isEnabled());
        prefs.edit().putBoolean("prefs.time", true).commit();
        assertTrue(page().findPreference("prefs.gps").isEnabled());

        // prefs.gps switches code 33 and the location filter together. Turning it off also
        // unregisters the filter's tracker.
        prefs.edit().putBoolean("prefs.gps", true).commit();
        assertEquals(Integer.valueOf(1), lastParam(33));
        assertTrue(DvrService.locationFilter.started);
        prefs.edit().putBoolean("prefs.gps", false).commit();
        assertEquals(Integer.valueOf(0), lastParam(33));
        assertFalse(DvrService.locationFilter.started);
        assertFalse(DvrService.locationFilter.tracker.registered);

        assertNotNull("the camera reports speed-unit support", page().findPreference("prefs.speed_unit"));
        // The speed-unit entry exists only because cam reports support for it. Choosing "mi/h"
        // sends 1 on code 66 and stores 1 in sharedState.speedUnit.
        prefs.edit().putString("prefs.speed_unit", "mi/h").commit();
        assertEquals(Integer.valueOf(1), lastParam(66));
        assertEquals(1, DvrService.sharedState.speedUnit);
    }

    @Test
    public void speedUnitIsHiddenWithoutSupport() {
        cam.speedUnitSupport = false;
        openSettings();
        showPage(1);
        assertNull(page().findPreference("prefs.speed_unit"));
    }

    @Test
    public void aboutAndDeviceInfoDialogs() {
        cam.ssid = "DASHCAM-01";
        openSettings();
        click("about");
        // The about dialog begins with the version name. The device-info dialog lists model,
        // firmware and SSID, with the firmware string split after its underscore and the rest in
        // parentheses.
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("XCDVR Version: 1.0.0\nCopyright"));
        showPage(2);
        click("device_info");
        assertEquals("Model: WCM\nFirmware: V1.2.3_ (240101)\nSSID: DASHCAM-01", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void formatCardConfirmsThenFormatsAndResumesRecording() throws Exception {
        openSettings();
        showPage(2);
        // A cached listing is stored first so the test can see that formatting clears it.
        CacheStore.storeCache(0, 0, new java.util.ArrayList(java.util.Arrays.asList(new app.dvr.RecordedFile("a", 1, 0))));
        click("format_card");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.device_format_card_alert), message(confirm));
        // Confirming shows a progress dialog, clears cache slot 0 and sends 0 on code 2. About
        // 1200 ms later code 17 goes out and the front folder is empty. The commands are then
        // cleared so that a fresh code 1 shows after the further 10500 ms, by which time the
        // dialog has closed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNull(CacheStore.cacheA[0].items);
        assertEquals(Integer.valueOf(0), lastParam(2));
        Phone.pass(1200);
        assertTrue(codes().contains(17));
        assertEquals(0, new File(cam.card, "front").list().length);
        cam.commands.clear();
        Phone.pass(10500);
        assertFalse(progress.isShowing());
        assertTrue(codes().contains(1));
    }

    @Test
    public void formatWithoutCardSaysSo() {
        // With no card folder, the format item shows the no-card toast instead of a confirmation.
        Card.deleteTree(cam.card);
        openSettings();
        showPage(2);
        click("format_card");
        assertEquals(main.getString(R.string.status_no_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateNeedsTheInstallPermissionFirst() {
        openSettings();
        // Without install permission, the update item first shows the grant dialog, and its
        // positive button opens the unknown-sources screen with request code 2086. The loop skips
        // activities started for result earlier, such as during startup.
        click("app_update");
        AlertDialog grant = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.granttext_update), message(grant));
        grant.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(main).getNextStartedActivityForResult();
        } while (!"android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(asked.intent.getAction()));
        assertEquals(2086, asked.requestCode);
    }

    /**
     * Creates a release in the server's 1101 folder: a 4096-byte apk named after the version and,
     * when changes is not null, an en_US text file holding the change notes.
     */
    static File release(String version, String changes) throws Exception {
        File dir = new File(AppServer.releases(), "1101");
        dir.mkdirs();
        Files.write(new File(dir, version + ".apk").toPath(), new byte[4096]);
        if (changes != null) {
            Files.write(new File(dir, version + ".en_US.txt").toPath(), changes.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /**
     * Runs an update check and waits 1500 ms for the server's reply.
     */
    void check() {
        click("app_update");
        Phone.pass(1500);
    }

    @Test
    public void updateCheckAgainstTheServer() throws Exception {
        AppServer.ensureStarted();
        // Empties the releases folder, so the first check finds no release and reports failure.
        Card.deleteTree(AppServer.releases());
        openSettings();
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        check();
        assertEquals("no release: the check fails", "The update check failed", ShadowToast.getTextOfLatestToast());

        // A 1.0.0 release, the same as the version shown in the about dialog, counts as up to
        // date.
        release("1.0.0", null);
        check();
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());

        // 1.0.10 is newer than 1.0.0, and its change notes become the offer dialog's message.
        // Accepting downloads the 4096-byte apk to update/xapp-1101.apk and starts an install view
        // intent with a content URI.
        release("1.0.10", "Faster start\nNew icons");
        check();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster start\nNew icons", message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(1500);
        Intent install = Phone.otherScreens.get(Phone.otherScreens.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        File apk = new File(Phone.app().getFilesDir(), "update/xapp-1101.apk");
        assertEquals(4096, apk.length());

        // Leaves only 1.0.0 and 1.0.11, the latter made by renaming a fresh 1.0.9 apk, so 1.0.11
        // has no notes file. The check offers 1.0.11, and deleting its apk before accepting makes
        // the download fail.
        new File(new File(AppServer.releases(), "1101"), "1.0.10.apk").delete();
        release("1.0.9", null);
        new File(new File(AppServer.releases(), "1101"), "1.0.9.apk").renameTo(new File(new File(AppServer.releases(), "1101"), "1.0.11.apk"));
        check();
        new File(new File(AppServer.releases(), "1101"), "1.0.11.apk").delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(1500);
        assertEquals("The update could not be downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceBindStartsTheScreenForTheBindAction() {
        openSettings();
        showPage(2);
        // The bind item starts an activity with the BIND action.
        click("device_bind");
        assertEquals("com.calrodor.android.device.BIND", shadowOf(main).getNextStartedActivity().getAction());
    }
}
