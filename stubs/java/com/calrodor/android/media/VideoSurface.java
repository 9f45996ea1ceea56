/*
 * Stand-in for the maker's video renderer library com.calrodor.android.media (not served by any
 * registry). Plain: it carries frames and keeps the size and the last frame; it draws nothing.
 */
package com.calrodor.android.media;

import android.opengl.GLSurfaceView;

public class VideoSurface {
    public static VideoSurface instance;
    public final GLSurfaceView view;
    public final FrameRenderer renderer = new FrameRenderer();

    public VideoSurface(GLSurfaceView view) {
        this.view = view;
        view.setRenderer(renderer);
    }

    public static FrameRenderer getRenderer() {
        return instance == null ? null : instance.renderer;
    }
}
