/*
 * Drives the coin and task flows through the UI against the Server: daily sign-in, the coin page,
 * account binding, the three pages of the task hall, task payouts and the coin log. setUp resets
 * the app and records the Server's review delay and task count. tearDown restores both, because
 * tests lower review_seconds and append to the Server's task list, which later tests share.
 * Helpers reach private fields by reflection (the backend's data and tasks, the hall's
 * LocalActivityManager) and wait on the main looper until the app's requests are answered.
 */
package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaberio.mina.SocketClient;
import com.quaberio.providers.DownloadManager;
import com.quaberio.util.DeviceUuidFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoinsAndTasksTest {
	/**
	 * Server state that a test may change: the seed's review_seconds and the task list's size
	 * before the test.
	 */
	private int review, taskCount;

	@Before
	public void setUp() throws Exception {
		App.reset();
		// getInt throws if the seed has no review_seconds, so setUp fails rather than running
		// against unknown data.
		review = seed().getInt("review_seconds");
		taskCount = tasks().size();
	}

	@After
	public void tearDown() throws Exception {
		seed().put("review_seconds", review);
		// Drops only the tasks appended since setUp: with 5 at the start and 12 now, indexes 5 to
		// 11 go. The sublist's clear writes through to the backend list.
		tasks().subList(taskCount, tasks().size()).clear();
	}

	/** The task hall, through its tab. */
	static MGameActivity taskHall() {
		MainActivity main = App.start(MainActivity.class, new Intent());
		main.findViewById(R.id.radio_button3).performClick();
		// The click switches the tab host, so getCurrentActivity now returns the tab's activity;
		// the cast fails if that tab holds something else.
		return (MGameActivity) main.getCurrentActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The message dialog (dialog_ts) that the app shows next. */
	static Dialog dialog(final Dialog before) throws Exception {
		// The dialog must differ from before, be showing and contain dialog_text, which singles
		// out the message dialog; before may be null to accept the first one.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of a list's rows, as its adapter makes them. */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// off screen are included.
			s.append(App.texts(list.getAdapter().getView(i, null, list)));
		}
		return s.toString();
	}

	/** The stand-in's seed data (the operator's settings). */
	static JSONObject seed() {
		// Returns the live JSONObject, so a put() on it changes what the Server answers from then
		// on.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(App.server, "backend"), "data");
	}

	/** The stand-in's tasks (the operator's); tasks a test adds are dropped after it. */
	static List<JSONObject> tasks() {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(App.server, "backend"), "tasks");
	}

	/** A page of the task hall: View0 TaskList, View1 WeekTaskList, View2 TaskLogList. */
	static Activity page(MGameActivity mg, String id) {
		// The id must be one the hall registered with its manager; other ids give null.
		return ((LocalActivityManager) ReflectionHelpers.getField(mg, "manager")).getActivity(id);
	}

	@Test
	public void signInOnTheCodeTabGivesFiveCoinsOnceADay() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		final Activity qh = main.getCurrentActivity();
		// The starting balance of 30 arrives from the Server asynchronously, so the test waits for
		// it before tapping.
		App.waitFor(() -> "30".equals(text(qh, R.id.cointv)));
		qh.findViewById(R.id.title_img).performClick();
		Dialog dialog = dialog(null);
		assertEquals("恭喜你获得5熊猫币！", text(dialog, R.id.dialog_text));
		dialog.findViewById(R.id.dia_bind).performClick();
		// Confirming updates the label at once: 30 + 5 = 35.
		assertEquals("35", text(qh, R.id.cointv));
		qh.findViewById(R.id.title_img).performClick();
		// A second sign-in the same day is refused by toast, and the balance stays at 35.
		App.waitFor(() -> "今天已经领取过了，明天再来吧！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("35", text(qh, R.id.cointv));
	}

	@Test
	public void coinPageShowsTheBalanceCopiesTheIdAndBinds() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		final Activity qh = main.getCurrentActivity();
		App.waitFor(() -> "30".equals(text(qh, R.id.cointv)));
		qh.findViewById(R.id.cointv).performClick();
		final Activity coin = App.next();
		assertEquals(XMCoinActivity.class, coin.getClass());
		App.waitFor(() -> "0".equals(text(coin, R.id.needday)) && text(coin, R.id.bindtishi).length() > 0);
		assertEquals("30", text(coin, R.id.cointv));
		coin.findViewById(R.id.coinbtn).performClick();
		assertEquals("已复制到剪贴板!", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) coin.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied id is "new" followed by the device UUID.
		assertEquals("new" + TimeData.getInstance().uuidutil.getDeviceUuid(), clip.getPrimaryClip().getItemAt(0).getText().toString());

		coin.findViewById(R.id.yjbind).performClick();
		Activity bind = App.next();
		// nanoTime keeps the name unique, since accounts stay on the Server across tests in one
		// JVM.
		String name = "panda" + System.nanoTime();
		assertEquals(BindActivity.class, bind.getClass());
		bind.findViewById(R.id.bind_btn).performClick();
		// The name is checked before the password, so with both fields empty the name toast comes
		// first.
		assertEquals("用户名不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.name)).setText(name);
		bind.findViewById(R.id.bind_btn).performClick();
		assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.password)).setText("bamboo");
		bind.findViewById(R.id.bind_btn).performClick();
		Dialog result = dialog(ShadowDialog.getLatestDialog());
		assertEquals("绑定成功！账号：" + name, text(result, R.id.dialog_text));
		App.waitFor(() -> text(coin, R.id.bindtishi).equals("已绑定账号：" + name));

		// The same account on a new phone: the bind asks to confirm, and the confirmation moves it here.
		RuntimeEnvironment.getApplication().getSharedPreferences("device_id", 0).edit().clear().commit();
		// With the device_id preferences cleared, a new DeviceUuidFactory yields a new device id,
		// so the same account now appears bound to another phone.
		TimeData.getInstance().uuidutil = new DeviceUuidFactory(RuntimeEnvironment.getApplication());
		bind.findViewById(R.id.bind_btn).performClick();
		Dialog confirm = dialog(result);
		assertEquals("账号" + name + "已绑定其他设备，确定改绑到本机吗？", text(confirm, R.id.dialog_text));
		confirm.findViewById(R.id.dia_bind).performClick();
		Dialog moved = dialog(confirm);
		assertEquals("改绑成功！账号的熊猫币已转到本机", text(moved, R.id.dialog_text));
		// The account's 30 coins move onto this device's 30, so both the bind page and the coin
		// page show 60.
		assertEquals("60", text(bind, R.id.cointv));
		assertEquals("60", text(coin, R.id.cointv));
	}

	@Test
	public void bindWhileTheSettingsShowASubPage() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		// Opening the about sub-page on the settings tab first checks that binding still works
		// while that sub-page is up.
		MainActivity.mHost.setCurrentTabByTag("SZ");
		main.getCurrentActivity().findViewById(R.id.about).performClick();
		MainActivity.mHost.setCurrentTabByTag("XMCOIN");
		main.getCurrentActivity().findViewById(R.id.yjbind).performClick();
		Activity bind = App.next();
		((EditText) bind.findViewById(R.id.name)).setText("bear" + System.nanoTime());
		((EditText) bind.findViewById(R.id.password)).setText("bamboo");
		bind.findViewById(R.id.bind_btn).performClick();
		assertTrue(text(dialog(ShadowDialog.getLatestDialog()), R.id.dialog_text).startsWith("绑定成功！账号：bear"));
	}

	@Test
	public void taskHallListsTheTasksStartsOrDownloadsTheGameAndPaysAFinishedTask() throws Exception {
		// game 6 ("试玩+签到") is installed, game 2 is not
		ResolveInfo game6 = new ResolveInfo();
		game6.activityInfo = new ActivityInfo();
		game6.activityInfo.packageName = "com.example.game6";
		game6.activityInfo.name = "com.example.game6.Main";
		// A launcher entry for game 6's package makes the app see it as installed; game 2 gets
		// none.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game6);
		// the operator reviews finished tasks at once
		seed().put("review_seconds", 0);
		MGameActivity mg = taskHall();
		final ListView list = (ListView) page(mg, "View0").findViewById(R.id.tasklist);
		// The adapter count is two more than the games shown, and position i shows gmlist entry
		// i-1. The five default tasks give seven rows.
		App.waitFor(() -> list.getAdapter().getCount() == 7);
		String rows = rows(list);
		assertTrue(rows, rows.contains("+10\n") && rows.contains("+25\n") && !rows.contains("进行中"));

		// not installed: the game downloads
		list.getAdapter().getView(1, null, list).performClick();
		Activity hall = App.next();
		assertEquals(TimeData.getInstance().gmlist.get(0).getTitle(), text(hall, R.id.th_gamenametwo));
		// The task page does not consume volume-up, so dispatchKeyEvent returns false.
		assertFalse(hall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The game is not installed, so this tap enqueues a download titled with the game's name
		// in the app's DownloadManager, as the cursor below checks.
		hall.findViewById(R.id.task_panduan).performClick();
		Cursor c = TimeData.getInstance().downManager_info.getDownloadManager().query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		assertEquals(TimeData.getInstance().gmlist.get(0).getTitle(), c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
		c.close();
		hall.finish();

		// installed: the game starts and its download-and-try task is recorded
		list.getAdapter().getView(2, null, list).performClick();
		hall = App.next();
		String title6 = TimeData.getInstance().gmlist.get(1).getTitle();
		assertEquals(title6, text(hall, R.id.th_gamenametwo));
		hall.findViewById(R.id.task_panduan).performClick();
		// The installed game is launched instead, and the toast confirms that the task was
		// reported for review.
		App.waitFor(() -> "任务完成后,请耐心等待审核！".equals(ShadowToast.getTextOfLatestToast()));
		Intent started = Shadows.shadowOf(hall).getNextStartedActivity();
		assertEquals("com.example.game6.Main", started.getComponent().getClassName());
		hall.finish();

		// back on the task tab (through the code tab): the task has passed its review; claiming it pays once
		mg.getParent().findViewById(R.id.radio_button0).performClick();
		mg.getParent().findViewById(R.id.radio_button3).performClick();
		App.waitFor(() -> rows(list).contains("进行中"));
		// The last game is at position gmlist.size() because of the one-position offset.
		int row = TimeData.getInstance().gmlist.size();
		assertEquals(title6, TimeData.getInstance().gmlist.get(row - 1).getTitle());
		list.getAdapter().getView(row, null, list).performClick();
		final Activity hall2 = App.next();
		final ListView tasks = (ListView) hall2.findViewById(R.id.task_tasklist);
		View first = tasks.getAdapter().getView(0, null, tasks);
		assertEquals(View.VISIBLE, first.findViewById(R.id.rw_lq).getVisibility());
		first.findViewById(R.id.rw_lq).performClick();
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog paid = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("领取成功", Shadows.shadowOf(paid).getTitle().toString());
		assertEquals("恭喜您获得15熊猫币！", Shadows.shadowOf(paid).getMessage().toString());
		// 30 + 15 = 45.
		assertEquals("45", text(hall2, R.id.cointv));
		hall2.finish();

		list.getAdapter().getView(row, null, list).performClick();
		Activity hall3 = App.next();
		((ListView) hall3.findViewById(R.id.task_tasklist)).getAdapter().getView(0, null, null).findViewById(R.id.rw_lq).performClick();
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != paid);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("领取失败", Shadows.shadowOf(refused).getTitle().toString());
		assertEquals("奖励已经领取过了！", Shadows.shadowOf(refused).getMessage().toString());
	}

	@Test
	public void theTappedTaskRowIsTheOneHighlightedAfterAClaim() throws Exception {
		// the operator reviews finished tasks at once; meanwhile game 6's first task was done
		seed().put("review_seconds", 0);
		MainActivity main = App.start(MainActivity.class, new Intent());
		// Marks game 6's first task as done through the socket client before the task list loads.
		TimeData.getInstance().androidclient.addTaskInfo(6, 0);
		main.findViewById(R.id.radio_button3).performClick();
		final ListView list = (ListView) page((MGameActivity) main.getCurrentActivity(), "View0").findViewById(R.id.tasklist);
		App.waitFor(() -> list.getAdapter().getCount() == 7);
		int row = 1;
		// Position row shows gmlist.get(row - 1), so the loop stops at game 6's position.
		while (TimeData.getInstance().gmlist.get(row - 1).getId() != 6) {
			row++;
		}
		list.getAdapter().getView(row, null, list).performClick();
		Activity hall = App.next();
		ListView tasks = (ListView) hall.findViewById(R.id.task_tasklist);
		// Idling lays out the list so that getChildAt returns rows.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		tasks.getChildAt(0).findViewById(R.id.rw_lq).performClick();
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// After a claim, the tapped row must be the highlighted one: row 1 turns white, and row 0
		// keeps the task_kf color.
		Shadows.shadowOf(tasks).performItemClick(1);
		TextView first = (TextView) tasks.getChildAt(0).findViewById(R.id.rw_rr);
		TextView second = (TextView) tasks.getChildAt(1).findViewById(R.id.rw_rr);
		assertEquals("每日签到", second.getText().toString());
		assertEquals(Color.WHITE, second.getCurrentTextColor());
		assertEquals(hall.getResources().getColor(R.color.task_kf), first.getCurrentTextColor());
	}

	@Test
	public void taskPageRestoredWithoutItsTaskListCloses() throws Exception {
		// the process was restarted: the system restores the task page before any task list is in
		Activity hall = App.start(MTaskHallActivity.class, new Intent().putExtra("index", 1));
		// The page finishes itself when started with an index and no task list loaded.
		assertTrue(hall.isFinishing());
	}

	@Test
	public void moreThanTenTasksShowMoreWhichBringsTheNextTasks() throws Exception {
		// the operator adds seven tasks: twelve in all
		for (int game : new int[] { 11, 12, 13, 14, 16, 17, 18 }) {
			tasks().add(new JSONObject().put("id", game).put("tasktype", "试玩").put("xmcoin", 5)
					.put("versioncode", "1.0").put("version", "1.0").put("time", 0));
		}
		MGameActivity mg = taskHall();
		final ListView list = (ListView) page(mg, "View0").findViewById(R.id.tasklist);
		// The footer view is fetched once and read again later, so its text must change in place
		// as pages load.
		final View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		App.waitFor(() -> list.getAdapter().getCount() == 12 && "查看更多\n".equals(App.texts(more)));
		assertTrue(!rows(list).contains("武林至尊"));

		// back from the lottery to the task tab: the coin log (no more entries) and the task list
		// reload, their replies coming in together while the app is busy; each keeps its own end
		ListView week = (ListView) page(mg, "View1").findViewById(R.id.tasklist2);
		// Row 3 of the weekly page is the lottery, whose button opens LotteryActivity.
		week.getAdapter().getView(3, null, week).findViewById(R.id.task_btn).performClick();
		App.next().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		mg.getParent().findViewById(R.id.radio_button0).performClick();
		mg.getParent().findViewById(R.id.radio_button3).performClick();
		// The sleep lets both reload replies arrive before the looper runs, so the app handles
		// them together.
		Thread.sleep(300);
		final ListView log = (ListView) page(mg, "View2").findViewById(R.id.taskloglist);
		// The log's last row goes blank once the log reports no more entries.
		App.waitFor(() -> App.texts(log.getAdapter().getView(log.getAdapter().getCount() - 1, null, log)).isEmpty());
		assertEquals("查看更多\n", App.texts(more));
		more.performClick();
		App.waitFor(() -> list.getAdapter().getCount() == 14);
		assertTrue(rows(list), rows(list).contains("战神传说") && rows(list).contains("武林至尊"));
		// After the last page the footer shows no text.
		assertEquals("", App.texts(more));
	}

	@Test
	public void weeklyTasksShowSignInShareAndLotteryAndSignInPays() throws Exception {
		final MGameActivity mg = taskHall();
		final ListView list = (ListView) page(mg, "View1").findViewById(R.id.tasklist2);
		// The sign-in row reads (0/1) before signing in and (1/1) after.
		App.waitFor(() -> App.texts(list.getAdapter().getView(1, null, list)).contains("(0/1)"));
		assertEquals("每周分享任务\n(0/2)\n", App.texts(list.getAdapter().getView(2, null, list)));
		assertEquals("幸运大抽奖\n", App.texts(list.getAdapter().getView(3, null, list)));

		list.getAdapter().getView(1, null, list).findViewById(R.id.task_btn).performClick();
		Dialog dialog = dialog(null);
		assertEquals("恭喜你获得5熊猫币！", text(dialog, R.id.dialog_text));
		dialog.findViewById(R.id.dia_bind).performClick();
		App.waitFor(() -> App.texts(list.getAdapter().getView(1, null, list)).contains("(1/1)"));
		assertEquals("35", text(mg, R.id.cointv));

		list.getAdapter().getView(3, null, list).findViewById(R.id.task_btn).performClick();
		assertEquals(LotteryActivity.class, App.next().getClass());
	}

	@Test
	public void coinLogListsTheRewardsAndPagesOn() throws Exception {
		// the operator reviews finished tasks at once
		seed().put("review_seconds", 0);
		MGameActivity mg = taskHall();
		final ListView log = (ListView) page(mg, "View2").findViewById(R.id.taskloglist);
		// meanwhile, five tasks done and paid, one free and five paid draws
		SocketClient client = TimeData.getInstance().androidclient;
		// Five tasks done and paid, then six draws: the first is free and five cost 10 each, so
		// the log has 11 entries.
		for (int game : new int[] { 2, 6, 8, 15, 19 }) {
			client.addTaskInfo(game, 0);
			client.ComTask(game, 1);
		}
		for (int i = 0; i < 6; i++) {
			client.getxmcj(1);
		}
		// back from the lottery, the log reloads: a page of ten, then the rest
		ListView week = (ListView) page(mg, "View1").findViewById(R.id.tasklist2);
		week.getAdapter().getView(3, null, week).findViewById(R.id.task_btn).performClick();
		App.next().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The reload fetches one page of ten entries.
		App.waitFor(() -> TimeData.getInstance().loglist.size() == 10);
		String rows = rows(log);
		assertTrue(rows, rows.contains("下载试玩任务，获得10熊猫币！")
				&& rows.indexOf("下载试玩任务") < rows.indexOf("通过免费抽奖，获得") && rows.split("花费10金币抽奖").length == 5);
		log.getAdapter().getView(log.getAdapter().getCount() - 1, null, log).performClick();
		App.waitFor(() -> TimeData.getInstance().loglist.size() == 11);
		assertEquals(6, rows(log).split("花费10金币抽奖").length);
	}
}
