/*
 * Gives Java callers the device id, a license check and a license request, all backed by native
 * functions from the ADAS_PROC library. getLicenseMessage makes sure the license directory exists
 * and asks the native code to fetch a license into it. It then sets the mode of license.ini
 * through a shell and turns the returned code into a message in simplified Chinese, traditional
 * Chinese or English. isLicensed and the license request both use the directory from
 * getLicenseDir.
 */
package com.fenrino.adas;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class LicenseInterface extends SmartADAS {
    static {
        // Runs once, when the class is first initialised; each native method below depends on this
        // library being loaded.
        System.loadLibrary("ADAS_PROC");
    }

    public static String getDeviceId() {
        return DeviceID();
    }

    public static String getLicenseMessage(Context context) {
        int licenseErrorCode = 0;
        try {
            String licenseDir = getLicenseDir(context);
            File fDir = new File(licenseDir);
            if (!fDir.exists()) {
                // mkdirs also creates missing parent directories; its result is not checked.
                fDir.mkdirs();
            }
            // Type 0 is passed, and the code returned selects the message in the switch below.
            licenseErrorCode = getLicenseFromServer(context, licenseDir, 0);
            String licenseFilePath = licenseDir + "license.ini";
            // Run through sh, this sets the license file to read, write and execute for all users.
            String cmd = "chmod 777 " + licenseFilePath;
            CommandUtil.runCommand(cmd);
        } catch (Exception e) {
        }
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Only the language decides whether Chinese is used; for any other language the country is
        // set to US. For example, en-GB gives English, zh-CN gives simplified Chinese, and zh-TW
        // or zh-HK gives traditional Chinese.
        if (!language.endsWith("zh")) {
            country = "US";
        }
        // Codes with no case of their own, such as 7, fall to the unknown-error message.
        switch (licenseErrorCode) {
            case 0:
                return country.equals("CN") ? "认证成功" : (country.equals("US") ? "Success" : "認證成功");
            case 1:
                return country.equals("CN") ? "授权失败，设备未授权" : (country.equals("US") ? "Unregister" : "授權失敗， 設備未授權");
            case 2:
                return country.equals("CN") ? "授权失败，授权数已用完" : (country.equals("US") ? "Authorization run out" : "授權失敗，授權數已用完");
            case 3:
                return country.equals("CN") ? "授权失败，服务器异常" : (country.equals("US") ? "Server error" : "授權失敗，服務器異常");
            case 4:
                return country.equals("CN") ? "已授权，如果不能正常使用，请使用授权恢复" : (country.equals("US") ? "Device is licensed, please use restore license" : "已授權，如果不能正常使用，請使用授權恢復");
            case 5:
                return country.equals("CN") ? "恢复授权失败，未找到记录" : (country.equals("US") ? "No record" : "恢復授權失敗，未找到記錄");
            case 6:
                return country.equals("CN") ? "恢复授权失败，恢复过频繁" : (country.equals("US") ? "Over frequency" : "恢復授權失敗，恢復過頻繁");
            case 8:
                return country.equals("CN") ? "数据错误" : (country.equals("US") ? "Data error" : "數據錯誤");
            case 201:
                return country.equals("CN") ? "网络错误" : (country.equals("US") ? "Network error" : "網絡錯誤");
            default:
                return country.equals("CN") ? "未知错误" : (country.equals("US") ? "Unknown error" : "未知錯誤");
        }
    }

    /**
     * On Android 9 and below this is "<external storage>/fenrino/", ending in a slash; on newer
     * versions it is the app's files directory, with no trailing slash.
     */
    public static String getLicenseDir(Context context) {
        String licenseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            licenseDir += "/fenrino/";
        } else {
            licenseDir = context.getFilesDir().getAbsolutePath();
        }
        return licenseDir;
    }

    public static boolean isLicensed(Context context) {
        String licenseDir = getLicenseDir(context);
        return checkLicense(context, licenseDir);
    }

    /**
     * return error code:
     * 0:success
     * 1:unregister
     * 2:authorization run out
     * 3:server error
     * 4:it's licensed not restore
     * 5:no record
     * 6:over frequence
     * 8:data error
     * 201:network error
     */
    private static native int getLicenseFromServer(Context context, String licensePath, int type);

    private static native boolean checkLicense(Context context, String licensePath);

    private static native String DeviceID();
}
