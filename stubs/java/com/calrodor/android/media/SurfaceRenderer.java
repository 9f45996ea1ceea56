/*
 * Stand-in for the maker's video renderer library com.calrodor.android.media (not served by any
 * registry). Plain: it carries frames and keeps the size and the last frame; it draws nothing.
 */
package com.calrodor.android.media;

public interface SurfaceRenderer {
    void setSize(int width, int height);
}
