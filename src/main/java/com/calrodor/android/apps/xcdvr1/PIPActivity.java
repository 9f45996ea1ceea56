/*
 * Floating picture-in-picture window drawn over other apps, holding a camera preview with open and
 * close buttons. The constructor adds the window at a position saved in the "xpip" preferences and
 * makes it draggable. enterPictureInPictureMode shows it, close removes it and tells an owning
 * DvrService to leave PiP, and the open button also relaunches MainActivity. Despite its name, it
 * is a plain click listener, not an Activity.
 */
package com.calrodor.android.apps.xcdvr1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.xcdvr1.XCDVR1Preview;

import app.dvr.DvrService;

import app.ui.PipDragListener;

public class PIPActivity implements View.OnClickListener {

    public final Context context;
    public View floatingView;
    public WindowManager windowManager;
    public XCDVR1Preview preview;
    public final SharedPreferences prefs;
    /**
     * Set by enterPictureInPictureMode and cleared by close; isInPictureInPictureMode falls back
     * to it when the view is not on screen.
     */
    public boolean shown = false;

    public PIPActivity(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("xpip",Context.MODE_PRIVATE);
        this.floatingView = LayoutInflater.from(context).inflate(R.layout.floating_widget, null);
        this.preview = this.floatingView.findViewById(R.id.preview);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int LAYOUT_FLAG;
        // Android O and later allow only TYPE_APPLICATION_OVERLAY for windows over other apps;
        // older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Not focusable, so key input keeps going to the app underneath; translucent, so the
        // view's transparent areas show through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner. They
        // default to 100, 100 until values are stored under fwin.x and fwin.y.
        params.gravity = Gravity.TOP | Gravity.LEFT;

        params.x = prefs.getInt("fwin.x", 100);
        params.y = prefs.getInt("fwin.y", 100);

        //Add the view to the window
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        try {
            // If adding the window fails, the constructor logs, returns early, and the buttons get
            // no click listeners.
            windowManager.addView(floatingView, params);
            floatingView.setOnTouchListener(new PipDragListener(this, params));
        } catch (Exception e) {
            Log.w("PIPActivity", "Cann't add Window :(");
            e.printStackTrace();
            return;
        }
        // Set the open and close buttons
        floatingView.findViewById(R.id.open_button).setOnClickListener(this);
        floatingView.findViewById(R.id.close_button).setOnClickListener(this);
    }

    public void close() {
        if (this.floatingView != null) {
            // The fields are nulled so a second close skips removal; enterPictureInPictureMode and
            // enterPictureInPictureMode2 must not be called after close.
            windowManager.removeView(floatingView);
            this.floatingView = null;
            this.preview = null;
        }
        if (this.context instanceof DvrService) {
            // Drop back
            ((DvrService)this.context).enterPip(false);
        }
        shown = false;
    }

    public void enterPictureInPictureMode() {
        Log.d("PIPActivity", "enterPictureInPictureMode()->");
        this.floatingView.setVisibility(View.VISIBLE);
        this.shown = true;
    }

    public XCDVR1Preview enterPictureInPictureMode2() {
        enterPictureInPictureMode();
        // Fixes the preview at 1280x720 before handing it to the caller.
        preview.setSize(1280, 720);
        return preview;
    }

    public boolean isInPictureInPictureMode() {
        Log.d("PIPActivity", "isInPictureInPictureMode= " + shown);
        // True when the view is actually on screen; otherwise it reports the shown flag.
        if (this.floatingView != null && this.floatingView.isShown()) {
            return true;
        }
        return shown;
    }

    @Override
    public void onClick(View view) {
        // Both buttons close the overlay first; only the open button then relaunches MainActivity.
        if (view.getId() == R.id.open_button) {
            close();
            openMainActivity();
        } else if (view.getId() == R.id.close_button) {
            close();
        }
    }

    public void onPictureInPictureModeChanged(boolean state, Configuration config) {
    }

    public void openMainActivity() {
        // Open MainActivity
        Intent intent = new Intent();
        // The class name is built from the runtime package name, so it resolves to this package's
        // MainActivity.
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".MainActivity");
        // Required because the context may be a service rather than an Activity, and a
        // non-Activity context can start activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
