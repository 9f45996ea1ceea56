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
     * The layout position and raw touch point recorded on ACTION_DOWN; each move is applied as an
     * offset from these, not from the previous move.
     */
    public double startParamX;
    public double startParamY;
    public double startTouchX;
    public double startTouchY;
    public final PIPActivity activity;
    public final WindowManager.LayoutParams layoutParams;

    public PipDragListener(PIPActivity pIPActivity, WindowManager.LayoutParams layoutParams) {
        this.activity = pIPActivity;
        this.layoutParams = layoutParams;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        // Action 0 is ACTION_DOWN and 2 is ACTION_MOVE; every other action, including UP and
        // CANCEL, is ignored.
        if (action != 0) {
            if (action != 2) {
                return false;
            }
            double d = this.startParamX;
            double rawX = motionEvent.getRawX();
            Double.isNaN(rawX);
            // New position = start position + finger travel, e.g. start x 100, down at raw 400,
            // now at 450 gives x 150.
            layoutParams.x = (int) ((d + rawX) - this.startTouchX);
            double d2 = this.startParamY;
            double rawY = motionEvent.getRawY();
            Double.isNaN(rawY);
            layoutParams.y = (int) ((d2 + rawY) - this.startTouchY);
            this.activity.windowManager.updateViewLayout(this.activity.floatingView, layoutParams);
            // Always returns false, so the touch is not consumed and other handlers still see it.
            return false;
        }
        this.startParamX = layoutParams.x;
        this.startParamY = layoutParams.y;
        this.startTouchX = motionEvent.getRawX();
        this.startTouchY = motionEvent.getRawY();
        return false;
    }
}
