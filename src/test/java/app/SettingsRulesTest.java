/*
 * Checks how the update check compares versions and reads the server's reply, how a mandatory
 * offer is shown, and how the settings pages map their keys to XML and keep their selection when
 * the headers are rebuilt. The update tests reach the local HTTPS server in AppServer, which must
 * be started before they run. offer leaves the offered version as the only release, sets the
 * installed version, and calls the check's run() on the test thread. check then reports which
 * message code the check left on its handler and removes that message.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity.Header;
import android.view.View;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.apps.xcdvr1.SettingsFragment2$GeneralPreferenceFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.adas.core.BackgroundTask;
import app.ui.SettingsFragment;
import app.update.UpdateChecker;
import host.AppServer;
import host.Card;
import host.Phone;

/** The rules settings and the update check rest on. */
public class SettingsRulesTest extends AppTest {

    MainActivity main;

    /** Runs the update check with this app version against a server whose only release is offered. */
    UpdateChecker offer(String running, String offered, boolean force) throws Exception {
        // Robolectric returns this mutable package info from getPackageInfo, so this sets the
        // running side of the comparison.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = running;
        // Emptying the releases folder first stops an earlier call's release from being the newest
        // one offered.
        Card.deleteTree(AppServer.releases());
        SettingsJobsTest.release(offered, "Line one\nLine two");
        UpdateChecker checker = new UpdateChecker(main, force);
        // Callers read the handler as soon as this returns, so they rely on run() having finished
        // the request on this thread.
        new BackgroundTask(checker, new String[]{checker.apiCode, checker.versionName}, 4).run();
        return checker;
    }

    /** The message the check answers with, taken off the queue. */
    int check(String running, String offered) throws Exception {
        UpdateChecker checker = offer(running, offered, false);
        // The first pending code from 0 to 4 is returned. The cases below expect 0 when the
        // offered version is newer than the running one and 2 when it is not.
        for (int what = 0; what <= 4; what++) {
            if (checker.handler.hasMessages(what)) {
                // With the message removed, a later idle of the main looper does not act on it, so
                // it cannot open the dialog that the mandatory test waits for.
                checker.handler.removeMessages(what);
                lastChecker = checker;
                return what;
            }
        }
        return -1;
    }

    UpdateChecker lastChecker;

    @Test
    public void versionsCompareNumberByNumberWithQualifiersAndAliases() throws Exception {
        AppServer.ensureStarted();
        main = startApp();
        // 1.2.10 must beat 1.2.9 because the parts are compared as numbers. 1.0 and 1 count as
        // equal. A -beta, -cr or -rc version ranks below the plain release, and -ga ranks no
        // higher than it.
        assertEquals("1.2.10 > 1.2.9", 0, check("1.2.9", "1.2.10"));
        assertEquals("1.0 = 1", 2, check("1", "1.0"));
        assertEquals("1.0-beta < 1.0", 2, check("1.0", "1.0-beta"));
        assertEquals(0, check("1.0-beta", "1.0"));
        assertEquals("ga is a release", 2, check("1.0", "1.0-ga"));
        // cr1 against rc2 gives an offer, so cr ranks as rc and the number after it decides.
        assertEquals("cr is rc", 0, check("1.0-cr1", "1.0-rc2"));
        assertEquals("rc before a release", 0, check("1.0-rc2", "1.0"));
    }

    @Test
    public void updateInfoComesFromTheServersJson() throws Exception {
        AppServer.ensureStarted();
        main = startApp();
        check("1.0.0", "1.0.1");
        assertEquals("1.0.1", lastChecker.updateInfo.version);
        assertEquals("Line one" + System.lineSeparator() + "Line two", lastChecker.updateInfo.changes);
        // The download URL and the local apk name both use the id 1101, not the version.
        assertEquals("https://appserver.example/api/download/1101/1.0.1.apk", lastChecker.updateInfo.url);
        assertEquals(new File(main.getFilesDir(), "update/xapp-1101.apk").getPath(), lastChecker.updateInfo.apkPath);
    }

    @Test
    public void aMandatoryUpdateOffersOnlyTheUpdate() throws Exception {
        AppServer.ensureStarted();
        main = startApp();
        // The message is left on the handler, so idling the looper delivers it and shows the
        // offer.
        offer("1.0.0", "1.0.1", true);
        ShadowLooper.idleMainLooper();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // A mandatory offer keeps the positive button visible and hides the negative one, so there
        // is no way to decline it.
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void pageKeysMatchTheirXml() {
        SettingsFragment2$GeneralPreferenceFragment page = new SettingsFragment2$GeneralPreferenceFragment();
        // Keys match as shown: the general and recording keys in any case, and the device key only
        // in lower case. Any other case of the device key gives -1.
        assertEquals(R.xml.pref_general, page.getPreferenceXml("PREFS_GENERAL"));
        assertEquals(R.xml.pref_recording, page.getPreferenceXml("Prefs_Recording"));
        assertEquals(R.xml.pref_device, page.getPreferenceXml("prefs_device"));
        assertEquals(-1, page.getPreferenceXml("PREFS_DEVICE"));
        assertEquals(R.xml.pref_ar, page.getPreferenceXml("prefs_ar"));
        assertEquals(R.xml.pref_advanced, page.getPreferenceXml("prefs_advanced"));
    }

    @Test
    public void headersParseAndARebuildKeepsTheSelection() {
        main = startApp();
        // Settings are opened the way a user opens them, through the side menu's settings icon.
        // Idling the looper lets the fragment build its headers.
        main.liveFragment.sideMenu.menuView.findViewById(R.id.menu_icon_settings).performClick();
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = main.settingsFragment;
        // Index 2 is the device page. It is opened by the shared fragment class, with its key
        // passed as the settings argument.
        Header device = settings.headers.get(2);
        assertEquals(SettingsFragment2$GeneralPreferenceFragment.class.getName(), device.fragment);
        assertEquals("prefs_device", device.fragmentArguments.getString("settings"));
        assertEquals(R.string.pref_header_device, device.titleRes);

        settings.showHeader(device);
        // Message 2 rebuilds the headers. The new header at index 2 must be a different object,
        // yet it must still be the selected and checked one.
        settings.handler.sendEmptyMessage(2);
        ShadowLooper.idleMainLooper();
        assertNotSame("headers were rebuilt", device, settings.headers.get(2));
        assertEquals("the same page stays selected", settings.headers.get(2), settings.selectedHeader);
        assertTrue(settings.screenView.isItemChecked(2));
    }
}
