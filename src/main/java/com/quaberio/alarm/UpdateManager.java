/*
 * Checks for an update and offers it. checkUpdate, on a worker, fetches the version JSON and
 * either posts NOTICE to the UI handler or lets the splash continue. Accepting shows a progress
 * dialog and streams the APK on a new thread, posting DOWNLOAD per chunk and DOWNLOAD_FINISH to
 * install. Every exit that does not install (later, cancel, error) sends GameAlarmLogo message 2,
 * so the splash resumes.
 */
package com.quaberio.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.quaberio.util.Tools;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the back-end for the current version. When it is newer than this build the user is
 * offered the update and its download; otherwise the splash goes on (GameAlarmLogo message 2).
 */
public class UpdateManager {
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int NOTICE = 3;
	private Context mContext;
	private String apkUrl;
	private File apkFile;
	private int progress;
	private boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * Bound to the looper of the thread that builds this object, so it must be constructed on the
	 * UI thread for dialogs and progress to run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				Tools.installApk(mContext, Uri.fromFile(apkFile));
				break;
			case NOTICE:
				showNoticeDialog();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Runs on a worker thread.
	 */
	public void checkUpdate() {
		if (isUpdate()) {
			mHandler.sendEmptyMessage(NOTICE);
		} else {
			GameAlarmLogo.sendHandlerMessage(2);
		}
	}

	private boolean isUpdate() {
		try {
			// Expects a JSON object with url and version_code; any failure (network, parse,
			// missing key, package lookup) counts as no update.
			JSONObject version = new JSONObject(new String(read(TimeData.getInstance().server + "version"), "UTF-8"));
			apkUrl = version.getString("url");
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// Only a strictly higher server code offers the update, e.g. server 12 against
			// installed 12 does not.
			return version.getInt("version_code") > versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private byte[] read(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		// Not cancelable, so one of the two buttons must be chosen and one of them always follows
		// up.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				GameAlarmLogo.sendHandlerMessage(2);
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download loop checks this flag before each read, so it stops after the chunk
				// in progress and never sends DOWNLOAD_FINISH.
				cancelUpdate = true;
				GameAlarmLogo.sendHandlerMessage(2);
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		new Thread() {
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		try {
			// A relative url is joined onto downserver, e.g. apk/app.apk becomes downserver
			// followed by apk/app.apk.
			String url = apkUrl.startsWith("http") ? apkUrl : TimeData.getInstance().downserver + apkUrl;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			File dir = mContext.getExternalFilesDir(null);
			dir.mkdirs();
			// Fixed name in app-specific external storage; FileOutputStream truncates it, so each
			// download replaces the last.
			apkFile = new File(dir, "update.apk");
			FileOutputStream fos = new FileOutputStream(apkFile);
			int count = 0;
			byte[] buf = new byte[4096];
			int n;
			while (!cancelUpdate && (n = is.read(buf)) > 0) {
				fos.write(buf, 0, n);
				count += n;
				// Computed in long so large files cannot overflow, e.g. 3,000,000 of 6,000,000
				// bytes gives 50; with unknown length (-1) the bar stays at 0.
				progress = length > 0 ? (int) (count * 100L / length) : 0;
				// The handler reads the latest progress when it runs, so batched messages still
				// show the current value.
				mHandler.sendEmptyMessage(DOWNLOAD);
			}
			fos.close();
			is.close();
			if (!cancelUpdate) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Posted so the dialog and the splash message are handled on the handler's thread,
			// like the other results.
			mHandler.post(new Runnable() {
				public void run() {
					mDownloadDialog.dismiss();
					GameAlarmLogo.sendHandlerMessage(2);
				}
			});
		}
	}
}
