package com.calrodor.android.apps.adas1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.adas.core.MessageHandler;

/**
 * ImageView that shows the ADAS overlay bitmap; it must be created with an Activity context.
 */
public class ADASView1 extends ImageView {

    // This is to just make sure we are on the main UI thread when drawing.
    public final Activity activity;


    public ADASView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        new MessageHandler(this, 0);
        // This cast throws if the view is inflated outside an Activity.
        activity = (Activity) context;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

}
