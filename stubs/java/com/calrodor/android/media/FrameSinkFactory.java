/*
 * Stand-in for the maker's video renderer library com.calrodor.android.media (not served by any
 * registry). Plain: it carries frames and keeps the size and the last frame; it draws nothing.
 */
package com.calrodor.android.media;

import android.opengl.GLSurfaceView;

public class FrameSinkFactory {
    public static FrameSinkFactory instance;
    public final FrameSink sink = new FrameSink();

    public FrameSinkFactory(GLSurfaceView view) {
        view.setRenderer(sink);
    }

    public static FrameSink getSink() {
        return instance == null ? null : instance.sink;
    }
}
