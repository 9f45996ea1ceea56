package app.overlay;

/**
 * Marker interface with no methods; implementing it adds no behaviour.
 */
public interface OverlayListener {
}
