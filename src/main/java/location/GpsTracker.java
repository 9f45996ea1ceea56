/*
 * Listens for GPS updates and forwards each one, stamped with System.currentTimeMillis(), to its
 * listener. It then stores that location and time as the latest. LocationFilter requests the
 * updates, sets registered and installs itself as listener. Status and provider changes are
 * ignored.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class GpsTracker implements LocationListener {
	public final LocationManager locationManager;
	public final String provider;
	public Location lastLocation;
	public long lastTime;
	public LocationCallback listener;
	public boolean registered;

	public GpsTracker(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		provider = LocationManager.GPS_PROVIDER;
	}

	@Override
	public final void onLocationChanged(Location location) {
		long triggerTime = System.currentTimeMillis();
		
		// The listener runs before lastLocation and lastTime change, so during the callback they
		// still hold the previous update.
		if (listener != null) {
			listener.onLocation(location, triggerTime);
		}
		
		lastLocation = location;
		lastTime = triggerTime;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		// do nothing.
	}

	@Override
	public final void onProviderEnabled(String provider) {
		// do nothing.
	}

	@Override
	public final void onProviderDisabled(String provider) {
		// do nothing.
	}
}
