/*
 * Shows live camera video by forwarding each I420 frame to a FrameSink. The constructor selects
 * GLES 2, installs a new FrameSinkFactory bound to this view, stores its sink in a static field
 * and resumes rendering. Only then does it set the ready flag. Camera callbacks feed onFrame,
 * which resizes the sink whenever a frame's dimensions differ from the current ones and then
 * renders it. Detaching from the window pauses rendering.
 */
package com.calrodor.android.xcdvr1;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import app.dvr.CameraClientCallback;
import app.dvr.DvrService;

import com.calrodor.android.media.FrameSink;
import com.calrodor.android.media.FrameSinkFactory;
import com.calrodor.android.media.VideoRenderer;
import com.calrodor.android.view.XGLView;

public class XCDVR1Preview extends XGLView implements CameraClientCallback {
    public final XCDVR1Preview self = this;

    public XCDVR1Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The GLES version must be chosen before any renderer is attached, so it comes first in
        // the constructor.
        setEGLContextClientVersion(2);

        FrameSinkFactory.instance = new FrameSinkFactory(this.self);
        framebufferSender = FrameSinkFactory.getSink();

        if(this.self !=null){
            this.self.onResume();
            // Field initializers run before this constructor body, so the sink starts at the
            // default 1280x720 (0x500 by 0x2d0).
            XCDVR1Preview.framebufferSender.setSize(width,height);
        }

        // Set last, so that onFrame drops frames until the sink exists and has been sized.
        ready = true;
    }

    /**
     * Volatile because frame callbacks can arrive on another thread and must see the write made at
     * the end of the constructor.
     */
    public volatile boolean ready = false;

    public int width = 0x500;
    public int height = 0x2d0;

    @Override
    public final void onFrame(VideoRenderer.I420Frame frame) {
        if(ready) {
            Log.d("XCDVR1Preview", "renderFrame: " + frame.height + " / " + height);
            // A frame of a new size, for example 640x480 arriving while the view is at 1280x720,
            // resizes the view and the sink before it is drawn.
            if(frame.width!=width || frame.height!=height){
                setSize(frame.width, frame.height);
            }
            // The resize just above copies the frame's dimensions into width and height, so a
            // mismatched frame matches by the time it gets here.
            if (frame.width == width
                    && frame.height == height) {
                framebufferSender.renderFrame(frame);
            }
        }
    }

    @Override
    public final void setDelaySeconds(int delay) {

    }

    /**
     * Only an actual change updates the fields and the sink. Calling it again with the same size
     * does nothing, and a null sink just keeps the new fields.
     */
    public final void setSize(int w, int h) {
        Log.d("XCDVR1Preview", "setSize() " + h);
        if (w != width || h != height) {
            Log.d("XCDVR1Preview", "setSize->: " + h);
            width = w;
            height = h;
            if (null != XCDVR1Preview.framebufferSender) {
                XCDVR1Preview.framebufferSender.setSize(width, height);
            }
        }
    }

    @Override
    public final void onFileListReceived(byte[] buff) {

    }

    @Override
    public final void onStatusUpdated() {
        // DvrService.sharedState.active is set to true by XUFSCamera when a status message
        // arrives, just before it fires this callback.
        Log.d("XCDVR1Preview", "onStatusChanged: " + DvrService.sharedState.active);
    }

    @Override
    public final void onAudioSamples(byte[] data, int count) {

    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the onResume in the constructor. Reattaching only calls super, so rendering
        // stays paused afterwards.
        onPause();
    }


    /**
     * Static, so every preview shares one sink; each construction replaces it with the sink of the
     * newest view.
     */
    public static FrameSink framebufferSender;
}
