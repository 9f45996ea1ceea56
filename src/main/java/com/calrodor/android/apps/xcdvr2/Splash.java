/*
 * Shows a splash image for three seconds, then starts MainActivity by explicit component name and
 * finishes itself. The static showSplash flag is cleared on the first launch, so later creations
 * in the same process go straight to the main screen. The image is replaced by gsj_splash_image in
 * only two cases: for one product name, or for other products in country "CN", and only when the
 * layout's ImageView carries the matching tag.
 */
package com.calrodor.android.apps.xcdvr2;

import base.common.util.DeviceInfo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.calrodor.android.apps.xcdvr1.R;

import java.util.Locale;

public class Splash extends Activity {
    /**
     * Being static, it lasts only as long as the process, so a fresh process shows the splash
     * again.
     */
    public static boolean showSplash = true;

    /**
     * Launches the main activity after three seconds.
     */
    void scheduleMainLaunch(){
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchMain();
            }
        }, 3000);
    }

    void launchMain(){
        // replaces current activity with MainActivity.
        Intent intent = new Intent();
        String packageName = getPackageName();
        // The target is named by a string, so renaming or moving MainActivity requires changing
        // this line too.
        intent.setComponent(new ComponentName(packageName, "com.calrodor.android.apps.xcdvr2.MainActivity"));
        startActivity(intent);
        showSplash=false;
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!showSplash){
            launchMain();
            return;
        }
        setContentView(R.layout.activity_splash);
        ImageView splashImg = (ImageView) findViewById(R.id.splash_image);
        Locale locale = DeviceInfo.getLocale(this);
        String img_tag = (String)splashImg.getTag();
        // Product names are checked first; the country is consulted only when neither product name
        // matches.
        if(DeviceInfo.getProductName(this).equals("roga")){
            // keeps the layout's image
        } else if(DeviceInfo.getProductName(this).equals("szsoba")){
            if(img_tag != null && img_tag.equals("gsj_splash_image")){
                splashImg.setImageResource(R.mipmap.gsj_splash_image);
            }
        } else if (!locale.getCountry().equals("CN")) {
            // keeps the layout's image
        } else {
            if(img_tag != null && img_tag.equals("gsj_splash_image")){
                splashImg.setImageResource(R.mipmap.gsj_splash_image);
            }
        }

        scheduleMainLaunch();
    }
}
