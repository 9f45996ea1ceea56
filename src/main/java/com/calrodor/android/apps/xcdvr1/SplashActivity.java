/*
 * Splash screen shown at launch. It closes at once when the target activity is already in
 * picture-in-picture mode. Otherwise it shows a splash image, which is swapped for a
 * China-specific one when the device country is CN and the view is tagged for it, and it schedules
 * a task to run 2.5 seconds later.
 */
package com.calrodor.android.apps.xcdvr1;

import app.tasks.DelayedActionTask;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.widget.ImageView;

import app.ui.AppState;

import app.locale.LocaleUtils;

import audio.AppUtils;

import java.util.Locale;
import java.util.Timer;

public class SplashActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.hideSystemUi(this);
        {
            // AppState.previous is created once and then kept across launches.
            if (AppState.previous == null) {
                AppState.previous = new AppState();
            }

            boolean pip = false;

            // Picture-in-picture mode is checked by reflection, and only when AppState is enabled
            // and has a target.
            if (AppState.enabled && AppState.target != null) {
                pip = (Boolean) AppUtils.invokeNoArgMethod(AppState.target, "isInPictureInPictureMode");
            }
            if (pip) {
                // already in picture-in-picture mode
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_splash);
        ImageView splashView = (ImageView)this.findViewById(R.id.splash_image);
        {
            Locale locale = null;
            // API 24 and later have a locale list, which LocaleUtils reduces to one locale; older
            // versions have a single locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = getResources().getConfiguration().getLocales();
                locale = LocaleUtils.getLocale(locales);
            } else {
                locale = getResources().getConfiguration().locale;
            }
            String tag = (String) splashView.getTag();

            String country = locale.getCountry();
            if (country.equals("CN") && (tag != null && tag.equals("gsj_splash_image"))) {
                splashView.setImageResource(R.mipmap.gsj_splash_image);
            }
        }
        Timer timer = new Timer();
        DelayedActionTask task = new DelayedActionTask(this, 2);
        timer.schedule(task, 2500L);
    }

}
