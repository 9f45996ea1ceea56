package app.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import ui.sidemenu.SideMenu;

/**
 * A single tap on the live view toggles the side menu.
 */
public final class OverlaySupport extends GestureDetector.SimpleOnGestureListener {
    public SideMenu callback;

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the touch stream, so the later up reaches onSingleTapUp.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // callback must be set before the first tap.
        callback.toggle();
        return true;
    }
}
