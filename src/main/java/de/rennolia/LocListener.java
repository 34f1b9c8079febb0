/*
 * Forwards GPS fixes accurate to 40 m or better to a speedbox, along with the distance from the
 * previous accepted fix.
 */
package de.rennolia;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class LocListener implements LocationListener {
	private speedbox delegate;
	private Location oldLocation;
	
	public void onLocationChanged(Location location) {
		
		Log.v("a: ", "" + location.getSpeed());
		// Less accurate fixes are dropped and do not become the reference point for the next
		// distance.
		if (location.getAccuracy() <= 40.0f) {
			try {
				// The first accepted fix adds zero distance; errors from the delegate, including
				// none being set, are only logged, and the fix still becomes oldLocation.
				delegate.setSpeed(location.getSpeed(), oldLocation == null ? 0 : location.distanceTo(oldLocation), location.getAccuracy(), ", " + location.getLatitude() + ":" + location.getLongitude());
			} catch (RuntimeException e) {
				Log.v("onlocationcahnged", ""+ e);
			}
			oldLocation = location;
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void setDelegate(speedbox delegate) {
		this.delegate = delegate;
	}
}
