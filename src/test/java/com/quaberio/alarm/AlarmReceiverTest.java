/*
 * Runs AlarmReceiver directly under Robolectric with the extras of a scheduled opening alarm. It
 * then reads the posted notification back from the shadow NotificationManager and clears it.
 */
package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	/** The alarm set for an opening shows the game and server; ring off in the settings means silent. */
	@Test
	public void alarmRaisesNotification() {
		Application app = RuntimeEnvironment.getApplication();
		// Ring is turned off ("sy" false) before the receiver runs, since the receiver reads that
		// setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sy", false).commit();
		// The extras addKfNotice puts on the alarm's intent.
		Intent intent = new Intent(app, AlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "龙印双线1服");
		bundle.putInt("flag", AlarmReceiver.TimerID);
		// The notification is looked up below by this id, so the receiver must post under it.
		bundle.putLong("id", 42L);
		bundle.putInt("type", 0);
		intent.putExtras(bundle);

		new AlarmReceiver().onReceive(app, intent);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getNotification(42);
		assertEquals("龙印双线1服", n.extras.getString(Notification.EXTRA_TITLE));
		// Sound bit clear, vibrate bit set.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);

		NotificationUtil.notifcationClear(app);
		assertEquals(0, shadowOf(manager).size());
	}
}
