/*
 * Robolectric tests that drive the KF tab and a game's server list through their real views to
 * check opening alarms and follows. Each test either walks the UI from MainActivity or first
 * writes follows with DBHelper.insertMylove and then opens a screen that reads them back. Alarms
 * are read through ShadowAlarmManager, fired by sending their PendingIntent, and checked again as
 * notifications. Follows are checked both in the database and in each follows list; the rows of
 * those lists are read with the row, waitRows and pullUp helpers imported from
 * OpeningsAndGamePagesTest.
 */
package com.quaberio.alarm;

import static com.quaberio.alarm.OpeningsAndGamePagesTest.at;
import static com.quaberio.alarm.OpeningsAndGamePagesTest.frame;
import static com.quaberio.alarm.OpeningsAndGamePagesTest.kfTab;
import static com.quaberio.alarm.OpeningsAndGamePagesTest.pullUp;
import static com.quaberio.alarm.OpeningsAndGamePagesTest.row;
import static com.quaberio.alarm.OpeningsAndGamePagesTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quaberio.model.GameDes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Alarms on server openings: set and cancelled on a game's page, fired, and moved by the settings. */
@RunWith(RobolectricTestRunner.class)
public class OpeningAlarmsTest {
	@Before
	public void setUp() throws Exception {
		// Runs before every test, so no test sees alarms, follows or activities that an earlier
		// test left behind.
		App.reset();
	}

	@Test
	public void alarmOnAFutureServerIsScheduledFollowedFiredAndCancelled() throws Exception {
		// Radio id 1001 is KF page 1. Its list has to hold its first 20 openings before a row is
		// searched by game name.
		YouXikfActivity kf = kfTab();
		kf.findViewById(1001).performClick();
		ListView hot = (ListView) kf.manager.getActivity("View1").findViewById(R.id.kflist);
		waitRows(hot, 20);
		row(hot, "龙将").performClick();
		// Tapping the row starts KaiFuMainActivity, which App.next returns; kaifu_new then
		// switches it to its server list page.
		KaiFuMainActivity game = (KaiFuMainActivity) App.next();
		game.findViewById(R.id.kaifu_new).performClick();
		Activity page = game.getCurrentActivity();
		ListView servers = (ListView) page.findViewById(android.R.id.list);
		waitRows(servers, 10);
		// The list shows 10 servers before the pull. The pull loads one more, so 11 rows mean the
		// second page has arrived.
		pullUp(servers);
		waitRows(servers, 11);

		// Back at the top of the list: the past servers offer no alarm, the next one does.
		assertEquals(View.GONE, shown(servers, "网通9服").findViewById(R.id.setnotice).getVisibility());
		// shown returns the laid-out child, not a freshly built view, so the later taps on next
		// reach the same on-screen button.
		View next = shown(servers, "电信2服").findViewById(R.id.setnotice);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		// The tap has to have scheduled the first entry of TimeData's gamedes. Its fields then
		// give the expected trigger time, id and download URL.
		GameDes server = TimeData.getInstance().gamedes.get(0);
		assertEquals("电信2服", server.getFuname());
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) page.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// The trigger is the opening time in ms minus a 30-minute lead: kftime 1,000,000 s gives
		// 1,000,000,000 − 1,800,000 = 998,200,000 ms.
		assertEquals(server.getKftime() * 1000 - 30 * 60000, alarm.getTriggerAtMs());
		// Setting the alarm also follows the server, so the stored follow carries its id.
		assertEquals(server.getId(), new DBHelper(page).findMyloveAll().get(0).getId());
		ListView follows = (ListView) kf.manager.getActivity("View2").findViewById(R.id.mylovelist);
		waitRows(follows, 1);
		assertTrue(App.texts(row(follows, 0)).startsWith("龙将\n电信2服\n"));
		row(follows, 0).findViewById(R.id.regist).performClick(); // 下载 downloads the follow's game
		// The download starts a service whose url extra is the server's registration URL.
		assertEquals(server.getRegisturl(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getStringExtra("url"));

		// Sending the PendingIntent does what AlarmManager would do at the trigger time. The
		// notification title joins the game and server names with nothing between them.
		alarm.operation.send();
		App.waitFor(() -> true);
		NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = Shadows.shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("龙将电信2服", shown.extras.getString(Notification.EXTRA_TITLE));

		// The same button, tapped again, now asks to cancel instead of scheduling.
		next.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认取消定闹吗？", Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> true);
		// Confirming removes both the alarm and the follow, and the follows list drops to 0 rows.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(new DBHelper(page).findMyloveAll().isEmpty());
		waitRows(follows, 0);

		// The button offers the alarm again.
		next.performClick();
		// A tap after the cancel schedules a fresh alarm, so setting and cancelling alternate.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	/**
	 * One follow opens tomorrow at 10:00 and the other opened six days ago. Only the future one
	 * can hold an alarm, so exactly one alarm is expected.
	 */
	@Test
	public void leadTimeMovesTheAlarmsAndRingOffSilencesThem() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.insertMylove(follow(1004, "双线4服", at(1, 10)));
		db.insertMylove(follow(1002, "双线2服", at(-6, 10)));
		MainActivity main = App.start(MainActivity.class, new Intent());
		MainActivity.mHost.setCurrentTabByTag("SET2");
		App.waitFor(() -> true);
		NZSheZhiActivity settings = (NZSheZhiActivity) main.getCurrentActivity();
		ListView prefs = (ListView) settings.findViewById(android.R.id.list);

		// Settings row 2 opens the lead-time choices, and choice 2 is 提前5分钟.
		prefs.performItemClick(prefs.getChildAt(2), 2, 2);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		frame();
		assertTrue(App.texts(choices.getWindow().getDecorView()).contains("提前5分钟"));
		Shadows.shadowOf(choices).clickOnItem(2);
		frame();
		assertTrue(App.texts(settings.getWindow().getDecorView()).contains("提醒时间\n提前5分钟\n"));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = Shadows.shadowOf(
				(AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// This is at(1, 10) × 1000 − 300,000 ms, five minutes before tomorrow's 10:00. Choosing
		// the lead therefore moved the alarm that was already set.
		assertEquals(at(1, 10) * 1000 - 5 * 60000, alarms.get(0).getTriggerAtMs());

		// Row 0 is tapped before the alarm fires. The notification then keeps vibration but has no
		// sound.
		prefs.performItemClick(prefs.getChildAt(0), 0, 0);
		alarms.get(0).operation.send();
		App.waitFor(() -> true);
		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the follow's id.
		Notification shown = Shadows.shadowOf(notifications).getNotification(1004);
		assertNotNull(shown);
		assertEquals("龙印双线4服", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults & Notification.DEFAULT_VIBRATE);
	}

	/**
	 * Two follows fill both follows lists: the SZ tab's list behind toucainaozhong and KF page 2.
	 * Deleting one row in each list and ending with an empty database shows that both lists read
	 * the same stored follows.
	 */
	@Test
	public void bothFollowsListsShowTheCurrentFollows() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.insertMylove(follow(1002, "双线2服", at(-6, 10)));
		db.insertMylove(follow(1005, "双线5服", at(3, 10)));
		YouXikfActivity kf = kfTab();
		MainActivity main = (MainActivity) kf.getParent();
		MainActivity.mHost.setCurrentTabByTag("SZ");
		App.waitFor(() -> true);
		main.getCurrentActivity().findViewById(R.id.toucainaozhong).performClick(); // 偷菜闹钟
		App.waitFor(() -> true);
		ListView two = (ListView) main.getCurrentActivity().findViewById(R.id.mylovelist);
		// Row 1 is 双线5服, listed after 双线2服.
		unfollow(two, 1);
		waitRows(two, 1);

		main.findViewById(R.id.radio_button1).performClick(); // back to 开服, its 我的关注
		kf.findViewById(1002).performClick();
		ListView mine = (ListView) kf.manager.getActivity("View2").findViewById(R.id.mylovelist);
		waitRows(mine, 1);
		unfollow(mine, 0);
		waitRows(mine, 0);
		assertTrue(db.findMyloveAll().isEmpty());
	}

	/**
	 * Each follow's 下载 button has to start the download service with its own game name and URL,
	 * not those of the other row.
	 */
	@Test
	public void followsDownloadTheirOwnGameRightAfterAStart() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		GameDes first = follow(1002, "双线2服", at(2, 10));
		first.setRegisturl("http://127.0.0.1/longyin.apk");
		GameDes second = follow(1005, "一区", at(3, 10));
		second.setGamename("神仙道");
		second.setRegisturl("http://127.0.0.1/shenxiandao.apk");
		db.insertMylove(first);
		db.insertMylove(second);
		YouXikfActivity kf = kfTab();
		kf.findViewById(1002).performClick(); // 我的关注
		ListView mine = (ListView) kf.manager.getActivity("View2").findViewById(R.id.mylovelist);
		waitRows(mine, 2);
		for (GameDes gd : new GameDes[] { first, second }) {
			row(mine, gd == first ? 0 : 1).findViewById(R.id.regist).performClick(); // 下载
			// getNextStartedService takes the oldest unread start, so each click is matched with
			// the start it caused.
			Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(gd.getGamename(), started.getStringExtra("name"));
			assertEquals(gd.getRegisturl(), started.getStringExtra("url"));
		}
	}

	/** 删除 on a follows row, confirmed. */
	static void unfollow(ListView follows, int position) {
		// On a follows row, the setnotice button deletes the follow after the same confirm dialog
		// that cancels an alarm.
		row(follows, position).findViewById(R.id.setnotice).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Builds a 龙印 follow from an id, a server name and an opening time in Unix seconds. The
	 * registration URL stays unset unless the caller sets it.
	 */
	static GameDes follow(long id, String funame, long kftime) {
		GameDes gd = new GameDes();
		gd.setId(id);
		gd.setGamename("龙印");
		gd.setFuname(funame);
		gd.setKftime(kftime);
		return gd;
	}

	/** Scrolls the list to the server's row and returns the row as shown. */
	static View shown(ListView list, String funame) throws Exception {
		// Positions 0 and getCount() − 1 are the header and the footer, so only data rows are
		// scanned, each one built fresh to read its text.
		for (int p = 1; p < list.getCount() - 1; p++) {
			if (App.texts(list.getAdapter().getView(p, null, list)).startsWith(funame + "\n")) {
				// setSelection brings p on screen and frame lets the layout run. Only after that
				// does p − the first visible position index the shown child.
				list.setSelection(p);
				frame();
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError(funame);
	}
}
