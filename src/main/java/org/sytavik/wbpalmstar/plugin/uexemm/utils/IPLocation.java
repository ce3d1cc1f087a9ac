/*
 * Saves "latitude,longitude" per app id in "location" preferences, which SafetyVerify puts into
 * the start message. A cached fix is used first; only when none exists is one fresh update
 * requested, delivered later on the main looper, so the value may still be absent when this
 * returns.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/** Stores the device's location for the start message. */
public class IPLocation {

	@SuppressWarnings("deprecation")
	public static void getIPLocation(final Context context, final String appId) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Providers are tried in the order returned; the first non-null cached fix wins.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					saveLocation(context, appId, location);
					return;
				}
			}
			String provider = lm.getBestProvider(new Criteria(), true);
			if (provider != null) {
				lm.requestSingleUpdate(provider, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						saveLocation(context, appId, location);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// Without location permission this is logged and the stored value stays as it was.
			LogUtils.logDebugO(true, "IPLocation: " + e.getMessage());
		}
	}

	private static void saveLocation(Context context, String appId, Location location) {
		SharedPrefUtils.putString(context, "location", appId,
				location.getLatitude() + "," + location.getLongitude());
	}
}
