/*
 * Forwards touch events along a chain chosen by mode: mode 4 passes them to a GestureDetector, and
 * other modes hand them to a nested GestureWrapper. The two-argument context constructor builds
 * mode 5 around a mode-4 wrapper, so events reach the detector one level down. The (delegate,
 * mode) form only stores an object for other code to read back.
 */
package app.input;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.touch.TouchHandler;

import com.cymevo.edog.TuzhiApplication;

public final class GestureWrapper implements TouchHandler {
	
	public int mode = 0;
	public final Object delegate;
	
	public GestureWrapper(final Context context, final GestureDetector.OnGestureListener onGestureListener) {
		this(context, onGestureListener, 5);
	}
	
	public GestureWrapper(Object delegate, int mode){
		this.mode = mode;
		this.delegate = delegate;
	}
	
	public GestureWrapper(final Context context, final GestureDetector.OnGestureListener onGestureListener, final int mode) {
		this.mode = mode;
		if (mode == 5) {
			delegate = new GestureWrapper(context, onGestureListener, 4);
		}
		else{
			delegate = new GestureDetector(context, onGestureListener, null);
		}
	}

	public final boolean dispatchTouchEvent(final MotionEvent motionEvent) {
		switch (mode) {
		default: {
			// Every mode except 4 expects delegate to be a GestureWrapper.
			return ((GestureWrapper) delegate).dispatchTouchEvent(motionEvent);
		}
		case 4: {
			return ((GestureDetector) delegate).onTouchEvent(motionEvent);
		}
		}
	}

	public GestureWrapper(final Context context) {
		mode = 0;
		delegate = new TuzhiApplication(context);
	}
}
