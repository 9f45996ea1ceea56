package app.touch;

import android.view.MotionEvent;

public interface TouchHandler {
    /**
     * Returns true when the event was consumed.
     */
    boolean dispatchTouchEvent(MotionEvent e);
}
