/*
 * Robolectric tests for the lottery wheel and for WeChat sharing, using seed(), text() and
 * dialog() from CoinsAndTasksTest. setUp resets App, keeps the seed's lottery object as a JSON
 * string and clears WXAPIFactory.lastReq, and tearDown puts the lottery back from that string, so
 * edits to weights, free_times and isopen stay within one test. openLottery opens the wheel from
 * the main screen once the balance has loaded, and turn waits out the draw. A share is completed
 * by starting WXEntryActivity with an ERRCODE extra, 0 for success and -2 for cancel.
 */
package com.quaberio.alarm;

import static com.quaberio.alarm.CoinsAndTasksTest.dialog;
import static com.quaberio.alarm.CoinsAndTasksTest.seed;
import static com.quaberio.alarm.CoinsAndTasksTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quaberio.alarm.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LotteryAndSharingTest {
	private String lottery;

	@Before
	public void setUp() throws Exception {
		App.reset();
		// Kept as a string because tests change the live JSONObject in seed() in place.
		lottery = seed().getJSONObject("lottery").toString();
		WXAPIFactory.lastReq = null;
	}

	@After
	public void tearDown() throws Exception {
		seed().put("lottery", new JSONObject(lottery));
	}

	private static Activity openLottery() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		final Activity qh = main.getCurrentActivity();
		// 30 is the starting balance, so the coins have loaded before the lottery is opened.
		App.waitFor(() -> "30".equals(text(qh, R.id.cointv)));
		qh.findViewById(R.id.goto_lt).performClick();
		final Activity lt = App.next();
		// lottery_text8 shows 奖品 until the prizes have been filled in.
		App.waitFor(() -> !"奖品".equals(text(lt, R.id.lottery_text8)));
		return lt;
	}

	/** The reply to the draw arrives, then the wheel turns to its stop: the dialog after before. */
	private static Dialog turn(Dialog before) throws Exception {
		final long t = System.currentTimeMillis();
		// Polls the wall clock, not the looper clock, so more than one real second passes before
		// the looper is pushed 30 seconds ahead and the wheel's delayed steps all run.
		App.waitFor(() -> System.currentTimeMillis() - t > 1000);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		return dialog(before);
	}

	@Test
	public void lotteryDrawsFreeThenPaidAndRefusesWhatTheCoinsDoNotCover() throws Exception {
		// the operator's wheel pays only its fifth prize, "10熊猫币"
		JSONArray prizes = seed().getJSONObject("lottery").getJSONArray("prizes");
		for (int i = 0; i < prizes.length(); i++) {
			// Weight 1 only at index 4, so every draw stops on the fifth cell, lottery_id5.
			prizes.getJSONObject(i).put("weight", i == 4 ? 1 : 0);
		}
		Activity lt = openLottery();
		assertEquals("1熊猫币", text(lt, R.id.lottery_text1));
		assertEquals("10熊猫币", text(lt, R.id.lottery_text5));
		assertEquals("100熊猫币", text(lt, R.id.lottery_text8));
		assertEquals("您还剩下1次免费抽奖机会", text(lt, R.id.lottery_num));
		assertEquals("当前熊猫币：30", text(lt, R.id.lottery_coinnow));

		lt.findViewById(R.id.lottery_go).performClick();
		Dialog won = turn(null);
		assertEquals("恭喜您抽到10个熊猫币", text(won, R.id.dialog_text));
		// Only cell 5 has the little_bingo background, the other seven little_normal.
		for (int i = 1; i <= 8; i++) {
			int cell = lt.getResources().getIdentifier("lottery_id" + i, "id", lt.getPackageName());
			int bg = Shadows.shadowOf(lt.findViewById(cell).getBackground()).getCreatedFromResId();
			assertEquals("cell " + i, i == 5 ? R.drawable.little_bingo : R.drawable.little_normal, bg);
		}
		// The free draw costs nothing: 30 + 10 = 40, and the free count drops from 1 to 0.
		assertEquals("当前熊猫币：40", text(lt, R.id.lottery_coinnow));
		assertEquals("您还剩下0次免费抽奖机会", text(lt, R.id.lottery_num));
		won.findViewById(R.id.dia_bind).performClick();
		App.waitFor(() -> TimeData.getInstance().xmcoin == 40);

		lt.findViewById(R.id.lottery_go).performClick();
		Dialog mul = ShadowDialog.getLatestDialog();
		assertEquals("您将花费10熊猫币进行抽奖", text(mul, R.id.muldia_text));
		mul.findViewById(R.id.muljia).performClick();
		// One press of muljia doubles the stake from 10 to 20.
		assertEquals("您将花费20熊猫币进行抽奖", text(mul, R.id.muldia_text));
		mul.findViewById(R.id.dia_bind).performClick();
		// The stake is deducted before the wheel turns: 40 − 20 = 20.
		assertEquals("当前熊猫币：20", text(lt, R.id.lottery_coinnow));
		Dialog paid = turn(won);
		// The 10-coin prize at a doubled stake pays 20, bringing the balance back to 40.
		assertEquals("恭喜您抽到20个熊猫币", text(paid, R.id.dialog_text));
		assertEquals("当前熊猫币：40", text(lt, R.id.lottery_coinnow));
		paid.findViewById(R.id.dia_bind).performClick();

		lt.findViewById(R.id.lottery_go).performClick();
		mul = ShadowDialog.getLatestDialog();
		mul.findViewById(R.id.muljian).performClick();
		// One press of muljian from the starting 10 shows 90, so the stake wraps round to its top
		// value.
		assertEquals("您将花费90熊猫币进行抽奖", text(mul, R.id.muldia_text));
		mul.findViewById(R.id.dia_bind).performClick();
		assertEquals("您的熊猫币余额不足", text(dialog(mul), R.id.dialog_text));
		// 90 is more than the 40 held, so the draw is refused and the balance is untouched.
		assertEquals(40, TimeData.getInstance().xmcoin);
	}

	@Test
	public void aPaidDrawTheServerRefusesCostsNothing() throws Exception {
		// With no free draws left, the first tap opens the stake dialog.
		seed().getJSONObject("lottery").put("free_times", 0);
		Activity lt = openLottery();
		// meanwhile the operator closes the wheel
		seed().getJSONObject("lottery").put("isopen", false);
		lt.findViewById(R.id.lottery_go).performClick();
		Dialog mul = ShadowDialog.getLatestDialog();
		mul.findViewById(R.id.dia_bind).performClick();
		// The 10-coin stake is taken at once, 30 − 10 = 20, before the server's refusal arrives.
		assertEquals("当前熊猫币：20", text(lt, R.id.lottery_coinnow));
		Dialog refused = turn(mul);
		assertEquals("此功能已关闭！", text(refused, R.id.dialog_text));
		// The refused draw gives the stake back, restoring 30.
		App.waitFor(() -> TimeData.getInstance().xmcoin == 30);
		refused.findViewById(R.id.dia_bind).performClick();
		assertEquals("当前熊猫币：30", text(lt, R.id.lottery_coinnow));
	}

	@Test
	public void closedWheelSaysSo() throws Exception {
		seed().getJSONObject("lottery").put("isopen", false);
		MainActivity main = App.start(MainActivity.class, new Intent());
		main.getCurrentActivity().findViewById(R.id.goto_lt).performClick();
		App.next();
		assertEquals("此功能已关闭！", text(dialog(null), R.id.dialog_text));
	}

	@Test
	public void tellFriendsSharesToWeChatWhoseSuccessPaysAndCancelDoesNot() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		// Waiting for the 30 coins means the share's 3 coins are added to a known balance.
		App.waitFor(() -> TimeData.getInstance().xmcoin == 30);
		MainActivity.mHost.setCurrentTabByTag("SZ");
		Activity sz = main.getCurrentActivity();
		sz.findViewById(R.id.gaosupengyou).performClick();
		App.waitFor(() -> WXAPIFactory.lastReq != null);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// Sharing to a WeChat session sends a web page whose URL is TimeData's baseurl.
		assertEquals(TimeData.getInstance().baseurl, ((com.tencent.mm.sdk.modelmsg.WXWebpageObject) req.message.mediaObject).webpageUrl);

		App.start(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.ERRCODE, 0));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
		assertEquals("恭喜你获得3熊猫币！", text(dialog(null), R.id.dialog_text));
		// A successful share adds 3 coins: 30 + 3 = 33.
		assertEquals(33, TimeData.getInstance().xmcoin);

		WXAPIFactory.lastReq = null;
		sz.findViewById(R.id.gaosupengyou).performClick();
		App.waitFor(() -> WXAPIFactory.lastReq != null);
		Dialog before = ShadowDialog.getLatestDialog();
		App.start(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.ERRCODE, -2));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errcode_cancel), ShadowToast.getTextOfLatestToast());
		App.waitFor(() -> true);
		// A cancelled share shows no new dialog and pays nothing, so the balance stays 33.
		assertTrue(ShadowDialog.getLatestDialog() == before);
		assertEquals(33, TimeData.getInstance().xmcoin);
	}

	@Test
	public void weeklyShareRowPaysEachKindOnceAndTheLogListsEachReward() throws Exception {
		MGameActivity mg = CoinsAndTasksTest.taskHall();
		final ListView week = (ListView) CoinsAndTasksTest.page(mg, "View1").findViewById(R.id.tasklist2);
		final ListView log = (ListView) CoinsAndTasksTest.page(mg, "View2").findViewById(R.id.taskloglist);
		App.waitFor(() -> CoinsAndTasksTest.rows(week).contains("(0/2)"));
		// The weekly row's two shares go first to a session, then to the timeline.
		int[] scenes = { SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline };
		Dialog before = null;
		for (int i = 0; i < 2; i++) {
			WXAPIFactory.lastReq = null;
			// Row 2 of the weekly list is the share task; its view is built fresh for each click.
			week.getAdapter().getView(2, null, week).findViewById(R.id.task_btn).performClick();
			App.waitFor(() -> WXAPIFactory.lastReq != null);
			assertEquals(scenes[i], ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
			App.start(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.ERRCODE, 0));
			before = dialog(before);
			assertEquals("恭喜你获得3熊猫币！", text(before, R.id.dialog_text));
			final String done = "(" + (i + 1) + "/2)";
			App.waitFor(() -> CoinsAndTasksTest.rows(week).contains(done));
			// After share i the balance is 33 + 3i: 33, then 36.
			assertEquals(String.valueOf(33 + 3 * i), text(mg, R.id.cointv));
		}
		App.waitFor(() -> CoinsAndTasksTest.rows(log).contains("分享到朋友圈"));
		String rows = CoinsAndTasksTest.rows(log);
		assertEquals(rows, 2, TimeData.getInstance().loglist.size());
		// The log lists one reward per share, the session share before the timeline share.
		assertTrue(rows, rows.indexOf("完成分享给微信好友任务，获得3熊猫币！") < rows.indexOf("完成分享到朋友圈任务，获得3熊猫币！"));
	}
}
