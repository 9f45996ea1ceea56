/*
 * Keeps one shared DrawLane object that paints detected lanes, vehicle boxes and the current speed
 * onto a caller's bitmap each frame. Lane geometry is stored in fields and replaced only by frames
 * with exactly two lanes, so other frames redraw the last pair while visible is true. A Timer
 * owned by the object runs tasks that are handed this object and the shared paint, so visible,
 * drawing and paint's colour are shared between draw and those tasks. The fill and line paints are
 * copied from paint on each call, so any colour change shows up on the next frame.
 */
package com.fenrino.adas;

import app.tasks.DelayedActionTask;
import app.tasks.LaneHighlightTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Timer;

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
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built object to other
     * threads.
     */
    public static volatile DrawLane instance = null;
    public int lineWidth = 1;

    public DrawLane(Context context) {
        this.context = context;
        this.paint = new Paint();
        this.refreshTimer = new Timer();
        // The timer's single background thread starts here and runs DelayedActionTask with code 0
        // at once and then every 300 ms; the one-shot tasks that draw schedules run on the same
        // thread.
        this.refreshTimer.schedule(new DelayedActionTask(this, 0), 0, 300);
        this.paint.setColor(Color.argb(80, 0, 255, 255));
    }

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static DrawLane getInstance(Context context) {
        if (instance == null) {
            synchronized (DrawLane.class) {
                if (instance == null) {
                    instance = new DrawLane(context);
                }
            }
        }
        return instance;
    }

    /**
     * Draws the lanes (the area between two lanes filled), the vehicles (red with a collision
     * warning, else green) and the speed into bitmap. A departure turns the lanes red for 1 s;
     * lanes not seen again for 1 s fade out.
     */
    public void draw(ArrayList<ADASLane> lanes, ArrayList<ADASVehicle> vehicles, Bitmap bitmap, double speed, int calibrationState) {
        Canvas canvas = new Canvas(bitmap);
        // The first lane is taken as left and the second as right; with any other count the stored
        // points stay as they were.
        if (lanes.size() == 2) {
            ADASLane left = lanes.get(0);
            ADASLane right = lanes.get(1);
            leftLanePoints = new float[]{left.x1, left.y1, left.x2, left.y2};
            rightLanePoints = new float[]{right.x1, right.y1, right.x2, right.y2};
            // Traces left bottom to top, then right top to bottom, so the polygon does not cross
            // itself; for example, left (100,400)-(200,200) and right (400,400)-(300,200) give
            // (100,400), (200,200), (300,200), (400,400), closed.
            centerLanePoints = new float[]{left.x1, left.y1, left.x2, left.y2, right.x2, right.y2, right.x1, right.y1};
            visible = true;
            // A new one-shot task is queued for every frame that has two lanes.
            refreshTimer.schedule(new DelayedActionTask(this, 1), 1000);
        }
        for (ADASLane lane : lanes) {
            // Once drawing is true, later departures neither recolour paint nor queue another task
            // until drawing is set back to false.
            if (lane.departure && !drawing) {
                drawing = true;
                paint.setColor(Color.argb(80, 255, 0, 0));
                refreshTimer.schedule(new LaneHighlightTask(this, paint), 1000);
            }
        }
        if (visible && centerLanePoints != null) {
            Path area = new Path();
            area.moveTo(centerLanePoints[0], centerLanePoints[1]);
            for (int i = 2; i < centerLanePoints.length; i += 2) {
                area.lineTo(centerLanePoints[i], centerLanePoints[i + 1]);
            }
            area.close();
            Paint fill = new Paint(paint);
            fill.setStyle(Paint.Style.FILL);
            canvas.drawPath(area, fill);
            Paint line = new Paint(paint);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth((float) strokeScale);
            line.setAlpha(255);
            // Dashes are 20 px on and 10 px off; the phase lineWidth * 5 is 5 px with the default
            // width of 1.
            line.setPathEffect(new DashPathEffect(new float[]{20, 10}, lineWidth * 5));
            // drawLines reads four floats per segment, so each array draws exactly one segment.
            canvas.drawLines(leftLanePoints, line);
            canvas.drawLines(rightLanePoints, line);
        }
        Paint box = new Paint();
        box.setStyle(Paint.Style.STROKE);
        box.setStrokeWidth((float) strokeScale);
        for (ADASVehicle v : vehicles) {
            box.setColor(v.collisionWarning ? Color.RED : Color.GREEN);
            canvas.drawRect(v.x, v.y, v.x + v.width, v.y + v.height, box);
        }
        Paint text = new Paint();
        text.setColor(Color.WHITE);
        text.setTextSize(32);
        // The cast truncates, so a speed of 59.9 shows as 59 km/h; the text baseline sits 20 px
        // above the bitmap's bottom.
        canvas.drawText((int) speed + " km/h", 20, bitmap.getHeight() - 20, text);
    }
}
