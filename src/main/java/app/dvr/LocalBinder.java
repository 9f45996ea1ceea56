package app.dvr;

import android.os.Binder;

/**
 * Binder that hands the local service instance to bound clients.
 */
public final class LocalBinder extends Binder {
    /**
     * Same-process instance; valid only for local binding.
     */
    public final DvrService service;

    public LocalBinder(DvrService service) {
        super();
        this.service = service;
    }
}
