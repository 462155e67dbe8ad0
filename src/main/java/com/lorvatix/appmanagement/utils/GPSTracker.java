package com.lorvatix.appmanagement.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Where the device last was.
 */
public class GPSTracker {

	private Context mContext;

	public GPSTracker(Context context) {
		mContext = context;
	}

	/**
	 * The last known GPS location, else the network's, or null when neither knows one.
	 */
	public Location getLocation() {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
