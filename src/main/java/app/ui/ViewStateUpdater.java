package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.widget.xsidemenu.XRightMenu2;

import app.dvr.DvrService;
import ui.sidemenu.SideMenu;

/**
 * Updates one part of the live screen, picked by target, to the given on/off state.
 */
public final class ViewStateUpdater implements Runnable {
    public final int target;
    public final LiveFragment holder;
    public final boolean visible;

    public ViewStateUpdater(LiveFragment liveFragment, boolean z, int i) {
        this.target = i;
        this.holder = liveFragment;
        this.visible = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 8 is GONE; targets 3 and 5 use it for hiding, the others use 4 (INVISIBLE).
        int i = 8;
        int target = this.target;
        boolean visible = this.visible;
        LiveFragment holder = this.holder;
        switch (target) {
            case 0: {
                // Recording indicator and record menu item
                ImageView recordingIndicator = holder.recordingIcon;
                if (visible) {
                    recordingIndicator.setVisibility(0);
                    holder.recordingIcon.setImageDrawable(holder.recordingAnimation);
                    holder.recordingAnimation.start();
                    holder.recordingIcon.requestLayout();
                } else {
                    recordingIndicator.setVisibility(4);
                    if (holder.recordingAnimation.isRunning()) {
                        holder.recordingAnimation.stop();
                    }
                }
                SideMenu sideMenu = holder.overlay;
                // While recording, the menu shows the stop icon and the item is unchecked; checked
                // means not recording.
                int iconRes = visible ? R.drawable.menu_ic_videocam_off_white : R.drawable.menu_ic_videocam_white;
                sideMenu.recordItem.setIconRes(iconRes);
                sideMenu.recordItem.state = visible ? 0 : 1;
                return;
            }
            case 1: {
                ImageView indicatorIcon = holder.lockIcon;
                if (visible) {
                    indicatorIcon.setVisibility(0);
                } else {
                    indicatorIcon.setVisibility(4);
                }
                return;
            }
            case 2: {
                // Microphone indicator and mic menu item
                ImageView micIndicator = holder.audioIcon;
                if (visible) {
                    micIndicator.setImageResource(R.drawable.ic_mic_white_48dp);
                    holder.audioIcon.setVisibility(0);
                } else {
                    micIndicator.setImageResource(R.drawable.ic_mic_off_white_48dp);
                    holder.audioIcon.setVisibility(4);
                }
                // Mic on shows the mic-off menu icon and unchecks the item, same as the record
                // item.
                int iconRes = visible ? R.drawable.menu_ic_mic_off_white : R.drawable.menu_ic_mic_white;
                SideMenu sideMenu = holder.overlay;
                sideMenu.micItem.setIconRes(iconRes);
                sideMenu.micItem.state = visible ? 0 : 1;
                return;
            }
            case 3: {
                XRightMenu2 rightMenu = holder.sideMenu;
                if (rightMenu != null) {
                    if (visible) {
                        i = 0;
                    }
                    ImageView badgeView = rightMenu.switchIcon;
                    if (badgeView != null) {
                        badgeView.setVisibility(i);
                    }
                }
                return;
            }
            case 4: {
                View statusPanel = holder.noDeviceView;
                if (statusPanel != null) {
                    if (visible) {
                        statusPanel.setVisibility(0);
                    } else {
                        statusPanel.setVisibility(4);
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
                        // The text is set only for a known name and "Unknown" is skipped, yet the
                        // panel below still follows visible.
                        if (wifiName != null && !wifiName.equals("Unknown")) {
                            holder.deviceText.setText("WiFi: ".concat(wifiName));
                            holder.deviceText.setVisibility(0);
                        }
                    }
                }
                int visibility = visible ? 0 : i;
                holder.deviceConnView.setVisibility(visibility);
                return;
            }
            default: {
                // Any other target expects a DriverAssistFragment; another holder throws
                // ClassCastException.
                DriverAssistFragment adasFragment = (DriverAssistFragment) holder;
                adasFragment.adas.setEnable(visible);
                int iconRes = visible ? R.drawable.menu_ic_adas_off_white : R.drawable.menu_ic_adas_white;
                ImageView adasIcon = adasFragment.sideMenu.adasIcon;
                if (adasIcon != null) {
                    adasIcon.setImageResource(iconRes);
                }
                Dialog adasDialog = adasFragment.licenseDialog;
                // An open ADAS dialog is closed and dropped whenever ADAS is toggled.
                if (adasDialog != null && adasDialog.isShowing()) {
                    adasFragment.licenseDialog.dismiss();
                    adasFragment.licenseDialog = null;
                }
                return;
            }
        }
    }
}
