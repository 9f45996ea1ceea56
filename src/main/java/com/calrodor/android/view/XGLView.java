/*
 * A GLSurfaceView that, when constructed, reads the default display's pixel width and height into
 * a point; attaching to a window defers to the base class.
 */
package com.calrodor.android.view;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class XGLView extends GLSurfaceView {

	
	public XGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Context appCtx = context;
		// The metrics come from the window manager's default display, so the size is that of the
		// full screen, not of this view.
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)appCtx.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        Point m_frame = new Point(width, height);

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	
}
