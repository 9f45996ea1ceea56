package app.dvr;

/**
 * Keeps a reference to the owning DvrService.
 */
public final class CameraHolder {
    public final DvrService service;

    public CameraHolder(DvrService service) {
        super();
        this.service = service;
    }
}
