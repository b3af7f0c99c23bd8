package com.quaberio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.quaberio.alarm.TimeData;
import com.quaberio.check.ApplicationInfo;
import com.umeng.analytics.MobclickAgent;

/** Static helpers the screens share: network state, image cache, dates, apps, HTML. */
public class Tools {
	/** Cached pictures: getImageName(url) names a file here, ReadBitmap/SaveBitmap read and write it. */
	public static final String IMAGE_DIR = Environment.getExternalStorageDirectory()
			+ "/kfalarm/images/";
	/** APKs of the game-management list (MGameActivity.SD_DIR). */
	public static final String APK_DIR = Environment.getExternalStorageDirectory()
			+ "/downloadapk/";

	private static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	public static boolean isNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Cache file name of a picture or download url: a hash of the url, then its last path segment
	 * (without query). The server prefix is left out of the hash, so a relative picurl and the
	 * absolute url a loader fetches give the same name.
	 */
	public static String getImageName(String url) {
		String path = url;
		String server = TimeData.getInstance().server;
		String downserver = TimeData.getInstance().downserver;
		if (path.startsWith(server)) {
			path = path.substring(server.length());
		} else if (path.startsWith(downserver)) {
			path = path.substring(downserver.length());
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		return Integer.toHexString(path.hashCode()) + "_" + name;
	}

	/** The cached picture of that name, or null when it is not cached. */
	public static Bitmap ReadBitmap(String name) {
		File file = new File(IMAGE_DIR, name);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Stores a fetched picture in the cache under that name (PNG). It is written aside and then
	 * renamed, so that ReadBitmap on the main thread never reads a half-written file.
	 */
	public static void SaveBitmap(String name, Bitmap bmp) {
		File dir = new File(IMAGE_DIR);
		dir.mkdirs();
		try {
			File tmp = File.createTempFile(name, ".tmp", dir);
			FileOutputStream out = new FileOutputStream(tmp);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			tmp.renameTo(new File(dir, name));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The downloaded APK of that name in APK_DIR, or null when it is not there. */
	public static File ReadApk(String name) {
		File file = new File(APK_DIR, name);
		return file.exists() ? file : null;
	}

	public static Bitmap getImageFromAssets(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/** Weekday label "周日".."周六" of the date in GMT+8, the zone the list rows print dates in. */
	public static String DateToWeek(Date date) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		cal.setTime(date);
		return WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** dp to px with the system display density. */
	public static int getPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** Lists the installed (non-system) apps into TimeData.hasapplist. */
	public static void getHasApp(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		List<ApplicationInfo> list = TimeData.getInstance().hasapplist;
		list.clear();
		for (PackageInfo pi : packages) {
			if (pi.applicationInfo == null
					|| (pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			ApplicationInfo app = new ApplicationInfo();
			app.appName = pi.applicationInfo.loadLabel(pm).toString();
			app.packageName = pi.packageName;
			app.versionName = pi.versionName;
			app.versionCode = pi.versionCode;
			app.appIcon = pi.applicationInfo.loadIcon(pm);
			list.add(app);
		}
	}

	public static void installApk(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static void uninstallAPK(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Article HTML for a WebView: relative img src become TimeData.server + path, and a style
	 * keeps pictures within the screen width.
	 */
	public static String changeImageSrc(String html) {
		String server = TimeData.getInstance().server;
		String body = html.replaceAll(
				"(?i)(<img[^>]*?\\ssrc\\s*=\\s*[\"'])(?![a-zA-Z][a-zA-Z0-9+.-]*:)/?",
				"$1" + server.replace("\\", "\\\\").replace("$", "\\$"));
		return "<style>img{max-width:100%;height:auto;}</style>" + body;
	}

	/** True if the text contains a Chinese (CJK) character, i.e. it is a message, not a code. */
	public static boolean isHanZi(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '\u4e00' && c <= '\u9fff') {
				return true;
			}
		}
		return false;
	}

	/** Analytics: a download started from that page. */
	public static void MyDownEvent(Context context, String gamename, String page) {
		MobclickAgent.onEvent(context, "download", page + ":" + gamename);
	}

	/** Analytics: a search. */
	public static void MyFindEvent(Context context, String name) {
		MobclickAgent.onEvent(context, "search", name);
	}
}
