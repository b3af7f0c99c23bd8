/*
 * Robolectric tests drive the gift-code screen the way a user would, by tapping views and waiting
 * on the main looper. setUp resets App, starts MainActivity, takes its current activity as the
 * code screen and waits until TimeData holds the first code list. The helpers at the bottom are
 * the user's steps: open() taps a row and records the entry page in lastPage, grab() waits for a
 * new alert dialog, and scrollTo()/shown() find the rows actually on screen, while
 * rows()/position() render every adapter position off-screen. Tests that need extra batches build
 * JSON objects in added, and batches(true) splices them into the server's code list; tearDown
 * always removes them again.
 */
package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quaberio.dto.KaiFuMessage;
import com.quaberio.model.CardNum;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Gift codes (抢号): the code lists, an entry's page, grabbing, subscriptions and saved codes. */
@RunWith(RobolectricTestRunner.class)
public class GiftCodesTest {
	MainActivity main;
	/**
	 * The code screen, taken from main's current activity; every helper that starts from the code
	 * tab looks up its views here.
	 */
	QiangHaoActivity qh;

	@Before
	public void setUp() throws Exception {
		App.reset();
		main = App.start(MainActivity.class, new Intent());
		qh = (QiangHaoActivity) main.getCurrentActivity();
		// Waiting here means no test begins before the first page of codes has been fetched.
		App.waitFor(() -> TimeData.getInstance().qianghaolist.size() > 0);
	}

	@After
	public void tearDown() {
		// Runs even after a failed test, so batches put in by sameGameTab never reach the next
		// test's server data; with nothing added, removeAll changes nothing.
		batches(false);
	}

	@Test
	public void codeTabsListFreeAndLimitedCodesPageByPage() throws Exception {
		final ListView free = (ListView) qh.findViewById(R.id.freeqhlist);
		// Counts include the list's extra rows: footer() takes the last adapter position as the
		// footer.
		App.waitFor(() -> free.getAdapter().getCount() == 12);
		assertTrue(rows(free).matches("(?s).*\\|剑侠情缘江湖礼包\n开服时间:今日\\d\\d:\\d\\d 周.\n\\d+人感兴趣\n\\|.*"));
		App.waitFor(() -> { // the icons come from the stand-in
			View icon = free.getChildAt(1).findViewById(R.id.kf_gameicon);
			// Compares by reference with the shared default Bitmap, so the wait ends only when
			// this row has been given its own loaded icon.
			return ((BitmapDrawable) icon.getBackground()).getBitmap() != QiangHaoActivity.defaulIcon;
		});

		// Clicking the footer asks for the next page; the count goes from 12 to 15, and the footer
		// content turning GONE is checked as the sign that no page is left.
		footer(free).performClick();
		App.waitFor(() -> free.getAdapter().getCount() == 15);
		assertTrue(rows(free).contains("|龙印新手礼包\n"));
		assertTrue(rows(free).contains("|天龙诀开服礼包\n"));
		assertEquals(View.GONE, footer(free).findViewById(R.id.xlistview_footer_content).getVisibility());

		// gonghui_btn switches to the limited tab, whose qhsclist loads on its own; its rows carry
		// an extra price line.
		qh.findViewById(R.id.gonghui_btn).performClick();
		final ListView limited = (ListView) qh.findViewById(R.id.qhsclist);
		App.waitFor(() -> limited.getAdapter().getCount() == 7);
		assertTrue(rows(limited).matches("(?s).*\\|龙印至尊礼包\n开服时间:今日\\d\\d:\\d\\d 周.\n需熊猫币：20\n\\d+人感兴趣\n\\|.*"));
		assertEquals(View.GONE, footer(limited).findViewById(R.id.xlistview_footer_content).getVisibility());
	}

	/** Rows are reused as the list scrolls: a paid row keeps its price, an ended row opens nothing. */
	@Test
	public void scrolledRowsShowTheirOwnEntry() throws Exception {
		final ListView free = (ListView) qh.findViewById(R.id.freeqhlist);
		App.waitFor(() -> free.getAdapter().getCount() == 12);
		footer(free).performClick();
		App.waitFor(() -> free.getAdapter().getCount() == 15);
		// Selecting each position in turn makes the ListView rebind recycled row views to other
		// entries; waitFor(() -> true) only lets the looper run layout between steps.
		for (int p = 0; p < 15; p++) {
			free.setSelection(p);
			App.waitFor(() -> true);
		}
		shown(free, "天龙诀开服礼包").performClick();
		App.waitFor(() -> true);
		// No activity was started, so the ended entry's row ignored the tap even after its view
		// had been reused.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		qh.findViewById(R.id.gonghui_btn).performClick();
		final ListView limited = (ListView) qh.findViewById(R.id.qhsclist);
		App.waitFor(() -> limited.getAdapter().getCount() == 7);
		// Scrolling back up from 5 makes rows that showed free entries get rebound to paid ones,
		// whose price must follow them.
		for (int p : new int[] {5, 4, 3, 2, 1, 0}) {
			limited.setSelection(p);
			App.waitFor(() -> true);
		}
		assertTrue(App.texts(shown(limited, "龙印传奇VIP礼包")).contains("需熊猫币：30"));
	}

	@Test
	public void grabbingAnOpenEntryShowsCopiesAndSavesItsCode() throws Exception {
		SameQHInfoActivity info = open("龙印双线4服礼包");
		assertTrue(App.texts(info.getWindow().getDecorView())
				.contains("龙印双线4服礼包\n类型：角色扮演\n题材：玄幻\n大小：35M\n画面：2D\n"));
		WebView description = (WebView) info.findViewById(R.id.gamedes_context);
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<h3>龙印</h3>"));

		AlertDialog dialog = grab(info);
		// TimeData.cardinfo holds the code the grab returned; the dialog, the clipboard and the
		// first saved row in DBHelper are all checked against it.
		String code = TimeData.getInstance().cardinfo;
		assertTrue(code.startsWith("XM502-"));
		assertEquals("卡号已经复制到剪切版！请立即激活！", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("卡号：" + code + "\n"));
		assertEquals(code, clipboard());
		assertEquals(code, new DBHelper(info).findCunHaoAll().get(0).getCardinfo());
		assertEquals("龙印双线4服礼包", new DBHelper(info).findCunHaoAll().get(0).getGamename());
	}

	/** A batch run out, a second grab of a once-per-device batch and a paid batch (30 coins to start). */
	@Test
	public void grabRulesSoldOutPastTheCountAndPaidEntries() throws Exception {
		// The first grab of this batch succeeds; its code, read back from the clipboard, shows
		// that the refusals below never overwrite the clipboard.
		press(grab(open("龙印双线4服礼包")), DialogInterface.BUTTON_NEGATIVE);
		String code = clipboard();

		AlertDialog dialog = grab(open("神仙道88服礼包"));
		assertEquals("已抢光！", shadowOf(dialog).getMessage().toString());
		assertFalse(String.valueOf(shadowOf(dialog).getTitle()).contains("复制"));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(code, clipboard());

		dialog = grab(open("龙印双线4服礼包"));
		assertEquals("抢号超过指定次数！", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(code, clipboard());
		// Still one saved code: neither the sold-out nor the over-the-count grab saves anything.
		assertEquals(1, new DBHelper(qh).findCunHaoAll().size());

		qh.findViewById(R.id.gonghui_btn).performClick();
		final ListView limited = (ListView) qh.findViewById(R.id.qhsclist);
		App.waitFor(() -> limited.getAdapter().getCount() == 7);
		SameQHInfoActivity info = open(limited, "龙印至尊礼包");
		dialog = grab(info);
		// The start balance is 30 and this entry costs 20, so the coin text reads 30 − 20 = 10.
		assertTrue(TimeData.getInstance().cardinfo.startsWith("XM601-"));
		assertEquals("10", App.texts(info.findViewById(R.id.cointv)).trim());
		assertEquals("获取熊猫币", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// For a paid grab the positive button is 获取熊猫币 and leads to XMCoinActivity.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.getCurrentActivity() instanceof XMCoinActivity);
	}

	@Test
	public void aPaidEntryFoundBySearchCostsItsCoins() throws Exception {
		// The search results are scrolled to the row priced 20, and its gotogamedes view opens the
		// page; the balance then goes from 30 to 10 as in the list path.
		SameQHInfoActivity info = open(scrollTo(search("龙印至尊"), "需熊猫币：20").findViewById(R.id.gotogamedes));
		grab(info);
		assertEquals("10", App.texts(info.findViewById(R.id.cointv)).trim());
	}

	@Test
	public void sameGameTabPagesThroughAllTheGamesEntries() throws Exception {
		final ListView same = sameGameTab(12);
		footer(same).performClick();
		// later(100) moves the looper clock forward on each poll so delayed posts run; the 11
		// other batches plus the 2 extra rows give 13, against min(11, 9) + 2 = 11 before the
		// footer click.
		App.waitFor(() -> { later(100); return same.getAdapter().getCount() == 11 + 2; });
	}

	@Test
	public void sameGameTabRecycledEndedRowShowsItsPriceAndOpensNothing() throws Exception {
		ListView same = sameGameTab(12);
		// Scrolling from 10 back to 0 makes the ended, paid 龙将礼包1 appear in a recycled row view.
		for (int p = 10; p >= 0; p--) {
			same.setSelection(p);
			App.waitFor(() -> true);
		}
		assertTrue(App.texts(shown(same, "龙将礼包1\n")).contains("需熊猫币：5"));
		shown(same, "龙将礼包1\n").performClick();
		App.waitFor(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Icons read from the device stay on the same-game tab's own rows, not on the openings'. */
	@Test
	public void sameGameTabLeavesTheOpeningsIconsAlone() throws Exception {
		// The hot openings are loaded first so that kaifulist holds icons before the same-game tab
		// reads its own.
		MainActivity.mHost.setCurrentTabByTag("KF");
		App.waitFor(() -> true);
		main.getCurrentActivity().findViewById(1001).performClick(); // the hot openings
		App.waitFor(() -> TimeData.getInstance().kaifulist.size() > 4);
		MainActivity.mHost.setCurrentTabByTag("QH");
		open("龙印双线4服礼包");
		lastPage.findViewById(R.id.radio_button1).performClick();
		final ListView same = (ListView) lastPage.getCurrentActivity().findViewById(R.id.freeqhlist);
		App.waitFor(() -> { later(100); return same.getAdapter().getCount() == 4; });
		Bitmap icon = ((BitmapDrawable) shown(same, "龙印新手礼包").findViewById(R.id.kf_gameicon).getBackground()).getBitmap();
		for (KaiFuMessage opening : TimeData.getInstance().kaifulist) {
			// An opening of another game must never share this row's Bitmap object; openings of 龙印
			// itself may.
			assertTrue("龙印".equals(opening.getGamename()) || opening.getGameicon() != icon);
		}
	}

	/** Volume and other keys are the system's on the code tab, an entry's page and the saved codes. */
	@Test
	public void keysOtherThanBackAreLeftToTheSystem() throws Exception {
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// false means the activity did not consume the key, so it passes on to the system.
		assertFalse(qh.dispatchKeyEvent(volume));
		assertFalse(open("龙印双线4服礼包").dispatchKeyEvent(volume));
		MainActivity.mHost.setCurrentTabByTag("CUNHAO");
		App.waitFor(() -> true);
		assertFalse(main.getCurrentActivity().dispatchKeyEvent(volume));
	}

	@Test
	public void serversTabScrolledBackShowsTheComingServersAlarm() throws Exception {
		// Only two batches are added here, enough to open a 龙将 entry page; its servers tab is what
		// is checked.
		sameGameTab(2);
		lastPage.findViewById(R.id.radio_button2).performClick();
		final ListView servers = (ListView) lastPage.getCurrentActivity().findViewById(R.id.qhkflist);
		App.waitFor(() -> { later(100); return servers.getAdapter().getCount() == 10 + 2; });
		// Scrolling back from 10 rebinds a reused row to 电信2服, whose alarm button must still be
		// visible.
		for (int p = 10; p >= 0; p--) {
			servers.setSelection(p);
			App.waitFor(() -> true);
		}
		assertEquals(View.VISIBLE, shown(servers, "电信2服").findViewById(R.id.setnotice).getVisibility());
	}

	@Test
	public void entryPageDownloadsTheGameByItsName() throws Exception {
		open("龙印双线4服礼包").findViewById(R.id.xiazai).performClick();
		// The download tap starts a service, and its name extra carries the game name, not the
		// entry name.
		assertEquals("龙印", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("name"));
	}

	@Test
	public void entryPageListsTheGamesOtherCodesAndServersWithAlarms() throws Exception {
		open("龙印双线4服礼包");
		QiangHaoInfoMainActivity page = lastPage;
		page.findViewById(R.id.radio_button1).performClick();
		final ListView same = (ListView) page.getCurrentActivity().findViewById(R.id.freeqhlist);
		App.waitFor(() -> { later(100); return same.getAdapter().getCount() == 4; });
		String rows = rows(same);
		assertTrue(rows.contains("|龙印新手礼包\n"));
		assertTrue(rows.matches("(?s).*\\|龙印至尊礼包\n开服时间:今日\\d\\d:\\d\\d 周.*"));
		assertTrue(rows.contains("需熊猫币：20\n"));
		// The same-game tab lists the game's other entries and leaves out the one whose page is
		// open.
		assertFalse(rows.contains("龙印双线4服礼包"));
		scrollTo(same, "龙印至尊礼包").performClick();
		SameQHInfoActivity paid = (SameQHInfoActivity) App.next();
		App.waitFor(() -> App.texts(paid.findViewById(R.id.gamedes_name)).contains("龙印至尊礼包"));
		grab(paid);
		// The grab on the paid page costs 20 of the 30 coins, leaving 10 in TimeData.xmcoin.
		assertEquals(10, TimeData.getInstance().xmcoin);

		page.findViewById(R.id.radio_button2).performClick();
		final QH_KF_InfoActivity kf = (QH_KF_InfoActivity) page.getCurrentActivity();
		final ListView servers = (ListView) kf.findViewById(R.id.qhkflist);
		App.waitFor(() -> { later(100); return servers.getAdapter().getCount() == 7; });
		assertTrue(rows(servers).matches("(?s).*\\|双线3服\n今日10:00 周.\n\\|.*"));
		View row = scrollTo(servers, "双线5服");
		row.findViewById(R.id.setnotice).performClick();
		AlarmManager alarms = (AlarmManager) kf.getSystemService(Context.ALARM_SERVICE);
		long kftime = TimeData.getInstance().mylovelist.get(0).getKftime();
		// kftime is in seconds and befortime in minutes, so the alarm is due befortime minutes
		// before opening; for example kftime 1000 and befortime 5 give 1,000,000 − 300,000 =
		// 700,000 ms.
		assertEquals(kftime * 1000 - TimeData.getInstance().befortime * 60000L,
				shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		assertEquals(1, kf.mylovedb.findMyloveAll().size());

		// A second tap on a server already followed does not toggle at once but asks for
		// confirmation; confirming drops both the scheduled alarm and the mylovedb row.
		row.findViewById(R.id.setnotice).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认取消定闹吗？", shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals(0, kf.mylovedb.findMyloveAll().size());
	}

	@Test
	public void aServerFollowedOnAnEarlierVisitIsUnfollowedAndFollowedAgain() throws Exception {
		// The first visit follows 双线5服, so the page opened by the second serversRow call must read
		// that from the database.
		serversRow("双线5服").findViewById(R.id.setnotice).performClick();
		View row = serversRow("双线5服"); // the entry's page opened again: its rows are new
		row.findViewById(R.id.setnotice).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// After the cancel the same row's state has switched back, so this tap follows again,
		// leaving one alarm and one stored row.
		row.findViewById(R.id.setnotice).performClick(); // sets the alarm again, asks nothing
		QH_KF_InfoActivity kf = (QH_KF_InfoActivity) lastPage.getCurrentActivity();
		assertNotNull(shadowOf((AlarmManager) kf.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertEquals(1, kf.mylovedb.findMyloveAll().size());
	}

	/** Opens 龙印双线4服礼包's page on its servers tab; the server's row. */
	View serversRow(String funame) throws Exception {
		open("龙印双线4服礼包");
		lastPage.findViewById(R.id.radio_button2).performClick();
		final ListView servers = (ListView) lastPage.getCurrentActivity().findViewById(R.id.qhkflist);
		App.waitFor(() -> { later(100); return servers.getAdapter().getCount() == 7; });
		return scrollTo(servers, funame);
	}

	@Test
	public void subscribingAndUnsubscribingChangeTheSubscriptionTabAndPushTags() throws Exception {
		qh.findViewById(R.id.dingyue_btn).performClick();
		final ListView subs = tabList(QiangHaoActivity.ShouCangAdapter.class);
		App.waitFor(() -> subs.getAdapter().getCount() == 4);
		// The seeded subscriptions give 4 rows, 龙印 first, and the push tags start as the two
		// matching tags.
		assertTrue(rows(subs).matches("(?s).*\\|龙印\n订阅时间:\\d{4}-\\d\\d-\\d\\d\n删除\n\\|梦幻西游记\n.*"));
		assertEquals(new HashSet<String>(Arrays.asList("yxq1", "yxq6")), JPushInterface.tags);

		open("倚天屠龙光明顶礼包");
		lastPage.findViewById(R.id.shoucang).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(App.texts(ask.getWindow().getDecorView()).contains("是否订阅该游戏？"));
		ask.findViewById(R.id.dia_bind).performClick();
		// Confirming with dia_bind adds a fifth row, and the tag set gains yxq13.
		App.waitFor(() -> subs.getAdapter().getCount() == 5);
		assertEquals("订阅成功！开服前会提醒您", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(subs).contains("|倚天屠龙\n"));
		assertEquals(new HashSet<String>(Arrays.asList("yxq1", "yxq6", "yxq13")), JPushInterface.tags);

		scrollTo(subs, "龙印").findViewById(R.id.shanchu).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(App.texts(dialog.getWindow().getDecorView()).contains("是否取消订阅该游戏？"));
		dialog.findViewById(R.id.dia_bind).performClick();
		// Unsubscribing from 龙印 removes its row and yxq1, leaving yxq6 and yxq13.
		App.waitFor(() -> subs.getAdapter().getCount() == 4);
		assertEquals("取消订阅成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(rows(subs).contains("|龙印\n"));
		assertEquals(new HashSet<String>(Arrays.asList("yxq6", "yxq13")), JPushInterface.tags);
	}

	@Test
	public void savedCodesAreListedCopiedAndDeletedAfterConfirm() throws Exception {
		DBHelper db = new DBHelper(qh);
		// Codes are written straight into DBHelper, so the saved tab must read the database rather
		// than remember grabs.
		db.insertCunHao(card("龙印双线4服礼包", "XM502-AAAA"));
		db.insertCunHao(card("龙印至尊礼包", "XM601-BBBB"));

		qh.findViewById(R.id.cunhao_btn).performClick();
		ListView saved = tabList(QiangHaoActivity.CunHaoAdapter.class);
		// The code inserted last is listed first.
		assertTrue(rows(saved).contains("|龙印至尊礼包\n激活码：XM601-BBBB\n复制\n删除\n|龙印双线4服礼包\n激活码：XM502-AAAA\n复制\n删除\n|"));
		scrollTo(saved, "XM502-AAAA").findViewById(R.id.fuzhi).performClick();
		AlertDialog copied = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("复制成功！", shadowOf(copied).getMessage().toString());
		press(copied, DialogInterface.BUTTON_POSITIVE);
		assertEquals("XM502-AAAA", clipboard());

		scrollTo(saved, "XM601-BBBB").findViewById(R.id.shanchu).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除?", shadowOf(confirm).getMessage().toString());
		// The negative button cancels the delete: both rows stay in the database.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, db.findCunHaoAll().size());
		scrollTo(saved, "XM601-BBBB").findViewById(R.id.shanchu).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(rows(saved).contains("XM601-BBBB"));
		assertEquals(1, db.findCunHaoAll().size());

		// The saved-codes tab of the main host reads the same database, so it shows only the code
		// left after the delete on the code screen.
		MainActivity.mHost.setCurrentTabByTag("CUNHAO");
		App.waitFor(() -> true);
		CunHaoActivity box = (CunHaoActivity) main.getCurrentActivity();
		ListView list = (ListView) box.findViewById(android.R.id.list);
		assertTrue(rows(list).contains("|龙印双线4服礼包\n激活码：XM502-AAAA\n"));
		assertFalse(rows(list).contains("XM601-BBBB"));
		scrollTo(list, "XM502-AAAA").findViewById(R.id.shanchu).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db.findCunHaoAll().size());
	}

	// ---- steps a user takes ----

	QiangHaoInfoMainActivity lastPage;

	/** Taps the entry in the free list and waits for its page's game info. */
	SameQHInfoActivity open(String name) throws Exception {
		final ListView free = (ListView) qh.findViewById(R.id.freeqhlist);
		// More than 10 rows means the first page has arrived before a row is searched for.
		App.waitFor(() -> free.getAdapter().getCount() > 10);
		return open(free, name);
	}

	SameQHInfoActivity open(ListView list, String name) throws Exception {
		return open(scrollTo(list, name));
	}

	SameQHInfoActivity open(View tap) throws Exception {
		tap.performClick();
		// App.next() gives the activity the tap started; the page hosts SameQHInfoActivity as its
		// current child.
		lastPage = (QiangHaoInfoMainActivity) App.next();
		final SameQHInfoActivity info = (SameQHInfoActivity) lastPage.getCurrentActivity();
		// The type label 类型： is 3 characters, so a longer text means the game info has been filled
		// in.
		App.waitFor(() -> App.texts(info.findViewById(R.id.gamedes_leixing)).length() > 3);
		return info;
	}

	/**
	 * Batches built by sameGameTab; batches() adds and removes exactly these objects.
	 */
	final List<JSONObject> added = new ArrayList<JSONObject>();

	/** Puts the test's own batches first in the stand-in's, or takes them away. */
	void batches(boolean add) {
		// Reads the server's private backend and its codes list by reflection and edits them while
		// holding the backend's monitor.
		Object backend = ReflectionHelpers.getField(App.server, "backend");
		synchronized (backend) {
			List<JSONObject> codes = ReflectionHelpers.getField(backend, "codes");
			if (add) {
				// Inserting at index 0 puts the added batches on the first page of the free list.
				codes.addAll(0, added);
			} else {
				codes.removeAll(added);
			}
		}
	}

	/**
	 * Adds n batches of 龙将 (no batch in the seed data; 10 past servers and one coming) for this
	 * test, 龙将礼包1 ended and paid (5 coins), finds 龙将礼包2 and opens its same-game tab.
	 */
	ListView sameGameTab(int n) throws Exception {
		// kftime is written in seconds, so the current time is divided by 1000.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 1; i <= n; i++) {
			added.add(new JSONObject().put("id", 700 + i).put("game", 3).put("gamename", "龙将礼包" + i)
					.put("kind", "free").put("coins", 0).put("kftime", now).put("count", 9).put("limit", 1)
					.put("handed", 0));
		}
		// Only the first batch ends, 60 seconds ago, and costs 5 coins; the rest stay free and
		// open.
		added.get(0).put("end", now - 60).put("coins", 5);
		batches(true);
		// 龙将礼包2 is reached through search because the free list may page it out of view.
		open(scrollTo(search("龙将礼包2"), "龙将礼包2").findViewById(R.id.gotogamedes));
		lastPage.findViewById(R.id.radio_button1).performClick();
		final ListView same = (ListView) lastPage.getCurrentActivity().findViewById(R.id.freeqhlist);
		// The tab leaves out the opened batch and shows at most 9 on its first page, plus 2 extra
		// rows: n = 12 gives 11 and n = 2 gives 3.
		App.waitFor(() -> { later(100); return same.getAdapter().getCount() == Math.min(n - 1, 9) + 2; });
		return same;
	}

	/** Searches from the code tab; the result list. */
	ListView search(String key) throws Exception {
		qh.findViewById(R.id.kf_search).performClick();
		// The search screen is the activity started by kf_search.
		Activity search = App.next();
		((EditText) search.findViewById(R.id.search_EditText)).setText(key);
		search.findViewById(R.id.search_button).performClick();
		final ListView list = (ListView) search.findViewById(R.id.searchlist);
		App.waitFor(() -> list.getVisibility() == View.VISIBLE);
		return list;
	}

	/** Taps 立即抢号 and waits for the result dialog, after the chest has opened. */
	static AlertDialog grab(SameQHInfoActivity info) throws Exception {
		// The previous latest dialog is kept so that the wait ends only on a dialog shown by this
		// tap.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		info.findViewById(R.id.qianghao).performClick();
		App.waitFor(() -> {
			// Moving the clock 100 ms per poll lets the chest's delayed steps run before the
			// result dialog appears.
			later(100);
			return ShadowAlertDialog.getLatestAlertDialog() != before;
		});
		// The chest background must be gone by the time the result dialog shows.
		assertEquals(View.GONE, info.findViewById(R.id.all_qh_bg).getVisibility());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog; its listener runs on the main looper. */
	static void press(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		// Lets the listener posted by the click run before the test checks its effects.
		App.waitFor(() -> true);
	}

	static void later(int ms) {
		// Moves the main looper's clock forward so that posts delayed by up to ms run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String clipboard() {
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// null when nothing has been copied yet.
		return clip.hasPrimaryClip() ? String.valueOf(clip.getText()) : null;
	}

	static CardNum card(String gamename, String code) {
		CardNum c = new CardNum();
		c.setGamename(gamename);
		c.setCardinfo(code);
		return c;
	}

	/** The list of the code screen's subscription or saved tab (both pages are the same layout). */
	ListView tabList(Class<?> adapter) {
		ViewPager pager = (ViewPager) qh.findViewById(R.id.qhvpager);
		// Both tabs use the same layout and id, so the wrapped adapter's class tells them apart;
		// header or footer views make the adapter a HeaderViewListAdapter.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.chlist);
			if (list != null && list.getAdapter() != null
					&& adapter.isInstance(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())) {
				return list;
			}
		}
		// Fails the test when neither page of the pager holds a list with that adapter.
		throw new AssertionError("no list of " + adapter);
	}

	static View footer(ListView list) {
		ListAdapter a = list.getAdapter();
		// Builds a new view for the last position with no convertView; clicks on it reach whatever
		// listener getView sets.
		return a.getView(a.getCount() - 1, null, list);
	}

	/** Each row's texts, "|" before each. */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each position is rendered with a null convertView, so rows off screen are included
			// and recycling plays no part; two rows give "|a|b".
			s.append("|").append(App.texts(a.getView(i, null, list)));
		}
		return s.toString();
	}

	static int position(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// The first matching position wins, so the text should be unique in the list.
			if (App.texts(a.getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	/** Scrolls the list to the row showing the text and returns that row. */
	static View scrollTo(ListView list, String text) throws Exception {
		// Selecting the position only brings it on screen; the row is then looked up among the
		// attached children.
		list.setSelection(position(list, text));
		App.waitFor(() -> true);
		return shown(list, text);
	}

	/** The row on screen showing the text. */
	static View shown(ListView list, String text) {
		// Only attached children are searched, so the result is the recycled view as currently
		// bound.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (App.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not on screen");
	}
}
