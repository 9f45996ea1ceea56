package app.dvr;

/**
 * Stub that keeps a reference to the owning DvrService.
 */
public final class CameraHolder extends ServiceStub {
    public final DvrService service;

    public CameraHolder(DvrService service) {
        super();
        this.service = service;
    }
}
