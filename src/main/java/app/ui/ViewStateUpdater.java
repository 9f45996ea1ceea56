/*
 * Runnable that shows or hides one indicator of a LiveFragment, chosen by the target number, and
 * keeps the matching side-menu item in step. Target 0 is recording, 1 the lock icon, 2 the
 * microphone, 3 the right menu's switch icon, 4 the no-device view and 5 the connection view with
 * its WiFi name. Any other number drives the driver-assist controls of a DriverAssistFragment. The
 * visible flag picks on or off for each.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.widget.xsidemenu.XRightMenu2;

import app.dvr.DvrService;
import ui.sidemenu.SideMenu;

public final class ViewStateUpdater implements Runnable {
    /**
     * Selects the case in run; visible is the on/off value applied to it.
     */
    public final int target;
    public final LiveFragment holder;
    public final boolean visible;

    public ViewStateUpdater(LiveFragment holder, boolean visible, int target) {
        this.target = target;
        this.holder = holder;
        this.visible = visible;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Targets 3 and 5 hide with GONE, the others with INVISIBLE.
        int hidden = View.GONE;
        int target = this.target;
        boolean visible = this.visible;
        LiveFragment holder = this.holder;
        switch (target) {
            case 0: {
                // Recording indicator and record menu item
                ImageView recordingIndicator = holder.recordingIcon;
                // Showing sets the animation drawable before starting it and asks for a new
                // layout; hiding stops the animation only if it is running.
                if (visible) {
                    recordingIndicator.setVisibility(View.VISIBLE);
                    holder.recordingIcon.setImageDrawable(holder.recordingAnimation);
                    holder.recordingAnimation.start();
                    holder.recordingIcon.requestLayout();
                } else {
                    recordingIndicator.setVisibility(View.INVISIBLE);
                    if (holder.recordingAnimation.isRunning()) {
                        holder.recordingAnimation.stop();
                    }
                }
                SideMenu sideMenu = holder.overlay;
                // The menu item offers the opposite action: while recording it shows the
                // camera-off icon with state 0, otherwise the camera icon with state 1.
                int iconRes = visible ? R.drawable.menu_ic_videocam_off_white : R.drawable.menu_ic_videocam_white;
                sideMenu.recordItem.setIconRes(iconRes);
                sideMenu.recordItem.state = visible ? 0 : 1;
                return;
            }
            case 1: {
                ImageView indicatorIcon = holder.lockIcon;
                if (visible) {
                    indicatorIcon.setVisibility(View.VISIBLE);
                } else {
                    indicatorIcon.setVisibility(View.INVISIBLE);
                }
                return;
            }
            case 2: {
                // Microphone indicator and mic menu item
                ImageView micIndicator = holder.audioIcon;
                if (visible) {
                    micIndicator.setImageResource(R.drawable.ic_mic_white_48dp);
                    holder.audioIcon.setVisibility(View.VISIBLE);
                } else {
                    micIndicator.setImageResource(R.drawable.ic_mic_off_white_48dp);
                    holder.audioIcon.setVisibility(View.INVISIBLE);
                }
                // As with recording, the menu item offers the opposite: the mic-off icon with
                // state 0 while the mic indicator is on.
                int iconRes = visible ? R.drawable.menu_ic_mic_off_white : R.drawable.menu_ic_mic_white;
                SideMenu sideMenu = holder.overlay;
                sideMenu.micItem.setIconRes(iconRes);
                sideMenu.micItem.state = visible ? 0 : 1;
                return;
            }
            case 3: {
                XRightMenu2 rightMenu = holder.sideMenu;
                // Nothing happens when the fragment has no right menu or the menu has no switch
                // icon.
                if (rightMenu != null) {
                    if (visible) {
                        // Reuses hidden as the chosen visibility: VISIBLE when shown, otherwise
                        // GONE.
                        hidden = View.VISIBLE;
                    }
                    ImageView badgeView = rightMenu.switchIcon;
                    if (badgeView != null) {
                        badgeView.setVisibility(hidden);
                    }
                }
                return;
            }
            case 4: {
                View statusPanel = holder.noDeviceView;
                // Skipped when the fragment has no such view.
                if (statusPanel != null) {
                    if (visible) {
                        statusPanel.setVisibility(View.VISIBLE);
                    } else {
                        statusPanel.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }
            case 5: {
                // Shows the connected WiFi name when it is known
                if (holder.deviceText != null) {
                    CameraController cameraController = holder.controller;
                    if (cameraController != null) {
                        String wifiName = DvrService.deviceTag;
                        if (wifiName != null && !wifiName.equals("Unknown")) {
                            holder.deviceText.setText("WiFi: ".concat(wifiName));
                            holder.deviceText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The connection view follows visible even when the WiFi text was not updated.
                holder.deviceConnView.setVisibility(visible ? View.VISIBLE : hidden);
                return;
            }
            default: {
                // Any other target expects a DriverAssistFragment; another holder throws
                // ClassCastException.
                DriverAssistFragment adasFragment = (DriverAssistFragment) holder;
                // Switches the adas object on or off, sets the menu icon to the opposite action,
                // and closes any open license dialog, clearing the reference afterwards.
                adasFragment.adas.setEnable(visible);
                int iconRes = visible ? R.drawable.menu_ic_adas_off_white : R.drawable.menu_ic_adas_white;
                ImageView adasIcon = adasFragment.sideMenu.adasIcon;
                if (adasIcon != null) {
                    adasIcon.setImageResource(iconRes);
                }
                Dialog adasDialog = adasFragment.licenseDialog;
                if (adasDialog != null && adasDialog.isShowing()) {
                    adasFragment.licenseDialog.dismiss();
                    adasFragment.licenseDialog = null;
                }
                return;
            }
        }
    }
}
