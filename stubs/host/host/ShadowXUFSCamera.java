/*
 * Stand-in for the USB dash camera's native library: a Robolectric shadow of XUFSCamera's natives
 * that talks to the simulated camera (DashCam). Robolectric skips the class's System.loadLibrary
 * calls.
 */
package host;

import android.content.Context;

import com.calrodor.android.xcdvr1.XUFSCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Routes XUFSCamera's natives to the shared DashCam. Opening calls DashCam.open, and commands go
 * to DashCam.command. While the camera is open, readCamera passes the real object to DashCam.read;
 * otherwise it waits 30 ms. Closing clears the open flag and the queue.
 */
@Implements(XUFSCamera.class)
public class ShadowXUFSCamera {
    @RealObject
    XUFSCamera real;

    @Implementation
    protected static int openCamera(String path, Context context) {
        DashCam.INSTANCE.open();
        return 1;
    }

    @Implementation
    protected static int getXUFSDevice(Context context, String path) {
        return 0;
    }

    @Implementation
    protected int readCamera(int mode) {
        DashCam cam = DashCam.INSTANCE;
        if (!cam.open) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 1;
        }
        cam.read(real);
        return 1;
    }

    @Implementation
    protected static int sendCommand(int command, int value, int length, byte[] data) {
        return DashCam.INSTANCE.command(command, value, length, data);
    }

    @Implementation
    protected static int sendCommand2(int command, int value, int length, byte[] data) {
        return DashCam.INSTANCE.command(command, value, length, data);
    }

    @Implementation
    protected static void closeCamera() {
        DashCam.INSTANCE.open = false;
        DashCam.INSTANCE.queue.clear();
    }
}
