/*
 * The target's type must match the mode, SideMenu for 0 and VideoPlayerFragment for 2, or the cast
 * throws. Modes 0 and 2 are handled; any other mode does not consume the event.
 */
package ui.sidemenu;

import android.view.MotionEvent;
import android.view.View;

import app.ui.VideoPlayerFragment;

/**
 * Touch listener whose behaviour depends on mode: 0 hands the side menu's touches to its gesture
 * handler, 2 shows the player's media bar.
 */
public final class TouchDispatcher implements View.OnTouchListener {
    public final Object target;
    public final int mode;

    public TouchDispatcher(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0: {
                SideMenu menu = (SideMenu) target;
                // Without a gesture handler the touch is left for other views.
                return menu.gestureHandler != null && menu.gestureHandler.dispatchTouchEvent(event);
            }
            case 2: {
                VideoPlayerFragment fragment = (VideoPlayerFragment) target;
                // Only ACTION_DOWN shows the bar, for 5 s.
                if (event.getAction() == MotionEvent.ACTION_DOWN && fragment.mediaController != null) {
                    fragment.mediaController.show(5000);
                }
                // Mode 2 consumes every touch, including those that do not show the bar.
                return true;
            }
            default:
                return false;
        }
    }
}
