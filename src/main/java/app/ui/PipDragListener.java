/*
 * Touch listener that drags a floating window. ACTION_DOWN records the window's layout position
 * and the finger's screen position. Each ACTION_MOVE sets the position to that start plus the
 * finger's offset and pushes it through the activity's window manager for its floating view.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr1.PIPActivity;

/**
 * Moves the floating picture-in-picture window along with the finger.
 */
public final class PipDragListener implements View.OnTouchListener {
    /**
     * Window position and raw touch point at ACTION_DOWN; every move is measured from these, so
     * rounding does not build up across events.
     */
    public double startParamX;
    public double startParamY;
    public double startTouchX;
    public double startTouchY;
    public final PIPActivity activity;
    public final WindowManager.LayoutParams layoutParams;

    public PipDragListener(PIPActivity activity, WindowManager.LayoutParams layoutParams) {
        this.activity = activity;
        this.layoutParams = layoutParams;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        // Every action other than down and move, including UP and CANCEL, is ignored.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_MOVE) {
                return false;
            }
            // Raw coordinates are screen-relative, so they stay steady while the window under the
            // finger moves. Example: x was 100 and the touch went down at 300 and is now at 350,
            // so x becomes 150; the int cast truncates any fraction.
            double rawX = motionEvent.getRawX();
            layoutParams.x = (int) ((this.startParamX + rawX) - this.startTouchX);
            double rawY = motionEvent.getRawY();
            layoutParams.y = (int) ((this.startParamY + rawY) - this.startTouchY);
            this.activity.windowManager.updateViewLayout(this.activity.floatingView, layoutParams);
            return false;
        }
        this.startParamX = layoutParams.x;
        this.startParamY = layoutParams.y;
        this.startTouchX = motionEvent.getRawX();
        this.startTouchY = motionEvent.getRawY();
        // As on every path, the listener returns false and leaves the event unconsumed.
        return false;
    }
}
