/*
 * Turns a fired opening alarm into a status-bar notification: the title extra labels it, and the
 * id extra is both the notification id and the PendingIntent request code. The two preference
 * switches add sound and vibration to the lights default. Tapping the notification starts the
 * app's launcher screen and removes the notification.
 */
package com.quaberio.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Receives the alarm set for a server opening (extras title, flag, id, type) and shows a
 * notification with the game and server; it rings and vibrates as the settings screen's "sy"
 * and "zd" say.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/** Sent as "flag" with every opening alarm. */
	public static int TimerID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		// A missing id gives 0; the cast to int below keeps only the low 32 bits for the
		// notification slot.
		long id = intent.getLongExtra("id", 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Lights are always on, and both switches read as true when never set, so a fresh install
		// rings and vibrates.
		int defaults = Notification.DEFAULT_LIGHTS;
		if (prefs.getBoolean("sy", true)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (prefs.getBoolean("zd", true)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A request code per id keeps each alarm's PendingIntent separate rather than reusing one.
		PendingIntent content = PendingIntent.getActivity(context, (int) id, open, 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setTicker(title + " 即将开服")
				.setContentTitle(title)
				.setContentText("您关注的服务器即将开服！")
				.setContentIntent(content)
				.setDefaults(defaults)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify((int) id, notification);
	}
}
