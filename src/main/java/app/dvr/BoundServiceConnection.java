/*
 * Connects the Android binding lifecycle to a CameraServiceClient. On connect it unwraps the local
 * binder, stores the service in the client's cameraService and connectedService, registers the
 * client for callbacks and starts a worker thread. A dead binding or a disconnect finishes the
 * client's activity, and a null binding unbinds.
 */
package app.dvr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.dispatch.ActionRunnable;

public final class BoundServiceConnection implements ServiceConnection {
    public final CameraServiceClient owner;

    public BoundServiceConnection(CameraServiceClient owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        this.owner.finishActivity();
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        this.owner.context.unbindService(this.owner.connection);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        CameraServiceClient client = this.owner;
        // The cast requires the service to return a LocalBinder, so this connection only works for
        // an in-process service.
        DvrService service = ((LocalBinder)binder).service;
        client.cameraService = service;
        client.connectedService.set(service);

        try {
            service.registerCallback(client);
        } catch (RemoteException e) {
            // A failed registration is rethrown as an unchecked exception, so the worker thread
            // below is not started.
            throw new RuntimeException("Wrapper initialization failed", e);
        }

        Thread worker = new Thread(new ActionRunnable(client, 8));
        worker.start();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.owner.finishActivity();
    }
}
