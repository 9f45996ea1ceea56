/*
 * Stand-in for the maker's video renderer library com.calrodor.android.media (not served by any
 * registry). Plain: it carries frames and keeps the size and the last frame; it draws nothing.
 */
package com.calrodor.android.media;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameRenderer implements SurfaceRenderer, GLSurfaceView.Renderer {
    public int width;
    public int height;
    public volatile VideoRenderer.I420Frame lastFrame;
    public volatile int frameCount;

    public void setSize(int width, int height) {
        setFrameSize(width, height);
    }

    public synchronized void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void renderFrame(VideoRenderer.I420Frame frame) {
        lastFrame = frame;
        frameCount++;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
