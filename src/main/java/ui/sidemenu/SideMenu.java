/*
 * show adds the panel to contentView on first use and makes it visible. hide cancels the pending
 * hide message. refresh re-arms message 1 for 5 s, but only in fullscreen while the panel is
 * shown. Touches reach gestureHandler through touchListener, a mode 0 TouchDispatcher.
 * contentView, fullscreen and gestureHandler are set by callers.
 */
package ui.sidemenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.widget.xsidemenu.XSideMenuItem;

import app.adas.core.MessageHandler;
import app.overlay.OverlayListener;
import app.touch.TouchHandler;

/**
 * The live screen's record/mic panel at the left edge. A tap toggles it; in full screen it hides
 * itself 5 s after the last tap or menu click.
 */
public final class SideMenu {
    public final Context context;
    /**
     * Must be a ViewGroup for show to attach the panel; otherwise the panel is never added.
     */
    public View contentView;
    public final View.OnTouchListener touchListener;
    /**
     * Null means touches on the panel are not consumed.
     */
    public TouchHandler gestureHandler;
    public OverlayListener listener;
    public boolean fullscreen;
    public final XSideMenuItem recordItem;
    public final XSideMenuItem micItem;
    public final LinearLayout menuView;
    public final MessageHandler handler;

    public SideMenu(Activity activity, int width) {
        this.context = activity;
        menuView = new LinearLayout(activity);
        menuView.setOrientation(LinearLayout.VERTICAL);
        menuView.setGravity(Gravity.CENTER_VERTICAL);
        // ARGB with alpha 0x80: half-transparent black.
        menuView.setBackgroundColor(0x80000000);
        // A fixed width in pixels, full height, on the start edge of a FrameLayout parent.
        menuView.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        recordItem = new XSideMenuItem(activity, null);
        recordItem.setIconRes(R.drawable.menu_ic_videocam_white);
        micItem = new XSideMenuItem(activity, null);
        micItem.setIconRes(R.drawable.menu_ic_mic_white);
        menuView.addView(recordItem);
        menuView.addView(micItem);
        // Starts hidden, so the first toggle shows it.
        menuView.setVisibility(View.GONE);
        handler = new MessageHandler(this, 6);
        touchListener = new TouchDispatcher(this, 0);
    }

    public boolean isShowing() {
        return menuView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Adds the panel only when it has no parent yet, so repeated shows attach it once.
        if (menuView.getParent() == null && contentView instanceof ViewGroup) {
            ((ViewGroup) contentView).addView(menuView);
        }
        menuView.setVisibility(View.VISIBLE);
        refresh();
    }

    public void hide() {
        handler.removeMessages(1);
        menuView.setVisibility(View.GONE);
    }

    /** Keeps the panel up while the user is active: the 5 s auto-hide starts again. */
    public void refresh() {
        // Removing first leaves at most one pending hide.
        handler.removeMessages(1);
        if (fullscreen && isShowing()) {
            handler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    public void toggle() {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }
}
