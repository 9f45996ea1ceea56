package location;

import android.content.Context;
import android.location.Location;

/**
 * Sits between GpsTracker and a listener, dropping fixes from a different non-GPS provider unless
 * more than five minutes have passed.
 */
public final class LocationFilter implements LocationCallback {
	/**
	 * Five minutes in milliseconds: 300000 / 60000 = 5.
	 */
	private static final int MIN_TIME_DIFF_MS = 300000;
	public final GpsTracker tracker;
	public boolean started;
	public Location lastLocation;
	public long lastTime;
	public LocationCallback listener;
	
	public LocationFilter (Context context) {
		tracker = new GpsTracker(context);
	}

	@Override
	public final void onLocation(Location location, long triggerTime) {
		// Accept the first fix, the same provider, any GPS fix, or any fix after a long pause
		if (lastLocation == null
				|| lastLocation.getProvider().equals(location.getProvider())
				|| location.getProvider().equals("gps")
				|| triggerTime - lastTime > MIN_TIME_DIFF_MS) {
			
			if (listener != null) {
				listener.onLocation(location, triggerTime);
			}
			
			// Updated only for accepted fixes, so the five-minute gap is measured from the last
			// delivered fix.
			lastLocation = location;
			lastTime = triggerTime;
		}
	}

	/**
	 * The first call registers for updates once; later calls only swap the listener, and null
	 * stops delivery and removes the updates.
	 */
	public void setListener(LocationCallback listener) {
		if (!started) {
			if (!tracker.registered) {
				tracker.registered = true;
				try {
					// Asks for GPS updates every 1000 ms with no minimum distance; a failure, such
					// as missing permission, leaves the tracker unregistered, so a later call tries
					// again.
					tracker.locationManager.requestLocationUpdates(tracker.provider, 1000, 0, tracker);
				} catch (Exception ex) {
					tracker.registered = false;
				}
				tracker.lastLocation = null;
				tracker.lastTime = 0;
			}
			tracker.listener = this;
			started = tracker.registered;
		} else if (listener == null && tracker.registered) {
			tracker.locationManager.removeUpdates(tracker);
			tracker.registered = false;
			started = false;
		}
		
		this.listener = listener;
	}
	
	
}
