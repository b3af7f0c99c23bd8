/*
 * Robolectric tests of the KF tab's three pages and of a game's page, together with helpers that
 * the alarm tests also import. Tests open screens through MainActivity, wait with waitRows until a
 * list holds a given number of rows, pull the list up to load the next page, and compare row text
 * with data in TimeData. Every list carries a header row and a footer row, so row, waitRows and
 * pullUp shift positions by one or count two extra. at builds times relative to today so that the
 * day labels stay predictable.
 */
package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.quaberio.dto.KaiFuMessage;
import com.quaberio.model.GameNews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The KF tab's three pages and a game's page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpeningsAndGamePagesTest {
	@Before
	public void setUp() throws Exception {
		App.reset();
	}

	@Test
	public void kfTabListsOpeningsPagesOnPullUpAndUnfollows() throws Exception {
		// Servers followed in an earlier session, one of them opened already.
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// One follow opened six days ago and one opens in three days, so the follows page has to
		// mark only the first one as opened.
		db.insertMylove(OpeningAlarmsTest.follow(1002, "双线2服", at(-6, 10)));
		db.insertMylove(OpeningAlarmsTest.follow(1005, "双线5服", at(3, 10)));

		YouXikfActivity kf = kfTab();
		ListView first = (ListView) kf.manager.getActivity("View0").findViewById(R.id.kflist);
		// Page 0 shows 10 openings and a pull brings it to 14. Each time, every row's day label
		// has to match sfkflist.
		waitRows(first, 10);
		assertDays(first, TimeData.getInstance().sfkflist);
		pullUp(first);
		waitRows(first, 14);
		assertDays(first, TimeData.getInstance().sfkflist);

		kf.findViewById(1001).performClick(); // the page tabs' radio ids are 1000 + page
		ListView hot = (ListView) kf.manager.getActivity("View1").findViewById(R.id.kflist);
		waitRows(hot, 20);
		assertDays(hot, TimeData.getInstance().kaifulist);
		pullUp(hot);
		waitRows(hot, 33); // every opening from today: 13 PC, 20 mobile
		// With every opening loaded, the footer's content is hidden, so no further pull is
		// offered.
		assertEquals(View.GONE, hot.findViewById(R.id.xlistview_footer_content).getVisibility());

		kf.findViewById(1002).performClick();
		App.waitFor(() -> true);
		MyLoveList mine = (MyLoveList) kf.manager.getActivity("View2");
		ListView follows = (ListView) mine.findViewById(R.id.mylovelist);
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A past opening shows 已开服！ before its date; a future one shows only the date.
		assertEquals("龙印\n双线2服\n已开服！" + date.format(at(-6, 10) * 1000) + "\n", texts(row(follows, 0)));
		assertEquals("龙印\n双线5服\n" + date.format(at(3, 10) * 1000) + "\n", texts(row(follows, 1)));
		row(follows, 1).findViewById(R.id.setnotice).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认取消定闹吗？", Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRows(follows, 1);
		// Deleting row 1 leaves only 双线2服 in the database.
		assertEquals("双线2服", db.findMyloveAll().get(0).getFuname());
		assertEquals(1, db.findMyloveAll().size());
	}

	@Test
	public void gamePageShowsDetailsScreenshotsGuidesAndNewsArticles() throws Exception {
		YouXikfActivity kf = kfTab();
		kf.findViewById(1001).performClick();
		ListView hot = (ListView) kf.manager.getActivity("View1").findViewById(R.id.kflist);
		waitRows(hot, 20);
		row(hot, "龙印").performClick();
		final KaiFuMainActivity game = (KaiFuMainActivity) App.next();

		final Activity info = game.getCurrentActivity();
		// The header fills in after loading, so the test waits for its size field before it reads
		// all the fields.
		App.waitFor(() -> App.texts(info.getWindow().getDecorView()).contains("大小：35M"));
		String header = App.texts(info.getWindow().getDecorView());
		assertTrue(header, header.contains("龙印\n类型：角色扮演\n题材：玄幻\n大小：35M\n画面：2D\n"));
		WebView description = (WebView) info.findViewById(R.id.gamedes_context);
		// The description reaches the WebView as HTML through loadDataWithBaseURL, so that data is
		// searched.
		assertTrue(Shadows.shadowOf(description).getLastLoadDataWithBaseURL().data.contains("东方玄幻网页游戏"));
		Gallery screenshots = (Gallery) info.findViewById(R.id.gallery);
		App.waitFor(() -> screenshots.getChildCount() > 0);
		assertEquals(3, screenshots.getCount());
		// Tapping screenshot 0 opens ShowBigImage with the same three images.
		screenshots.performItemClick(screenshots.getChildAt(0), 0, 0);
		Activity big = App.next();
		assertEquals(ShowBigImage.class, big.getClass());
		assertEquals(3, ((Gallery) big.findViewById(R.id.gallery)).getCount());

		game.findViewById(R.id.kaifu_gonglue).performClick();
		ListView guides = (ListView) game.getCurrentActivity().findViewById(android.R.id.list);
		waitRows(guides, 10);
		pullUp(guides);
		// The guides go from 10 to 11 rows after the pull, and the news below goes from 10 to 12.
		waitRows(guides, 11);
		assertArticle(guides, TimeData.getInstance().gongluelist.get(0), "龙印新手入门：1-30级快速升级");

		game.findViewById(R.id.kaifu_xinwen).performClick();
		ListView news = (ListView) game.getCurrentActivity().findViewById(android.R.id.list);
		waitRows(news, 10);
		pullUp(news);
		waitRows(news, 12);
		assertArticle(news, TimeData.getInstance().xinwenlist.get(0), "龙印双线3服今日10点火爆开启");
	}

	/** Taps the first row; the article opens with its title and date, its HTML from the stand-in. */
	static void assertArticle(ListView list, GameNews item, String title) throws Exception {
		assertTrue(texts(row(list, 0)).startsWith(title));
		// Position 1 is the first data row, because the header is at 0.
		list.performItemClick(row(list, 0), 1, 1);
		Activity article = App.next();
		assertEquals(title, ((TextView) article.findViewById(R.id.xinwen_title)).getText().toString());
		// The item time is in Unix seconds, so it is multiplied by 1000 before formatting.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(item.getTime() * 1000),
				((TextView) article.findViewById(R.id.xinwen_time)).getText().toString());
		WebView web = (WebView) article.findViewById(R.id.webview);
		// The article HTML loads later, so the test waits for the WebView's first
		// loadDataWithBaseURL.
		App.waitFor(() -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>" + title + "</h3>"));
	}

	static YouXikfActivity kfTab() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		// Tag KF holds YouXikfActivity, which is read as the current activity after the switch.
		MainActivity.mHost.setCurrentTabByTag("KF");
		App.waitFor(() -> true);
		return (YouXikfActivity) main.getCurrentActivity();
	}

	/** Unix seconds of hour h, d days from today. */
	static long at(int d, int h) {
		// Uses local time, so at(1, 10) is tomorrow at 10:00:00. The milliseconds are never
		// cleared, but the division by 1000 drops them.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** Each row says its opening's day: 今日 / 明日 with the hour, or the date; and the weekday. */
	static void assertDays(ListView list, List<KaiFuMessage> rows) {
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		for (int i = 0; i < rows.size(); i++) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(rows.get(i).getKftime() * 1000);
			String day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			String hour = new SimpleDateFormat("HH:mm").format(c.getTime());
			// Only the day of year is compared. An opening today at 10:00 reads 今日10:00, one
			// tomorrow reads 明日10:00, and any other day shows its yyyy-MM-dd date.
			if (c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				day = "今日" + hour;
			} else if (c.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
				day = "明日" + hour;
			}
			String text = texts(row(list, i));
			// Row i has to start with the game name, a newline, 开服时间:, the day label and then 周
			// for the weekday.
			assertTrue(text, text.startsWith(rows.get(i).getGamename() + "\n开服时间:" + day + " 周"));
		}
	}

	static String texts(View row) {
		// Removes the 取消 and 下载 button labels, so a row's text is the same whichever buttons it
		// shows.
		return App.texts(row).replace("取消\n", "").replace("下载\n", "");
	}

	/** The row the list shows at position (0 = first row under the pull-down header). */
	static View row(ListView list, int position) {
		// The header is adapter position 0, so position + 1 is used. The view is built fresh, not
		// taken from the screen.
		return list.getAdapter().getView(position + 1, null, list);
	}

	static View row(ListView list, String gamename) {
		// Scans data rows 1 through count − 2 and returns the first one whose first line is
		// gamename.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (App.texts(row).startsWith(gamename + "\n")) {
				return row;
			}
		}
		throw new AssertionError(gamename);
	}

	/** Lets a frame pass: the views lay out what changed. */
	static void frame() {
		// Runs the main looper's tasks that fall due within the next 100 ms.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void waitRows(final ListView list, final int n) throws Exception {
		// The count is n data rows plus the header and the footer. A list that has no adapter yet
		// counts as not ready.
		App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n + 2);
	}

	/** Scrolls to the end of the list and drags it further up, as a user pulls for more. */
	static void pullUp(final ListView list) throws Exception {
		// count − 2 is the last data row. Waiting until the last visible position is count − 1
		// puts the footer on screen before the drag.
		list.setSelection(list.getCount() - 2);
		frame();
		App.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		// The gesture goes down 5 px above the list's bottom, then makes ten moves 30 px higher
		// each at 10 ms steps, and lifts 300 px above the start at 200 ms.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2;
		float y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 300, 0));
	}
}
