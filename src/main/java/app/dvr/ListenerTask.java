/*
 * Changes a frame listener, running on whichever thread executes it. Type 0 sets the service's
 * output size from the client's selectedIndex and then registers the listener in CallbackRegistry.
 * Any other type removes the listener from the service's workers.
 */
package app.dvr;

import com.calrodor.android.apps.adas1.ADAS1;

public final class ListenerTask implements Runnable {
    public final FrameListener listener;
    public final int type;
    public final CameraServiceClient client;

    public ListenerTask(CameraServiceClient client, ADAS1 adas, int type) {
        super();
        this.type = type;
        this.client = client;
        this.listener = adas;
    }

    @Override
    public final void run() {
        int type = this.type;
        FrameListener listener = this.listener;
        CameraServiceClient client = this.client;
        switch(type) {
            case 0:
                client.cameraService.setOutputSize(client.selectedIndex);
                // Only creates the registry instance; addListener is static and does not need it.
                CallbackRegistry.getInstance();
                CallbackRegistry.addListener(listener);
                break;
            default:
                DvrService.removeWorker(listener);
        }

    }
}
