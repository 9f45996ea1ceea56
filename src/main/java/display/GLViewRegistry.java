package display;

import android.opengl.GLSurfaceView;

/**
 * Holds the live preview view; null clears it.
 */
public final class GLViewRegistry {
    /**
     * A single static slot: registering a view replaces the previous one.
     */
    public static GLSurfaceView current;

    public static void register(GLSurfaceView view) {
        current = view;
    }
}
