/*
 * Returns an id for the phone by trying, in order, the telephony device id, ANDROID_ID and a fixed
 * string of zeros, so the result is never null.
 */
package com.quaberio.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PhoneUtility {
	/** The phone's device id; where it is not readable, ANDROID_ID, else fifteen zeros. */
	public static String getIMEI(Context context) {
		String imei = null;
		// Without the phone-state permission getDeviceId throws SecurityException; catching it
		// leaves imei null, so the next source is tried.
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
		}
		if (imei == null) {
			imei = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		if (imei == null) {
			imei = "000000000000000";
		}
		return imei;
	}
}
