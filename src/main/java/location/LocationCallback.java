/*
 * Receives a location together with the millisecond time it was received.
 */
package location;

import android.location.Location;

public interface LocationCallback {
	void onLocation(Location location, long triggerTime);
}
