/*
 * Puts a blue button across the top of the screen as an overlay window and removes it when the
 * service is destroyed. onStartCommand calls addFloatingButton only while overlayView is null.
 * That method adds the button only when drawing over other apps is allowed, and then stores it in
 * overlayView. onDestroy checks that same field before removing the view through the same
 * windowManager. If the permission is missing, nothing is added, overlayView stays null, and a
 * later start command tries again.
 */
package com.calrodor.android.apps.xcdvr2;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class FloatingViewService extends Service {

    private WindowManager windowManager;
    private View overlayView;

    /**
     * Settings.canDrawOverlays exists only from API 23 on, which is why this method is marked for
     * that level.
     */
    @TargetApi(23)
    private void addFloatingButton() {

        // check if the application has permission to draw over other apps
        if (Settings.canDrawOverlays(this)) {

            // get a reference to the WindowManager
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            Button floatingButton = new Button(this.getApplicationContext());
            floatingButton.setText("Floating Window");
            floatingButton.setBackgroundColor(Color.BLUE);

            // set the layout parameters of the button
            WindowManager.LayoutParams myParams = new WindowManager.LayoutParams();
            // From Android O (API 26) on, overlay windows must use TYPE_APPLICATION_OVERLAY; older
            // releases fall back to TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                myParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                myParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // FLAG_NOT_FOCUSABLE keeps key input going to whatever window lies beneath, so the
            // button never takes focus.
            myParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            myParams.format = PixelFormat.RGBA_8888;
            myParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The size is a fixed 1920 by 100 pixels anchored at the top-left corner (x 0, y 0),
            // not scaled to the display.
            myParams.width = 1920;
            myParams.height = 100;
            myParams.x = 0;
            myParams.y = 0;


            windowManager.addView(floatingButton, myParams);
            // overlayView is set only after addView returns, so onDestroy removes only a view that
            // was really added.
            overlayView = floatingButton;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers start this service instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A non-null overlayView implies that addFloatingButton already set windowManager.
        if (overlayView != null)
            windowManager.removeView(overlayView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command adds the button; onDestroy removes that one.
        if (overlayView == null) {
            addFloatingButton();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
