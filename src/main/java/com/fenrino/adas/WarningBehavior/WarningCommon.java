/*
 * Plays ADAS voice alerts through a SoundPool and limits how often each alert may sound.
 * loadSounds has to run first: it picks raw sound resources by locale, loads them into the pool
 * and stores their sample ids in the soundId fields. It also scans the installed packages to set
 * nwdDetected. The mayPlay checks compare the current time with the last-play timestamp for each
 * alert against the timeout inherited from WarningBehavior.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import app.dispatch.AudioFocusListener;

import java.util.List;
import java.util.Locale;

public class WarningCommon extends WarningBehavior {
    public int soundIdCalibOk;
    public int soundIdFcw;
    public int soundIdLdw;
    public int soundIdFvd;
    /**
     * Times are in ms since the epoch; because they start at 0, the first check for each alert
     * passes.
     */
    public long lastFcwTime = 0;
    public long lastLdwTime = 0;
    public long lastFvdTime = 0;
    public boolean soundsLoaded = false;
    public SoundPool soundPool;
    public final AudioManager audioManager;
    public int speedThreshold = 20;
    public final AudioFocusListener repeatTask = new AudioFocusListener(this, 0);
    /**
     * Set only by loadSounds, and true only when at least three installed package names contain
     * nwd and the locale is Chinese.
     */
    public boolean nwdDetected = false;

    public WarningCommon(Context context) {
        super(context);
        this.timeoutMs = 5000;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        new Handler();
    }

    /**
     * Until this runs, soundPool is null and every sample id field is 0.
     */
    public final void loadSounds() {
        String packageName;
        int sound_id_ldw;
        int sound_id_fcw;
        int sound_id_fvd;
        int sound_id_calibok;
        Context context = this.context;
        Resources resources = context.getResources();
        boolean detected = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        packageName = packageInfo.packageName;
        // Chinese uses the unsuffixed names, Vietnamese uses the _vi files with beep_twice_1 for
        // calibration, and every other language uses the _en files.
        if (isChinese()) {
            // getIdentifier returns 0 when no resource has that name.
            sound_id_fcw = resources.getIdentifier(packageName + ":raw/adas_fcw", null, null);
            sound_id_ldw = resources.getIdentifier(packageName + ":raw/adas_ldw", null, null);
            sound_id_fvd = resources.getIdentifier(packageName + ":raw/adas_fvd", null, null);
            sound_id_calibok = resources.getIdentifier(packageName + ":raw/adas_calibok", null, null);
        } else {
            Configuration configuration = this.context.getResources().getConfiguration();
            Locale locale = configuration.locale;
            String language = locale.getLanguage();
            boolean vietnamese = false;
            if (language.endsWith("vi")) {
                vietnamese = true;
            }
            if (vietnamese) {
                sound_id_fcw = resources.getIdentifier(packageName + ":raw/adas_fcw_vi", null, null);
                sound_id_ldw = resources.getIdentifier(packageName + ":raw/adas_ldw_vi", null, null);
                sound_id_fvd = resources.getIdentifier(packageName + ":raw/adas_fvd_vi", null, null);
                sound_id_calibok = resources.getIdentifier(packageName + ":raw/beep_twice_1", null, null);
            } else {
                sound_id_fcw = resources.getIdentifier(packageName + ":raw/adas_fcw_en", null, null);
                sound_id_ldw = resources.getIdentifier(packageName + ":raw/adas_ldw_en", null, null);
                sound_id_fvd = resources.getIdentifier(packageName + ":raw/adas_fvd_en", null, null);
                sound_id_calibok = resources.getIdentifier(packageName + ":raw/adas_calibok_en", null, null);
            }
        }
        // Up to 10 streams at once on the music stream; the last argument is sample-rate quality.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        // load returns a sample id for later play calls, and SoundPool decodes the sample in the
        // background; soundsLoaded therefore means the loads were requested.
        this.soundIdLdw = this.soundPool.load(context, sound_id_ldw, 1);
        this.soundIdFcw = this.soundPool.load(context, sound_id_fcw, 1);
        this.soundIdFvd = this.soundPool.load(context, sound_id_fvd, 1);
        this.soundIdCalibOk = this.soundPool.load(context, sound_id_calibok, 1);
        this.soundsLoaded = true;
        // GET_META_DATA adds each app's metadata to the result, though only package names are read
        // here.
        List<ApplicationInfo> applicationInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        if (applicationInfoList != null && applicationInfoList.size() > 0) {
            int nwdCount = 0;
            for (int i = 0; i < applicationInfoList.size(); ++i) {
                ApplicationInfo appInfo = applicationInfoList.get(i);
                if (appInfo.packageName.contains("nwd")) {
                    nwdCount++;
                }

                // For example, when the third package containing nwd is reached the count is 3,
                // detected takes isChinese() and the scan stops; with only two matches the loop
                // ends and detected stays false.
                if (nwdCount >= 3) {
                    detected = isChinese();
                    break;
                }
            }
        }
        nwdDetected = detected;
    }

    /**
     * With timeoutMs 5000 and lastLdwTime 10000, this is false at 15000 and true from 15001; the
     * timestamp is only read here, so whoever plays the alert has to update it.
     */
    public final boolean mayPlayLdwAlert() {
        return System.currentTimeMillis() - lastLdwTime > timeoutMs;
    }

    public final boolean mayPlayFcwAlert() {
        return System.currentTimeMillis() - lastFcwTime > timeoutMs;
    }

    public final boolean mayPlayFvdAlert() {
        return System.currentTimeMillis() - lastFvdTime > timeoutMs;
    }
}
