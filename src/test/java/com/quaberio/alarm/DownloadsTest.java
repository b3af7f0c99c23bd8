/*
 * Runs the download features end to end: task downloads managed in game management, update
 * detection for installed packages, the download service with its notifications, and the list of
 * apps to update. Each test resets the app, drives screens with the App helpers and checks the
 * results through TimeData lists, the app's DownloadManager, the notification manager and the
 * Server's download log. stall() opens a request that never ends and so blocks the Server's HTTP
 * service, which serves one request at a time. This holds a download mid-flight until the socket
 * is closed. Downloads run on background threads, so every check waits through App.waitFor.
 */
package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaberio.check.ShowListActivity;
import com.quaberio.download.DownManager;
import com.quaberio.download.downService;
import com.quaberio.downlist.MDownGameActivity;
import com.quaberio.providers.DownloadManager;
import com.quaberio.server.Server;
import com.quaberio.util.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Downloads and game management, end to end against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		App.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Job 1: a task's game is downloaded; game management lists it, pauses, resumes, offers install, deletes. */
	@Test
	public void taskDownloadIsManagedInGameManagement() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		// The stall is opened before the tap, so the download request queues behind it and stays
		// in progress.
		Socket stall = stall();
		try {
			Activity hall = openFirstTask(main);
			String title = TimeData.getInstance().gmlist.get(0).getTitle();
			hall.findViewById(R.id.task_panduan).performClick();
			assertEquals(View.VISIBLE, hall.findViewById(R.id.down_anim_img).getVisibility());
			// Downloads started from a task page are logged with pageindex 2.
			App.waitFor(() -> logged(title, 2));

			Activity set = settings(main);
			// The settings badge counts the one active download.
			assertEquals("1", ((TextView) set.findViewById(R.id.downtip_num)).getText().toString());
			set.findViewById(R.id.mgame).performClick();
			ListView list = (ListView) App.next().findViewById(R.id.freeqhlist);
			App.waitFor(() -> App.texts(row(list, title)).contains("正在下载"));
			row(list, title).findViewById(R.id.down_img).performClick();
			// The first tap on down_img pauses the download, and the row then offers 继续; the next
			// tap resumes it.
			App.waitFor(() -> App.texts(row(list, title)).contains("暂停\n继续"));
			// Closing the stall lets the Server answer the queued request, so the resumed download
			// can complete.
			stall.close();
			row(list, title).findViewById(R.id.down_img).performClick();
			App.waitFor(() -> App.texts(row(list, title)).contains("下载完成"));
			String size = Formatter.formatFileSize(app, apk(TimeData.getInstance().gmlist.get(0).getUrl()).length);
			// With the title removed, the row shows the size twice around " / ", then status and
			// buttons. The size is the length of the bytes served at the same URL, formatted the
			// same way.
			assertEquals(size + "\n / \n" + size + "\n下载完成\n安装\n删除\n", App.texts(row(list, title)).replace(title + "\n", ""));

			row(list, title).findViewById(R.id.del_img).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否取消", shadowOf(ask).getTitle().toString());
			// In the 是否取消 dialog the negative button deletes, and the row then leaves the list.
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			App.waitFor(() -> row(list, title) == null);
		} finally {
			// Closing an already closed Socket does nothing, so the finally may close it a second
			// time.
			stall.close();
		}
	}

	/** Job 1, error path: a download that fails offers delete or retry; retried, it completes. */
	@Test
	public void failedDownloadOffersDeleteOrRetry() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		Activity hall = openFirstTask(main);
		String title = TimeData.getInstance().gmlist.get(0).getTitle();
		// Binding port 0 and then closing picks a port with no listener, so the download's
		// connection is refused and the row shows 出错.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		TimeData.getInstance().downserver = "http://127.0.0.1:" + port + "/";
		hall.findViewById(R.id.task_panduan).performClick();
		settings(main).findViewById(R.id.mgame).performClick();
		ListView list = (ListView) App.next().findViewById(R.id.freeqhlist);
		App.waitFor(() -> App.texts(row(list, title)).contains("出错"));
		row(list, title).findViewById(R.id.down_img).performClick();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载失败", shadowOf(failed).getTitle().toString());
		assertEquals("删除", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// A Server started on that same port makes the retry succeed; it is stopped in finally so
		// the port is released for later tests.
		Server back = Server.start(0, port);
		try {
			failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.waitFor(() -> App.texts(row(list, title)).contains("下载完成"));
		} finally {
			back.stop();
		}
	}

	/** Job 2: an installed game with a newer version on the APK list is counted, listed and downloaded. */
	@Test
	public void newerVersionIsListedCountedAndDownloaded() throws Exception {
		// Installs version code 1 of game 2; the APK list offers V1.3.0, as asserted below.
		install("com.example.game2", "龙印传奇", 1, "1.0");
		// With isfirst false, GameAlarmLogo goes on to MainActivity, which the cast on the next
		// line expects.
		app.getSharedPreferences("ydinfo", 0).edit().putBoolean("isfirst", false).commit();
		App.start(GameAlarmLogo.class, new Intent());
		MainActivity main = (MainActivity) App.next();
		// Update detection fills gmupdatelist asynchronously after start.
		App.waitFor(() -> TimeData.getInstance().gmupdatelist.size() == 1);
		TextView badge = (TextView) main.getCurrentActivity().findViewById(R.id.mtip_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		settings(main).findViewById(R.id.mgame).performClick();
		MDownGameActivity mgame = (MDownGameActivity) App.next();
		assertEquals("1", ((TextView) mgame.findViewById(R.id.updata_unread_tv)).getText().toString());
		((RadioButton) mgame.findViewById(R.id.updata)).setChecked(true);
		ListView updates = (ListView) mgame.findViewById(R.id.qhsclist);
		App.waitFor(() -> row(updates, "龙印传奇") != null);
		assertTrue(App.texts(row(updates, "龙印传奇")).contains("最新版本:V1.3.0"));
		row(updates, "龙印传奇").findViewById(R.id.down_img).performClick();
		// Downloads started from the update list are logged with pageindex 3.
		App.waitFor(() -> logged("龙印传奇", 3));
		// Once its download starts, the update row leaves the list (the count excludes headers and
		// footers) and the unread badge is hidden.
		assertEquals(0, updates.getAdapter().getCount() - updates.getHeaderViewsCount() - updates.getFooterViewsCount());
		assertEquals(View.GONE, mgame.findViewById(R.id.updata_unread_tv).getVisibility());
		((RadioButton) mgame.findViewById(R.id.downing)).setChecked(true);
		ListView downloads = (ListView) mgame.findViewById(R.id.freeqhlist);
		App.waitFor(() -> App.texts(row(downloads, "龙印传奇")).contains("下载完成"));
	}

	/** Job 3: the in-app download service shows its progress, DownManager lists it, the file is offered for install. */
	@Test
	public void downloadServiceNotifiesListsAndOffersInstall() throws Exception {
		// The service writes under downapk on external storage, which must report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		App.start(MainActivity.class, new Intent());
		Intent game = new Intent().putExtra("name", "龙印传奇");
		KaiFuMainActivity page = App.start(KaiFuMainActivity.class, game);
		Activity info = page.getCurrentActivity();
		App.waitFor(() -> info.findViewById(R.id.xiazai) != null && info.findViewById(R.id.xiazai).hasOnClickListeners());
		Socket stall = stall();
		try {
			info.findViewById(R.id.xiazai).performClick();
			App.waitFor(() -> "开始下载!".equals(ShadowToast.getTextOfLatestToast()));
			Intent started = shadowOf(app).getNextStartedService();
			// Robolectric does not run a started service by itself, so the test builds it from the
			// captured intent and delivers the start command.
			downService service = Robolectric.buildService(downService.class, started).create().startCommand(0, 1).get();
			int id = started.getIntExtra("titleId", 0);
			Notification n = notification(id);
			assertEquals("龙印传奇", shadowOf(n).getContentTitle().toString());
			// The stall holds the data back, so the notification stays at 0%.
			assertEquals("0%", shadowOf(n).getContentText().toString());

			// The notification's content intent opens DownManager; its saved intent starts the
			// screen here.
			DownManager manager = (DownManager) App.start(DownManager.class, shadowOf(n.contentIntent).getSavedIntent());
			ListView list = (ListView) manager.findViewById(android.R.id.list);
			App.waitFor(() -> row(list, "龙印传奇") != null);

			stall.close();
			// downgm empties once the download has ended, and only then is the final notification
			// read.
			App.waitFor(() -> TimeData.getInstance().downgm.isEmpty());
			n = notification(id);
			assertEquals("下载完成,点击安装。文件位于sdcard/downapk", shadowOf(n).getContentText().toString());
			Intent installIntent = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals("application/vnd.android.package-archive", installIntent.getType());
			// The install intent's file must match the served APK byte for byte in length.
			assertEquals(apk(TimeData.getInstance().gameinfo.getRegurl()).length, new File(installIntent.getData().getPath()).length());
			// The service stops itself when no download remains.
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			stall.close();
		}
	}

	/** DownManager opened from a download's notification, then left: the hot list's first game keeps its own icon; the screen's receiver goes with it. */
	@Test
	public void downManagerKeepsToItsOwnGameAndReceiver() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		YouXikfActivity kf = OpeningsAndGamePagesTest.kfTab();
		kf.findViewById(1001).performClick();
		App.waitFor(() -> !TimeData.getInstance().kaifulist.isEmpty());
		// The hot list's first game must differ from the one downloaded, so the icon check below
		// compares two games.
		assertNotEquals("龙印传奇", TimeData.getInstance().kaifulist.get(0).getGamename());
		Intent game = download("龙印传奇");
		// Waits for the game's picture to be cached under Tools.IMAGE_DIR before the download
		// starts.
		App.waitFor(() -> new File(Tools.IMAGE_DIR, Tools.getImageName(game.getStringExtra("picurl"))).exists());
		Socket stall = stall();
		try {
			Robolectric.buildService(downService.class, game).create().startCommand(0, 1);
			ActivityController<DownManager> manager = Robolectric.buildActivity(DownManager.class,
					shadowOf(notification(game.getIntExtra("titleId", 0)).contentIntent).getSavedIntent()).setup();
			App.waitFor(() -> row((ListView) manager.get().findViewById(android.R.id.list), "龙印传奇") != null);
			assertNotNull(TimeData.getInstance().downgm.get("龙印传奇").getGameicon());
			// The download's icon must be a separate object from the first hot-list game's icon.
			assertNotSame(TimeData.getInstance().downgm.get("龙印传奇").getGameicon(), TimeData.getInstance().kaifulist.get(0).getGameicon());
			manager.get().onBackPressed();
			// Runs the rest of the lifecycle so the screen tears down; afterwards no
			// DownManager.MyReceiver may remain registered.
			manager.pause().stop().destroy();
			assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() instanceof DownManager.MyReceiver));
			stall.close();
			App.waitFor(() -> TimeData.getInstance().downgm.isEmpty());
		} finally {
			stall.close();
		}
	}

	/** Job 3, error path: a download from an address the stand-in's data does not name (404) is reported as failed, and the service stops. */
	@Test
	public void failedServiceDownloadSaysSo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(app, downService.class).putExtra("titleId", 1).putExtra("name", "龙印传奇")
				.putExtra("url", TimeData.getInstance().downserver + "apk/game2_v9.apk");
		downService service = Robolectric.buildService(downService.class, intent).create().startCommand(0, 1).get();
		App.waitFor(() -> TimeData.getInstance().downgm.isEmpty());
		assertEquals("下载失败", shadowOf(notification(1)).getContentText().toString());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Two games downloaded at once from their pages: the first one's notification installs its own file. */
	@Test
	public void eachNotificationInstallsItsOwnFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		App.start(MainActivity.class, new Intent());
		Intent first = download("龙印传奇"), second = download("梦幻西游记");
		ServiceController<downService> service = Robolectric.buildService(downService.class, first).create().startCommand(0, 1);
		// The service saves to downapk under external storage, named by Tools.getImageName of the
		// URL.
		File file = new File(Environment.getExternalStorageDirectory(), "downapk/" + Tools.getImageName(first.getStringExtra("url")));
		int size = apk(first.getStringExtra("url")).length;
		// The first file is in; the second download is held by a slow network while the first one's end is handled.
		while (file.length() < size) {
			Thread.sleep(20);
		}
		// Taken only after the first file is whole, the stall holds back just the second download.
		Socket stall = stall();
		try {
			service.withIntent(second).startCommand(0, 2);
			// A size of 1 means the first download has been handled and removed, while the second
			// is still pending.
			App.waitFor(() -> TimeData.getInstance().downgm.size() == 1);
			assertEquals(file.getPath(), shadowOf(notification(first.getIntExtra("titleId", 0)).contentIntent).getSavedIntent().getData().getPath());
			stall.close();
			App.waitFor(() -> TimeData.getInstance().downgm.isEmpty());
		} finally {
			stall.close();
		}
	}

	/** Game management opened on three finished downloads: each row offers 安装; after a delete, 安装 installs that row's file. */
	@Test
	public void rowsActOnTheirOwnDownloadAfterADelete() throws Exception {
		MainActivity main = App.start(MainActivity.class, new Intent());
		DownloadManager dm = TimeData.getInstance().downManager_info.getDownloadManager();
		for (String game : new String[] {"3 龙将", "5 梦幻飞仙", "9 神仙道"}) {
			// Each entry such as "3 龙将" splits into a game number and a title, giving
			// apk/game3.apk titled 龙将.
			dm.enqueue(TimeData.getInstance().downserver + "apk/game" + game.split(" ")[0] + ".apk", game.split(" ")[1], "");
		}
		// Counts the rows with STATUS_SUCCESSFUL; the wait ends only when all three downloads are
		// complete.
		App.waitFor(() -> {
			Cursor c = dm.query(new DownloadManager.Query());
			int done = 0;
			while (c.moveToNext()) {
				done += c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL ? 1 : 0;
			}
			c.close();
			return done == 3;
		});
		settings(main).findViewById(R.id.mgame).performClick();
		ListView list = (ListView) App.next().findViewById(R.id.freeqhlist);
		App.waitFor(() -> row(list, "龙将") != null);
		assertTrue(App.texts(row(list, "龙将")).contains("下载完成\n安装\n"));
		row(list, "神仙道").findViewById(R.id.del_img).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.waitFor(() -> row(list, "神仙道") == null);
		row(list, "龙将").findViewById(R.id.down_img).performClick();
		// The started intent's file ends in _game3.apk, 龙将's own file, so the delete did not shift
		// which download each row acts on.
		assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("_game3.apk"));
	}

	/** Job 4: the update badge of game management opens the list of apps to update; its dialog opens the update address. */
	@Test
	public void updateBadgeShowsAppsToUpdate() throws Exception {
		// Installs 梦幻西游记 at 2.0.0; the dialog below shows 2.1.0 as the latest version.
		install("com.example.game6", "梦幻西游记", 4, "2.0.0");
		app.getSharedPreferences("ydinfo", 0).edit().putBoolean("isfirst", false).commit();
		App.start(GameAlarmLogo.class, new Intent());
		MainActivity main = (MainActivity) App.next();
		App.waitFor(() -> TimeData.getInstance().needUpdateapps.size() == 1);
		settings(main).findViewById(R.id.mgame).performClick();
		App.next().findViewById(R.id.updata_unread_tv).performClick();
		ShowListActivity list = (ShowListActivity) App.next();
		assertEquals("当前发现1款应用需要升级！", ((TextView) list.findViewById(R.id.appnums)).getText().toString());
		ListView apps = (ListView) list.findViewById(R.id.listview);
		App.waitFor(() -> row(apps, "梦幻西游记") != null);
		apps.performItemClick(row(apps, "梦幻西游记"), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("最新版本:2.1.0"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] open = new Intent[1];
		// The assignment inside the lambda keeps the intent the condition consumed.
		App.waitFor(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, open[0].getAction());
		assertEquals("https://apps.example/apkupdate/梦幻西游记/apk/game6_v5.apk", open[0].getDataString());
	}

	/** The game page of that name: its 下载 tapped, then left; the intent of the download service it started. */
	private Intent download(String name) throws Exception {
		KaiFuMainActivity page = App.start(KaiFuMainActivity.class, new Intent().putExtra("name", name));
		Activity info = page.getCurrentActivity();
		App.waitFor(() -> info.findViewById(R.id.xiazai) != null && info.findViewById(R.id.xiazai).hasOnClickListeners());
		info.findViewById(R.id.xiazai).performClick();
		Intent[] started = new Intent[1];
		// getNextStartedService removes the intent it returns, so this waits for the service
		// started by this tap.
		App.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		// Only the page closes; the caller starts the service from the returned intent.
		page.finish();
		return started[0];
	}

	private void install(String packageName, String label, int versionCode, String versionName) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.versionCode = versionCode;
		pi.versionName = versionName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		// installPackage registers the package with the shadow package manager, so the app sees it
		// installed at that version.
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** The settings tab. */
	private static Activity settings(MainActivity main) throws Exception {
		MainActivity.mHost.setCurrentTabByTag("SZ");
		// The tab switch goes through the static host; the wait ends when the settings activity is
		// current.
		App.waitFor(() -> main.getCurrentActivity() instanceof YingYongSZActivity);
		return main.getCurrentActivity();
	}

	/** MGAME tab, first task of the task list: its page. */
	private static Activity openFirstTask(MainActivity main) throws Exception {
		MainActivity.mHost.setCurrentTabByTag("MGAME");
		App.waitFor(() -> main.getCurrentActivity() instanceof MGameActivity);
		Activity tasks = ((MGameActivity) main.getCurrentActivity()).manager.getActivity("View0");
		ListView list = (ListView) tasks.findViewById(R.id.tasklist);
		// Waits until the list has loaded and the first game's row is laid out.
		App.waitFor(() -> TimeData.getInstance().gmlist.size() > 0
				&& row(list, TimeData.getInstance().gmlist.get(0).getTitle()) != null);
		row(list, TimeData.getInstance().gmlist.get(0).getTitle()).performClick();
		return App.next();
	}

	/** The shown row of the list whose texts contain text, or null. */
	private static View row(ListView list, String text) {
		// Only laid-out children are searched, so a row outside the visible area gives null; the
		// first match wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (App.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The bytes the stand-in serves at url. */
	private static byte[] apk(String url) throws Exception {
		// A URL without http is resolved against downserver, e.g. apk/game3.apk.
		java.io.InputStream in = new java.net.URL(url.startsWith("http") ? url : TimeData.getInstance().downserver + url).openStream();
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	/** The stand-in's download log has the title from that page. */
	private static boolean logged(String title, int pageindex) {
		// (?s) lets . cross newlines, [^}]* keeps title and pageindex inside one JSON object, and
		// \b stops 2 from matching 20. For example, {"title":"X","pageindex":2} matches X with 2.
		return App.backend("downlog").matches("(?s).*\"title\":\"" + title + "\"[^}]*\"pageindex\":" + pageindex + "\\b.*");
	}

	/**
	 * A slow network: a request that never ends holds the stand-in's HTTP service (it serves one
	 * request at a time) until the socket is closed.
	 */
	private static Socket stall() throws Exception {
		Socket s = new Socket("127.0.0.1", App.server.httpPort);
		OutputStream out = s.getOutputStream();
		// Only a request line is sent, with no blank line to end the headers, so the Server keeps
		// waiting on this request.
		out.write("GET /stall HTTP/1.1\r\n".getBytes("US-ASCII"));
		out.flush();
		// The pause lets the Server accept the connection before the test goes on.
		Thread.sleep(300);
		return s;
	}
}
