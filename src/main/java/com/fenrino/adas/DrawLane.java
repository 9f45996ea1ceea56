package com.fenrino.adas;

import app.tasks.DelayedActionTask;

import android.content.Context;
import android.graphics.Paint;

import java.util.Timer;

/**
 * Holds the three lane point arrays and the drawing state shared with the refresh task.
 */
public class DrawLane {
    public final Context context;
    public float[] centerLanePoints;
    public float[] leftLanePoints;
    public float[] rightLanePoints;
    public final Paint paint;
    public boolean drawing = false;
    public boolean visible = false;
    public final double strokeScale = 5;
    public final Timer refreshTimer;
    public static volatile DrawLane instance = null;
    public int lineWidth = 1;

    public DrawLane(Context context) {
        this.context = context;
        this.paint = new Paint();
        this.refreshTimer = new Timer();
        // The task starts at once and then repeats every 300 ms for the life of the timer.
        this.refreshTimer.schedule(new DelayedActionTask(this, 0), 0, 300);
    }
}
