/*
 * When the timer fires, clears the lane's drawing flag and switches the shared paint to cyan with
 * alpha 80 of 255, about 31% opaque.
 */
package app.tasks;

import android.graphics.Color;
import android.graphics.Paint;

import com.fenrino.adas.DrawLane;

import java.util.TimerTask;

public final class LaneHighlightTask extends TimerTask {
    public final DrawLane lane;
    public final Paint paint;

    public LaneHighlightTask(DrawLane lane, Paint paint) {
        this.lane = lane;
        this.paint = paint;
    }

    @Override
    public final void run() {
        lane.drawing = false;
        paint.setColor(Color.argb(80, 0, 255, 255));
    }
}
