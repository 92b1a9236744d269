// Stand-in for Google Play Services' GoogleApiAvailability: the services are reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	// 0 is SUCCESS: the services are there.
	public int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
