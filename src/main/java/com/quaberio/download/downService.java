/*
 * Downloads a game package file to external storage on a background thread and reports progress
 * and outcome through notifications and broadcasts. onStartCommand builds a GameManagement from
 * the intent extras and keys it by title in the shared TimeData download map, so a second start
 * for the same title is refused; it then posts a first notification and starts updateRunnable. The
 * runnable calls downloadUpdateFile, which streams the response into the file and sends each
 * percentage step as a notification and a broadcast. The result goes back as a message to the
 * main-thread handler, which turns the notification into an install prompt or a failure note,
 * removes the entry and stops the service once the map is empty.
 */
package com.quaberio.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.quaberio.alarm.R;
import com.quaberio.alarm.TimeData;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class downService extends Service {

	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	/**
	 * Public because DownManager's receiver posts it through sendmessage.
	 */
	public static final int START_DOWNLOAD = 5;
	public Context con;
 	private String url;
 	private String name;
 	private String picurl;
	private int titleId = 0;
	private File updateDir = null;
	private File updateFile = null;
	/**
	 * Also published to TimeData as downhandler so code outside the service can reach it; null
	 * until onCreate.
	 */
	public static Handler handler;

	public NotificationManager updateNotificationManager = null;
	public Notification updateNotification = null;

	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		con = this;
		handler = createHandler();
		TimeData.getInstance().downhandler = handler;
		System.out.println("startservice");
	}

	public int onStartCommand(Intent intent, int flags,
			int startId) {
		// titleId defaults to 0 and doubles as the notification id, so later updates for this
		// download replace the same notification.
		titleId = intent.getIntExtra("titleId", 0);
		name = intent.getStringExtra("name");
		url = intent.getStringExtra("url");
		picurl = intent.getStringExtra("picurl");		
		GameManagement gm = new GameManagement();
		gm.setId(titleId);
		gm.setTitle(name);
		gm.setUrl(url);
		gm.setPicurl(picurl);
		System.out.println("gmtitle:" + gm.getTitle());
		// Deduplicates by title alone: a second request with the same title but another URL is
		// only logged.
		if (!TimeData.getInstance().downgm.containsKey(gm.getTitle())) {
			//如果可以下载
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				updateDir = new File(Environment.getExternalStorageDirectory(),
						"downapk/");
				// The file name comes from Tools.getImageName(url); the completion handler
				// rebuilds the same name from the URL, so both must stay in step.
				updateFile = new File(updateDir.getPath(),
						Tools.getImageName(url));
			}
			updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			updateNotification = new Notification();
			System.out.println("init down");
			updateIntent = new Intent(con, DownManager.class);
			updatePendingIntent = PendingIntent.getActivity(con, 0,
					updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			updateNotification.icon = R.drawable.icon;
			updateNotification.tickerText = name + "开始下载";
			updateNotification.setLatestEventInfo(con, name, "0%",
					updatePendingIntent);
			updateNotificationManager.notify(titleId, updateNotification);
			TimeData.getInstance().downgm.put(gm.getTitle(), gm);
			System.out.println("dg:"+TimeData.getInstance().downgm.size());
			// Each start replaces the single updateNotification and updatePendingIntent fields, so
			// concurrent downloads share whichever was built last.
			new Thread(new updateRunnable(gm)).start();// 启动线程开始执行
		} else {
			System.out.println(gm.getTitle() + "have downing");
		}
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}

	class updateRunnable implements Runnable {
		/**
		 * Obtained while the runnable is built, before the thread starts, from the service's
		 * handler.
		 */
		Message message = handler.obtainMessage();
        GameManagement gm;
        /**
         * Captured at construction so a later start that replaces the service field doesn't
         * retarget this download; updateDir is still read from the service field.
         */
        File updateFile = downService.this.updateFile;
        public updateRunnable(GameManagement gm){
        	this.gm = gm;
        }
		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long downloadSize = downloadUpdateFile(gm,gm.getUrl(),updateFile);
				// A zero-byte result sends no message, so the entry stays in the map and the
				// service keeps running.
				if (downloadSize > 0) {

					// 下载成功
					message.obj = gm;
					handler.sendMessage(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				message.obj = gm;
				handler.sendMessage(message);
				// 下载失败
			}
		}
	}

	/**
	 * Returns the number of bytes written; any exception, including the thrown 404, propagates to
	 * the runnable after the finally block closes the connection and streams.
	 */
	public long downloadUpdateFile(GameManagement gm,String downloadUrl, File saveFile)
			throws Exception {
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes="
						+ currentSize + "-");
			}
			// Connect and read timeouts in milliseconds, as HttpURLConnection defines them.
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			updateTotalSize = httpConnection.getContentLength();
			// Only 404 is rejected here; other error statuses surface when getInputStream throws.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			// Opened without append, so any earlier partial file is overwritten.
			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// 百分比增加时才更新通知
				if ((downloadCount == 0)
						|| (int) (totalSize * 100 / updateTotalSize) > downloadCount) {
					downloadCount++;

					updateNotification
							.setLatestEventInfo(this, gm.getTitle() + "正在下载", "已下载："
									+ downloadCount + "%", updatePendingIntent);
					updateNotificationManager.notify((int) gm.getId(), updateNotification);
					Intent intent = new Intent();
					intent.putExtra("download", downloadCount);
					intent.setAction("android.intent.action.test");
					sendBroadcast(intent);
				}
			}
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return totalSize;
	}

	private Handler createHandler() {
		Handler updateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DOWNLOAD_COMPLETE:
					GameManagement gm = (GameManagement)msg.obj;
					// 点击安装PendingIntent
					updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
					// Rebuilds the saved path from updateDir and the URL's name rather than from
					// the runnable's captured file.
					Uri uri = Uri.fromFile(new File(updateDir, Tools.getImageName(gm.getUrl())));
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					updatePendingIntent = PendingIntent.getActivity(
							downService.this, 0, installIntent, 0);

					updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
					updateNotification.setLatestEventInfo(downService.this,
							gm.getTitle(), "下载完成,点击安装。文件位于sdcard/downapk",
							updatePendingIntent);

					updateNotificationManager.notify((int) gm.getId(),
							updateNotification);
					// Removing the title frees it for a new request; the service stops itself only
					// when no downloads remain.
					TimeData.getInstance().downgm.remove(gm.getTitle());
					if(TimeData.getInstance().downgm.size() == 0){
						stopSelf();
					}
					break;
				case DOWNLOAD_FAIL:
					// 下载失败
					System.out.println("addcoin");
					GameManagement gm2 = (GameManagement)msg.obj;
					updateNotification.setLatestEventInfo(downService.this,
							gm2.getTitle(), "下载失败",
							updatePendingIntent);
					updateNotificationManager.notify((int) gm2.getId(),
							updateNotification);
					TimeData.getInstance().downgm.remove(gm2.getTitle());
					if(TimeData.getInstance().downgm.size() == 0){
						stopSelf();
					}
					break;				
				// Only logged; this is what each progress broadcast relayed by DownManager ends
				// in.
				case START_DOWNLOAD:
					System.out.println("5555555555");
					break;
				// Any unknown code stops the service.
				default:
					stopSelf();
					break;
				}
			}
		};
		return updateHandler;
	}


	/**
	 * Static so the activity can post without binding; the message is lost with a log line when no
	 * service instance has created the handler.
	 */
	public static void sendmessage(Message msg) {
		if (handler != null)
			handler.sendMessage(msg);
		else
			System.out.println("handler null!");
	}


	
}
