/*
 * Robolectric tests of the search screen, the hot tab and its waterfall, the code tab's banner,
 * notice and back handling, and the settings screens. Each test resets App and starts MainActivity
 * or GameAlarmLogo. It then taps views and uses App.waitFor to wait until TimeData and the screens
 * show data that arrives later. The private helpers read state that the screens keep in their
 * views: the nine recommendation buttons, the portal WebView's last URL, the waterfall's cards,
 * and the banner's current click target.
 */
package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaberio.downlist.MDownGameActivity;
import com.quaberio.mina.SocketClient;
import com.quaberio.model.ReMenWangYou;
import com.quaberio.providers.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Search, the hot news (PUBU tab and waterfall), the code tab's banner and notice, and settings. */
@RunWith(RobolectricTestRunner.class)
public class SearchHotNewsSettingsTest {
	@Before
	public void setUp() throws Exception {
		App.reset();
	}

	@Test
	public void searchShowsRecommendationsAndOpensMatchingServersAndCodes() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		main.getCurrentActivity().findViewById(R.id.kf_search).performClick();
		final Activity s = App.next();
		// The recommendation buttons read 加载中 until data arrives, after which nine names fill
		// them.
		App.waitFor(() -> !names(s).contains("加载中"));
		final String first = names(s);
		assertEquals(9, first.trim().split(" ").length);
		// search_huan has to bring a new set that shares no name with the first.
		s.findViewById(R.id.search_huan).performClick();
		App.waitFor(() -> !names(s).equals(first));
		for (String name : names(s).trim().split(" ")) {
			assertTrue(!first.contains(name));
		}

		EditText edit = (EditText) s.findViewById(R.id.search_EditText);
		edit.setText("龙");
		s.findViewById(R.id.search_button).performClick();
		final ListView list = (ListView) s.findViewById(R.id.searchlist);
		App.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, s.findViewById(R.id.search_put).getVisibility());
		List<?> servers = TimeData.getInstance().searchlist, codes = TimeData.getInstance().searchgift;
		assertTrue(servers.size() > 0 && codes.size() > 0);
		// There is one row per server and one per code, plus the header and footer: 3 servers and
		// 2 codes give 7.
		assertEquals(servers.size() + codes.size() + 2, list.getCount());
		// Position 1 is the first server, and its gotogamedes opens KaiFuMainActivity for that
		// game.
		list.getAdapter().getView(1, null, list).findViewById(R.id.gotogamedes).performClick();
		Activity game = App.next();
		assertEquals(KaiFuMainActivity.class, game.getClass());
		assertEquals(TimeData.getInstance().searchlist.get(0).getGamename(), game.getIntent().getStringExtra("name"));
		// Position servers.size() + 1 is the first code. Its button starts
		// QiangHaoInfoMainActivity with the code's id.
		list.getAdapter().getView(servers.size() + 1, null, list).findViewById(R.id.gotogamedes).performClick();
		Intent code = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(QiangHaoInfoMainActivity.class.getName(), code.getComponent().getClassName());
		assertEquals(TimeData.getInstance().searchgift.get(0).getId(), code.getLongExtra("id", 0));

		// Back on the results returns to the recommendations instead of leaving the screen.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, s.findViewById(R.id.search_put).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// Emptying the field and moving focus away puts the hint 搜索游戏 back as text. A search with
		// that text is refused with a toast.
		edit.requestFocus();
		edit.setText("");
		edit.clearFocus();
		assertEquals("搜索游戏", edit.getText().toString());
		s.findViewById(R.id.search_button).performClick();
		assertEquals("请输入游戏名!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hotTabShowsThePortalAndPagesHotNewsIntoArticles() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		MainActivity.btn3.setChecked(true);
		final RemenActivity r = (RemenActivity) main.getCurrentActivity();
		// The portal URL is starturl both before and after the list loads.
		assertEquals(TimeData.getInstance().starturl, url(r));
		App.waitFor(() -> ((ListView) r.findViewById(android.R.id.list)).getCount() == 10 + 2);
		assertEquals(TimeData.getInstance().starturl, url(r));
		assertEquals(String.valueOf(TimeData.getInstance().xmcoin), ((TextView) r.findViewById(R.id.cointv)).getText().toString());
		final ListView list = (ListView) r.findViewById(android.R.id.list);
		// The last adapter position is the footer, and tapping it loads 2 more items.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		App.waitFor(() -> list.getCount() == 12 + 2);

		ReMenWangYou hot = TimeData.getInstance().remens.get(2);
		// Position 3 is item 2, after the header. The article opens inside RemenActivity itself.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertEquals(hot.getTitle(), ((TextView) r.findViewById(R.id.xinwen_title)).getText().toString());
		App.waitFor(() -> Shadows.shadowOf((WebView) r.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
		assertTrue(Shadows.shadowOf((WebView) r.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains(hot.getTitle()));
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back returns with all 12 items kept, 14 rows counting the header and footer, and the
		// portal unchanged.
		assertEquals(14, ((ListView) r.findViewById(android.R.id.list)).getCount());
		assertEquals(TimeData.getInstance().starturl, url(r));
	}

	@Test
	public void waterfallShowsHotNewsAsCardsLoadsMoreAndOpensArticles() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		final PuBuActivity p;
		// the user opens the waterfall at once: both screens ask before the stand-in answers either
		synchronized (ReflectionHelpers.getField(App.server, "backend")) {
			MainActivity.btn3.setChecked(true);
			main.getCurrentActivity().findViewById(R.id.pubu).performClick();
			p = (PuBuActivity) App.next();
		}
		// 10 cards load first, and scrolling far past the end loads 2 more.
		App.waitFor(() -> cards(p) == 10);
		p.findViewById(R.id.waterfall_scroll).scrollTo(0, 100000);
		App.waitFor(() -> cards(p) == 12);
		// The test reads the first card in column 1.
		ViewGroup column = (ViewGroup) ((ViewGroup) p.findViewById(R.id.waterfall_container)).getChildAt(1);
		String title = App.texts(column.getChildAt(0)).trim();
		column.getChildAt(0).performClick();
		App.waitFor(() -> p.findViewById(R.id.xinwen_title) != null);
		assertEquals(title, ((TextView) p.findViewById(R.id.xinwen_title)).getText().toString());
		App.waitFor(() -> Shadows.shadowOf((WebView) p.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
		assertTrue(Shadows.shadowOf((WebView) p.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains(title));
		// Back shows every card loaded before the article
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.waitFor(() -> cards(p) == 12);
	}

	@Test
	public void hotPagesOpenForeignLinksInTheBrowserAndLeaveOtherKeysToTheSystem() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		MainActivity.btn3.setChecked(true);
		RemenActivity r = (RemenActivity) main.getCurrentActivity();
		WebView portal = (WebView) r.findViewById(R.id.xmw);
		WebViewClient client = Shadows.shadowOf(portal).getWebViewClient();
		// A link under baseurl stays in the WebView. Any other link is handed to the browser with
		// ACTION_VIEW.
		assertFalse(client.shouldOverrideUrlLoading(portal, TimeData.getInstance().baseurl + "?ad=1"));
		assertTrue(client.shouldOverrideUrlLoading(portal, "http://other.example/"));
		Intent browser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://other.example/", browser.getAction() + " " + browser.getDataString());
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// Neither the hot tab nor the waterfall consumes volume keys.
		assertFalse(r.dispatchKeyEvent(volume));
		r.findViewById(R.id.pubu).performClick();
		assertFalse(App.next().dispatchKeyEvent(volume));
	}

	@Test
	public void codeTabShowsPushMessageNoticeAndAdsThatOpenInTheHotTab() throws Exception {
		// Marks the first run as done before GameAlarmLogo starts, and the test then expects
		// MainActivity from App.next.
		RuntimeEnvironment.getApplication().getSharedPreferences("ydinfo", 0).edit().putBoolean("isfirst", false).commit();
		App.start(GameAlarmLogo.class, new Intent().putExtra("msg", "今晚八点新服开启"));
		final MainActivity main = (MainActivity) App.next();
		// The msg extra is shown in a dialog together with its two buttons.
		assertEquals("今晚八点新服开启\n确 定\n取消\n", App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		final View ad = main.getCurrentActivity().findViewById(R.id.adview);
		// The wait needs at least two ads, with the first one as the banner's click target. The
		// next wait sees the target move on to the second ad.
		App.waitFor(() -> TimeData.getInstance().ads.size() > 1 && ad(ad).equals(TimeData.getInstance().ads.get(0).getUrl()));
		assertEquals(TimeData.getInstance().gonggao, ((TextView) main.getCurrentActivity().findViewById(R.id.marquee)).getText().toString());
		assertTrue(TimeData.getInstance().gonggao.length() > 0);
		App.waitFor(() -> ad(ad).equals(TimeData.getInstance().ads.get(1).getUrl()));

		// Tapping the banner switches to the hot tab and loads the ad's URL in the portal, while
		// starturl stays baseurl. The URL still holds after the list loads.
		ad.performClick();
		assertEquals(RemenActivity.class, main.getCurrentActivity().getClass());
		assertEquals(TimeData.getInstance().ads.get(1).getUrl(), url(main.getCurrentActivity()));
		assertEquals(TimeData.getInstance().baseurl, TimeData.getInstance().starturl);
		App.waitFor(() -> ((ListView) main.getCurrentActivity().findViewById(android.R.id.list)).getCount() > 2);
		assertEquals(TimeData.getInstance().ads.get(1).getUrl(), url(main.getCurrentActivity()));
		((RadioButton) main.findViewById(R.id.radio_button0)).setChecked(true);
		// After the return to tab 0, a banner tap again opens the hot tab, now with a URL
		// containing portal/?ad=.
		App.waitFor(() -> true);
		ad.performClick();
		assertEquals(RemenActivity.class, main.getCurrentActivity().getClass());
		assertTrue(url(main.getCurrentActivity()).contains("portal/?ad="));
	}

	/** Back twice on the code tab leaves the app; once it is destroyed its ad rotation ends. */
	@Test
	public void leavingTheAppEndsTheAdRotation() throws Exception {
		// setup takes MainActivity through create, start and resume, and its current tab is
		// QiangHaoActivity.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		final QiangHaoActivity qh = (QiangHaoActivity) app.get().getCurrentActivity();
		App.waitFor(() -> qh.adthread.isAlive());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		qh.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		qh.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(app.get().isFinishing());
		app.pause().stop().destroy();
		// Waits at most 2 s for the rotation thread to end after destroy.
		qh.adthread.join(2000);
		assertFalse(qh.adthread.isAlive());
	}

	@Test
	public void settingsRowsReachTheirScreensAndFeedbackIsSent() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		MainActivity.mHost.setCurrentTabByTag("SZ");
		YingYongSZActivity sz = (YingYongSZActivity) main.getCurrentActivity();
		// alarmset and cunhao switch the tab host's screen, so the tab is set back to SZ after
		// each tap. The other rows start new activities, which App.next returns.
		int[] tabs = { R.id.alarmset, R.id.cunhao };
		Class<?>[] tabScreens = { NZSheZhiActivity.class, CunHaoActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			sz.findViewById(tabs[i]).performClick();
			assertEquals(tabScreens[i], main.getCurrentActivity().getClass());
			MainActivity.mHost.setCurrentTabByTag("SZ");
		}
		int[] rows = { R.id.xmcoin, R.id.bind, R.id.mgame };
		Class<?>[] screens = { XMCoinActivity.class, BindActivity.class, MDownGameActivity.class };
		for (int i = 0; i < rows.length; i++) {
			sz.findViewById(rows[i]).performClick();
			Activity screen = App.next();
			assertEquals(screens[i], screen.getClass());
			assertFalse(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		}
		sz.findViewById(R.id.about).performClick();
		assertTrue(sz.findViewById(R.id.guanwangurl).isShown());
		sz.findViewById(R.id.kf_return).performClick();
		// Game news replaces the settings content, so alarmset cannot be found until kf_return.
		sz.findViewById(R.id.gamezixun).performClick();
		assertEquals(null, sz.findViewById(R.id.alarmset));
		sz.findViewById(R.id.kf_return).performClick();

		sz.findViewById(R.id.fankui).performClick();
		EditText text = (EditText) sz.findViewById(R.id.liuyan);
		text.requestFocus();
		// Losing focus on the empty field puts sz.sm in as text.
		text.clearFocus();
		assertEquals(sz.sm, text.getText().toString());
		text.requestFocus();
		text.setText("希望多加些新游戏");
		sz.findViewById(R.id.tijiao).performClick();
		// Submitting shows the toast and returns to the settings list, and the backend later holds
		// the message.
		assertEquals("留言成功!谢谢支持!", ShadowToast.getTextOfLatestToast());
		assertTrue(sz.findViewById(R.id.alarmset).isShown());
		App.waitFor(() -> App.backend("feedback").contains("希望多加些新游戏"));
	}

	@Test
	public void settingsLeaveOtherKeysToTheSystemSearchOnceOnEnterAndReturnAfterFeedback() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		main.getCurrentActivity().findViewById(R.id.kf_appset).performClick();
		YingYongSZActivity sz = (YingYongSZActivity) App.next();
		assertFalse(sz.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		final int[] searches = { 0 };
		// Replaces the shared socket client with one that only counts SearchGame calls.
		TimeData.getInstance().androidclient = new SocketClient() {
			public void SearchGame(String name) {
				searches[0]++;
			}
		};
		sz.findViewById(R.id.fankui).performClick();
		EditText text = (EditText) sz.findViewById(R.id.liuyan);
		text.setText("龙");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// An Enter down followed by an Enter up in the field starts exactly one search.
		assertEquals(1, searches[0]);
		sz.findViewById(R.id.tijiao).performClick();
		sz.findViewById(R.id.kf_return).performClick();
		// Here settings run as their own activity, so kf_return finishes it.
		assertTrue(sz.isFinishing());
	}

	@Test
	public void badgeCountLeavesNoDownloadCursorOpenOnReturns() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		// The observer count on the downloads URI is taken first. Three round trips between KF and
		// QH have to leave it unchanged.
		int observers = Shadows.shadowOf(main.getContentResolver()).getContentObservers(DownloadManager.CONTENT_URI).size();
		for (int i = 0; i < 3; i++) {
			MainActivity.mHost.setCurrentTabByTag("KF");
			MainActivity.mHost.setCurrentTabByTag("QH");
		}
		assertEquals(observers, Shadows.shadowOf(main.getContentResolver()).getContentObservers(DownloadManager.CONTENT_URI).size());
	}

	@Test
	public void headerSettingsCountUpdatesAndDownloadsAndLeaveForTheChosenTab() throws Exception {
		PackageInfo older = new PackageInfo();
		older.packageName = "com.example.game6";
		older.versionCode = 3;
		older.applicationInfo = new ApplicationInfo();
		older.applicationInfo.packageName = older.packageName;
		older.applicationInfo.nonLocalizedLabel = "梦幻西游记";
		// Version 3 of the package is installed, so the test waits until one update is listed.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(older);
		RuntimeEnvironment.getApplication().getSharedPreferences("ydinfo", 0).edit().putBoolean("isfirst", false).commit();
		App.start(GameAlarmLogo.class, new Intent());
		MainActivity main = (MainActivity) App.next();
		App.waitFor(() -> TimeData.getInstance().gmupdatelist.size() == 1);
		DownloadManager dm = TimeData.getInstance().downManager_info.getDownloadManager();
		// A paused download adds to that count: one update plus one download gives 2 on the badge.
		dm.pauseDownload(dm.enqueue(TimeData.getInstance().downserver + "apk/game6_v5.apk", "梦幻西游记", ""));

		main.getCurrentActivity().findViewById(R.id.kf_appset).performClick();
		Activity sz = App.next();
		assertEquals("2", ((TextView) sz.findViewById(R.id.downtip_num)).getText().toString());
		assertTrue(sz.findViewById(R.id.downtip_num).isShown());
		// alarmset switches MainActivity to NZSheZhiActivity and finishes this separately started
		// settings screen.
		sz.findViewById(R.id.alarmset).performClick();
		assertEquals(NZSheZhiActivity.class, main.getCurrentActivity().getClass());
		assertTrue(sz.isFinishing());
		MainActivity.mHost.setCurrentTabByTag("QH");
		// The QH tab's badge shows the same count of 2.
		assertEquals("2", ((TextView) main.getCurrentActivity().findViewById(R.id.mtip_num)).getText().toString());
	}

	private static String names(Activity s) {
		StringBuilder b = new StringBuilder();
		// The nine buttons have consecutive ids starting at search_button_put1. Each name is
		// followed by a space, so trim().split(" ") gives the names back.
		for (int k = 0; k < 9; k++) {
			b.append(((Button) s.findViewById(R.id.search_button_put1 + k)).getText()).append(' ');
		}
		return b.toString();
	}

	private static String url(Activity a) {
		// Returns the last URL that the portal WebView xmw loaded.
		return Shadows.shadowOf((WebView) a.findViewById(R.id.xmw)).getLastLoadedUrl();
	}

	private static int cards(Activity p) {
		ViewGroup columns = (ViewGroup) p.findViewById(R.id.waterfall_container);
		int n = 0;
		// Adds up the cards across every column.
		for (int i = 0; i < columns.getChildCount(); i++) {
			n += ((ViewGroup) columns.getChildAt(i)).getChildCount();
		}
		return n;
	}

	/** The page a tap on the banner opens, "" while it opens no ad. */
	private static String ad(View adview) {
		View.OnClickListener l = Shadows.shadowOf(adview).getOnClickListener();
		// Any other listener, or none at all, counts as no ad.
		return l instanceof QiangHaoActivity.ADOnClick ? ((QiangHaoActivity.ADOnClick) l).adurl : "";
	}
}
