/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), which
 * needs Google Play services on the device and so can't run here. It gives one random advertising
 * ID for the life of the process. Compiled for tests and the example only; a game brings the real
 * library.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info INFO = new Info(UUID.randomUUID().toString());

	/**
	 * Ignores the context and answers on any thread, whereas the library's method throws
	 * IllegalStateException on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return INFO;
	}

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
