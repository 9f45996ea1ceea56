/*
 * Carries one unit of work for another thread: a target, a payload and a task type fixed at
 * construction, which run() dispatches on. Depending on the type, it logs license details and then
 * enables ADAS, sets a bitmap on a view, or queries the licensing server and reports the result
 * through AppInfo's handler. It can also apply default media settings and release a latch, or
 * fetch update details and compare the offered version with the installed one. Results leave only
 * through handler messages, the view, the fragment, the latch or fields on UpdateChecker, so
 * callers must read them from there.
 */
package app.adas.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fenrino.adas.LicenseInterface;
import com.calrodor.android.apps.adas1.ADAS1;
import com.calrodor.android.apps.adas1.ADASView1;
import com.calrodor.android.media.MediaEngine;
import com.calrodor.android.media.MediaSettings;

import app.info.AppInfo;
import app.info.IdStamp;
import app.input.ByteSizeHelper;
import app.locale.LocaleUtils;
import app.ui.DriverAssistFragment;
import app.update.ItemFactory;
import app.update.IntegerItem;
import app.update.ItemList;
import app.update.StringItem;
import app.update.UpdateChecker;
import app.update.UpdateInfo;
import audio.AppUtils;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * The object acted on: an ADAS1, ADASView1, AppInfo, CountDownLatch or UpdateChecker,
     * depending on taskType; run() casts it without checking.
     */
    public final Object target;
    /**
     * Input for the task: a LicenseTarget, Bitmap, String array or MediaEngine, matching target by
     * task type.
     */
    public final Object payload;
    public final int taskType;

    /**
     * Builds a type-3 task: run() applies the default media settings to engine and only then
     * counts down latch, so a thread awaiting the latch resumes after the settings are applied.
     */
    public BackgroundTask(MediaEngine engine, CountDownLatch latch) {
        this.taskType = 3;
        this.target = latch;
        this.payload = engine;
    }

    /**
     * target and payload must have the types run() casts to for taskType; apart from the target of
     * type 0, whose cast sits inside a catch-all, a mismatch throws ClassCastException.
     */
    public BackgroundTask(Object target, Object payload, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.payload = payload;
    }

    // 0: license load, 1: show bitmap, 2: license check, 3: media setup, other: update check
    public void run() {
        // Message code for task 2. It stays 4 when the request or the JSON parse fails, becomes 1
        // for responseCode 1, and becomes 2 for any other code.
        int licenseOk = 4;
        ADAS1 adas;
        switch (this.taskType) {
            case 0:
                try {
                    // A failing cast, license lookup or interrupted sleep is swallowed by the
                    // catch below, and the fragment is still enabled afterwards.
                    adas = (ADAS1) this.target;
                    Log.d("ADAS1", "loadLicense " + adas.getLicDeviceId());
                    Log.d("ADAS1", "result: ".concat(LicenseInterface.getLicenseMessage(adas.context)));
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
                // A null payload skips enabling; a non-null one must be a DriverAssistFragment.
                LicenseTarget licenseTarget = (LicenseTarget) this.payload;
                if (licenseTarget != null) {
                    ((DriverAssistFragment) licenseTarget).setAdasEnabled(true);
                }
                return;
            case 1:
                ((ADASView1) this.target).setImageBitmap((Bitmap) this.payload);
                return;
            case 2:
                String[] data = (String[]) this.payload;
                // data[0] is the app id. Version, module and both device ids are used only when
                // the array has at least five entries; otherwise they go into the query empty,
                // e.g. {"x"} gives .../mod/?appid=x&ver=&did=&did2=.
                String appId = data[0];
                String version = "";
                String mod = "";
                String did = "";
                String did2 = "";
                if (data.length >= 5) {
                    version = data[1];
                    mod = data[2];
                    did = data[3];
                    did2 = data[4];
                }
                AppInfo appInfo = (AppInfo) this.target;
                // Throws NullPointerException if state is null, before any request is made.
                appInfo.state.getClass();
                String url = "https://appserver.example/api/licensing/mod/" + mod + (("?appid=" + appId) + "&ver=" + version + "&did=" + did);
                ByteArrayOutputStream outputStream = AppUtils.fetchUrlBytes(url + ("&did2=" + did2));
                if (outputStream != null) {
                    IdStamp result = null;
                    try {
                        JSONObject license = new JSONObject(outputStream.toString()).getJSONObject("license");
                        IdStamp stamp = new IdStamp();
                        stamp.version = license.getString("version");
                        stamp.responseCode = license.getInt("responseCode");
                        // These values are discarded, but a missing or mistyped key still throws
                        // JSONException, leaving result null and the message at 4.
                        license.getLong("timestamp");
                        license.getString("package");
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                        Log.d("XIOT-LICENSE", "module version: " + stamp.version);
                        result = stamp;
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    if (result != null) {
                        licenseOk = result.responseCode == 1 ? 1 : 2;
                    }
                }
                // Sent after a successful or failed fetch and parse alike, carrying 1, 2 or 4.
                appInfo.channelHelper.sendEmptyMessage(licenseOk);
                return;
            case 3:
                MediaEngine.applySettings((MediaEngine) this.payload, MediaSettings.DEFAULT.value);
                ((CountDownLatch) this.target).countDown();
                return;
            default:
                // updateArgs[0] is the app id; a missing second entry sends an empty ver
                // parameter.
                String[] updateArgs = (String[]) this.payload;
                String updateAppId = updateArgs[0];
                String appVersion = updateArgs.length >= 2 ? updateArgs[1] : "";
                UpdateInfo updateInfo = null;
                UpdateChecker checker = (UpdateChecker) this.target;
                ByteSizeHelper sizeHelper = checker.sizeHelper;
                ByteArrayOutputStream response = AppUtils.fetchUrlBytes("https://appserver.example/api/update/app/" + updateAppId + ("?ver=" + appVersion));
                if (response != null) {
                    try {
                        JSONObject update = new JSONObject(response.toString()).getJSONObject("update");
                        UpdateInfo info = new UpdateInfo();
                        info.version = update.getString("version");
                        // time is read only to require it. A missing key here, like a missing
                        // recentChanges object, throws JSONException and leaves updateInfo null.
                        update.getString("time");
                        info.url = update.getString("package");
                        JSONObject changes = update.getJSONObject("recentChanges");
                        Context context = sizeHelper.context;
                        if (changes != null) {
                            int sdkInt = Build.VERSION.SDK_INT;
                            // From Android N the locale comes from the configuration's locale list
                            // through LocaleUtils; before that it comes from the single
                            // configuration locale.
                            String localeKey = (sdkInt >= Build.VERSION_CODES.N ? LocaleUtils.getLocale(context.getResources().getConfiguration().getLocales()) : context.getResources().getConfiguration().locale).toString();
                            // On N and later the key is cut to five characters, e.g. "en_US_#Latn"
                            // becomes "en_US", so it can match a recentChanges key.
                            if (sdkInt >= Build.VERSION_CODES.N && localeKey.length() > 5) {
                                localeKey = localeKey.substring(0, 5);
                            }
                            if (changes.has(localeKey)) {
                                JSONArray messages = changes.getJSONArray(localeKey);
                                if (messages != null) {
                                    StringBuilder builder = new StringBuilder();
                                    // Each message is trimmed and joined with the platform line
                                    // separator, with none after the last. A locale without an
                                    // entry leaves changes unset.
                                    for (int i = 0; i < messages.length(); i++) {
                                        builder.append(messages.getString(i).trim());
                                        if (i != messages.length() - 1) {
                                            builder.append(System.getProperty("line.separator"));
                                        }
                                    }
                                    info.changes = builder.toString();
                                }
                            }
                        }
                        String apkName = "xapp-" + updateAppId + ".apk";
                        // Below Android R the APK path points into the shared Download folder.
                        // From R on it is placed under the app's own files directory, e.g.
                        // files/update/xapp-<id>.apk.
                        info.apkPath = Environment.getExternalStorageDirectory() + "/Download/" + apkName;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            info.apkPath = context.getFilesDir() + "/update/" + apkName;
                        }
                        Log.d("XIOT-UPDATER", "update version: " + info.version);
                        updateInfo = info;
                    } catch (JSONException e) {
                    }
                }
                // Message 4 tells the handler no update data could be read; the comparison below
                // runs only with parsed data.
                checker.updateInfo = updateInfo;
                if (checker.updateInfo == null) {
                    checker.handler.sendEmptyMessage(4);
                    return;
                }
                String newVersion = checker.updateInfo.version;
                Context appContext = checker.sizeHelper.context;
                PackageManager packageManager = appContext.getPackageManager();
                // Stays the comparison baseline if the package lookup fails.
                String runningVersion = "0.0.0";
                try {
                    runningVersion = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                // Split each version into items at '.', '-' and digit/non-digit boundaries
                ItemList newItems = new ItemList();
                // Lower-casing with the English locale makes letter parts compare the same
                // whatever the device locale, e.g. "RC" and "rc".
                String newText = newVersion.toLowerCase(Locale.ENGLISH);
                Stack<ItemList> newStack = new Stack<>();
                newStack.push(newItems);
                ItemList newList = newItems;
                int newStart = 0;
                boolean newDigits = false;
                // For "1.2-3": '.' adds parse("1"), and '-' adds parse("2"). Since that token was
                // numeric and a digit follows, a nested list is opened, so the final "3" lands
                // inside it, giving 1, 2, [3].
                for (int i = 0; i < newText.length(); i++) {
                    char ch = newText.charAt(i);
                    if (ch == '.') {
                        // Two separators in a row, or one at the start, add IntegerItem.INSTANCE
                        // in place of an empty token.
                        newList.add(i == newStart ? IntegerItem.INSTANCE : ItemFactory.parse(newText.substring(newStart, i), newDigits));
                        newStart = i + 1;
                    } else if (ch == '-') {
                        newList.add(i == newStart ? IntegerItem.INSTANCE : ItemFactory.parse(newText.substring(newStart, i), newDigits));
                        newStart = i + 1;
                        // Only a numeric token before '-' calls trimTrailingZeros and, when a
                        // digit follows, opens a nested list for the remaining tokens. After a
                        // letter token, as in "rc-2", the rest stays in the same list.
                        if (newDigits) {
                            newList.trimTrailingZeros();
                            if (newStart < newText.length() && Character.isDigit(newText.charAt(newStart))) {
                                ItemList subList = new ItemList();
                                newList.add(subList);
                                newStack.push(subList);
                                newList = subList;
                            }
                        }
                    } else if (Character.isDigit(ch)) {
                        // A switch from letters to digits closes the letter token as a StringItem,
                        // e.g. "rc1" splits into "rc" and "1".
                        if (!newDigits && i > newStart) {
                            newList.add(new StringItem(newText.substring(newStart, i), true));
                            newStart = i;
                        }
                        newDigits = true;
                    } else {
                        // A switch from digits to letters closes the numeric token, e.g. "0rc"
                        // splits into "0" and "rc".
                        if (newDigits && i > newStart) {
                            newList.add(ItemFactory.parse(newText.substring(newStart, i), true));
                            newStart = i;
                        }
                        newDigits = false;
                    }
                }
                // Adds the last token unless the text ends with a separator.
                if (newText.length() > newStart) {
                    newList.add(ItemFactory.parse(newText.substring(newStart), newDigits));
                }
                // Each list opened, innermost first and including the top one, has
                // trimTrailingZeros called once parsing is complete.
                while (!newStack.isEmpty()) {
                    newStack.pop().trimTrailingZeros();
                }

                // Parses the installed version with the same rules, so both sides have the same
                // structure for compareTo.
                ItemList currentItems = new ItemList();
                String currentText = runningVersion.toLowerCase(Locale.ENGLISH);
                Stack<ItemList> currentStack = new Stack<>();
                currentStack.push(currentItems);
                ItemList currentList = currentItems;
                int currentStart = 0;
                boolean currentDigits = false;
                for (int i = 0; i < currentText.length(); i++) {
                    char ch = currentText.charAt(i);
                    if (ch == '.') {
                        currentList.add(i == currentStart ? IntegerItem.INSTANCE : ItemFactory.parse(currentText.substring(currentStart, i), currentDigits));
                        currentStart = i + 1;
                    } else if (ch == '-') {
                        currentList.add(i == currentStart ? IntegerItem.INSTANCE : ItemFactory.parse(currentText.substring(currentStart, i), currentDigits));
                        currentStart = i + 1;
                        if (currentDigits) {
                            currentList.trimTrailingZeros();
                            if (currentStart < currentText.length() && Character.isDigit(currentText.charAt(currentStart))) {
                                ItemList subList = new ItemList();
                                currentList.add(subList);
                                currentStack.push(subList);
                                currentList = subList;
                            }
                        }
                    } else if (Character.isDigit(ch)) {
                        if (!currentDigits && i > currentStart) {
                            currentList.add(new StringItem(currentText.substring(currentStart, i), true));
                            currentStart = i;
                        }
                        currentDigits = true;
                    } else {
                        if (currentDigits && i > currentStart) {
                            currentList.add(ItemFactory.parse(currentText.substring(currentStart, i), true));
                            currentStart = i;
                        }
                        currentDigits = false;
                    }
                }
                if (currentText.length() > currentStart) {
                    currentList.add(ItemFactory.parse(currentText.substring(currentStart), currentDigits));
                }
                while (!currentStack.isEmpty()) {
                    currentStack.pop().trimTrailingZeros();
                }

                // Message 0 is sent only when the offered version compares greater than the
                // installed one; equal or lower sends 2.
                if (newItems.compareTo(currentItems) > 0) {
                    checker.handler.sendEmptyMessage(0);
                } else {
                    checker.handler.sendEmptyMessage(2);
                }
                return;
        }
    }
}
