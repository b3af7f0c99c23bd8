/*
 * On construction, reads the id from the prefs file and creates one only when none is stored;
 * getDeviceUuid returns that parsed value.
 */
package com.quaberio.util;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/** A random UUID made on first use and kept in SharedPreferences, so it stays the same per install. */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is used.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		// A stored value that is not UUID text makes fromString throw IllegalArgumentException.
		uuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
