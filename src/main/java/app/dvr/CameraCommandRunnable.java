/*
 * Runs one of two service actions on whichever thread executes it. Mode 0 sends camera command 17,
 * but only when the service holds a camera. Any other mode enters the service's camera loop and
 * discards any exception that loop throws.
 */
package app.dvr;

import com.calrodor.android.xcdvr1.XUFSCamera;

public final class CameraCommandRunnable implements Runnable {
    public final int mode;
    public final DvrService service;

    public CameraCommandRunnable(DvrService service, int mode) {
        super();
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        DvrService service = this.service;
        switch(mode) {
            case 0:
                if (service.camera != null) {
                    XUFSCamera.sendCommand2(17, 0, 0, null);
                }
                break;
            default:
                try {
                    service.runCameraLoop();
                } catch (Exception e) {
                }
        }

    }
}
