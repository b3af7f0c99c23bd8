package com.quaberio.alarm;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification helpers.
 */
public class NotificationUtil {

	/** Removes the app's notifications (the opening alarms shown by AlarmReceiver). */
	public static void notifcationClear(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
