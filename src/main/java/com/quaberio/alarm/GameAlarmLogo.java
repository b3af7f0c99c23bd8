/*
 * Launch screen that starts services, checks the device and then hands off to the next screen.
 * onCreate reads the "isfirst" flag from the "ydinfo" preferences, starts JPush, stores device id
 * helpers, the IMEI and a new SocketClient in TimeData, opens the shared static DBHelper, creates
 * the static handler and starts a worker thread on run. The worker waits, then checks for a
 * Bluetooth adapter and posts message 6, which starts an update check on another thread, or
 * message 7, which shows a dialog that closes this screen. Message 2, which sendHandlerMessage
 * lets any caller post, opens the guide pager on first run or MainActivity otherwise, then
 * finishes.
 */
package com.quaberio.alarm;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.quaberio.mina.SocketClient;
import com.quaberio.util.DeviceUuidFactory;
import com.quaberio.util.PhoneUtility;
import com.quaberio.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameAlarmLogo extends InstrumentedActivity implements
		Runnable {
	private LinearLayout loading;
	private TextView logintv;
	Context con;
	/**
	 * Static so sendHandlerMessage can reach it without an instance; it is replaced on each
	 * onCreate and stays null until the first one.
	 */
	public static Handler handler;
	/**
	 * Counts message 4: the first three only increment it, and the fourth and every later one show
	 * the unstable-network toast.
	 */
	private int chongnum = 0;
	/**
	 * Shared across instances; it is created only while null, but establishDb is called on every
	 * onCreate.
	 */
	public static DBHelper mylovedb;
	boolean isfirst = true;
	UpdateManager manager;
	/**
	 * Number of 80 ms ticks run counts before the device check.
	 */
	private int timelater = 5;
	private int index = 0;
	private boolean isRun = false;
	private boolean isShow = false;
	Timer tExit;
	TimerTask task;
	Thread thread;
	public boolean isexit = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	String msg = "";
	private MessageReceiver mMessageReceiver;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		con = this;
     	TimeData.getInstance().tsmsg = getIntent().getStringExtra("msg");
		Tools.getHasApp(con);
		SharedPreferences sharedPre = con.getSharedPreferences("ydinfo",
				MODE_PRIVATE);
		// Defaults to true when the key has never been written, which sends message 2 to the guide
		// pager.
		isfirst = sharedPre.getBoolean("isfirst", true);
		try {
			JPushInterface.setDebugMode(false); // 设置开启日志,发布时请关闭日志
			JPushInterface.init(this); // 初始化 JPush
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Makes Java networking prefer IPv4 addresses; it is set before the SocketClient is
		// created.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		TimeData.getInstance().uuidutil = new DeviceUuidFactory(this);
		TimeData.getInstance().imei = PhoneUtility.getIMEI(this);
		handler = this.createHandler();
		loading = (LinearLayout) this.findViewById(R.id.loading);
		logintv = (TextView) this.findViewById(R.id.logintext);
		loading.setVisibility(View.VISIBLE);
		TimeData.getInstance().androidclient = new SocketClient();
		if (mylovedb == null) {
			mylovedb = new DBHelper(this);
		}
		mylovedb.establishDb();
		logintv.setText("努力加载中...");
		manager = new UpdateManager(this);
		isRun = true;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	public void init() {

	}

	@Override
	public void run() {
		// Timing: 2000 ms first, then five ticks that raise index from 0 to 5 with an 80 ms sleep
		// after each, so the check runs on the sixth pass, about 2400 ms after start.
		sleepThread(2000);
		while (isRun) {
			if (index < timelater) {
				index++;
			} else if (!isShow) {
				// isShow makes the check run only once; the loop ends after it either way.
				isShow = true;
				// Both network branches send the same message 6; only the log line differs.
				if (doisguest()) {
					if (Tools.isNetWork(con)) {
						Message m = new Message();
						m.what = 6;
						handler.sendMessage(m);
					} else {
						System.out.println("noNetWork!");
						Message m = new Message();
						m.what = 6;
						handler.sendMessage(m);
					}
					isRun = false;
				} else {
					// message 7 shows the dialog; the worker has nothing left to do.
					handler.sendEmptyMessage(7);
					isRun = false;
				}
			}
			sleepThread(80);
		}
	}

	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent = null;
				Toast toast = null;
				switch (msg.what) {
				case 1:
					System.out.println("connect!");
					break;
				case 2:
					if (isfirst) {
						intent = new Intent(GameAlarmLogo.this,
								ViewPagerDemoActivity.class);
					} else {
						intent = new Intent(GameAlarmLogo.this,
								MainActivity.class);
					}
					startActivity(intent);
					loading.setVisibility(View.GONE);
					GameAlarmLogo.this.finish();
					break;
				case 3:
					// A nettype of 1 gets the cmwap-specific toast; any other value asks the user
					// to connect.
					if (TimeData.getInstance().nettype == 1) {
						toast = Toast.makeText(GameAlarmLogo.this,
								"cmwap网络不可用，请选择cmnet网络!", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						toast = Toast.makeText(GameAlarmLogo.this, "请连接网络!",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				case 4:
					if (chongnum < 3) {
						chongnum += 1;
					} else {
						toast = Toast.makeText(GameAlarmLogo.this, "网络不稳定!",
								Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				case 5:
					toast = Toast.makeText(GameAlarmLogo.this, "网络不稳定!",
							Toast.LENGTH_LONG);
					toast.show();
					break;
				case 6:
					logintv.setText("努力加载中...");
					// checkUpdate runs on its own thread so the handler's thread is not held up
					// while it works.
					new Thread() {

						public void run() {
							manager.checkUpdate();
						}
					}.start();
					break;
				case 7:
					showMessage("本版本不支持模拟器");
					break;

				default:
					break;
				}
			}
		};
		return handler;
	}

	public void showMessage(String info) {
		try {
			// The dialog cannot be cancelled and its exit button is hidden, so its confirm button
			// is the only way out, and that also finishes this activity.
			final Dialog dialog = new Dialog(this, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_ts);
			dialog.setCancelable(false);
			TextView title_dialog = (TextView) dialog
					.findViewById(R.id.dialog_text);
			TextView bind = (TextView) dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView) dialog.findViewById(R.id.dia_exit);
			title_dialog.setText(info);
			bind.setText("确 定");
			bind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					GameAlarmLogo.this.finish();
				}
			});

			exit.setVisibility(View.GONE);
			exit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * An interrupt is printed and swallowed, so the sleep can end early without stopping the
	 * caller's loop.
	 */
	public void sleepThread(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			System.out.println(e.toString());
		}
	}

	public static void sendHandlerMessage(int id) {
		if (handler != null) {
			Message m = new Message();
			m.what = id;
			handler.sendMessage(m);
		} else {
			System.out.println("get kaifulist false!");
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回
			// A second Back within 1500 ms ends the process. A new Timer clears the flag after
			// that window and then ends its thread, and each first press schedules a fresh one.
			if (!isexit) {
				isexit = true;
				Toast toast = Toast.makeText(this, "再按一次退出!",
						Toast.LENGTH_SHORT);
				toast.show();
				tExit = null;
				tExit = new Timer();
				task = null;
				task = new TimerTask() {
					@Override
					public void run() {
						tExit.cancel();
						isexit = false;
					}
				};
				tExit.schedule(task, 1500);
			} else {
				isexit = false;
				System.exit(0);
			}
			break;
		}
		// Back is always consumed here; other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}


	/**
	 * Finds the launcher activity of pkg and broadcasts a launcher install-shortcut request for it
	 * with its label and, when possible, its icon and duplicate set to false. Returns false
	 * without broadcasting when no launcher activity of that package is found.
	 */
	private boolean addShortCut(Context context, String pkg) {
		String lable = "unknown", act = null;
		int iconRes = -1;
		PackageManager pkManager = context.getPackageManager();
		Intent it = new Intent(Intent.ACTION_MAIN, null);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = pkManager.queryIntentActivities(it,
				PackageManager.GET_ACTIVITIES);
		for (ResolveInfo info : list) {
			if (TextUtils.equals(info.activityInfo.packageName, pkg)) {
				lable = info.loadLabel(pkManager).toString();
				iconRes = info.activityInfo.applicationInfo.icon;
				act = info.activityInfo.name;
				break;
			}
		}

		if (!TextUtils.isEmpty(act)) {
			Intent sintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			sintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, lable);
			sintent.putExtra("duplicate", false);

			ComponentName comp = new ComponentName(pkg, act);
			sintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));

			// 添加快捷方式图标
			Context pkgContext = null;
			// The given context serves its own package; another package needs a package context
			// for its icon, and if that lookup fails the shortcut is sent without an icon.
			if (TextUtils.equals(pkg, context.getPackageName())) {
				pkgContext = context;
			} else {
				try {
					pkgContext = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY
							| Context.CONTEXT_INCLUDE_CODE);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			if (pkgContext != null) {
				Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(pkgContext, iconRes);
				sintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			}

			context.sendBroadcast(sintent);
			return true;
		}

		return false;
	}

	/**
	 * Returns true unless the default Bluetooth adapter is null; an exception during the lookup
	 * also leaves it true.
	 */
	public boolean doisguest() {
		boolean tmp = true;
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				System.out.println("没有蓝牙");
				tmp = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}

	/**
	 * Looks up the launcher favorites provider for a row titled with the app name. The URI is
	 * chosen by SDK level: below 8, for example 7, it uses the launcher.settings authority,
	 * otherwise launcher2. The cursor is closed on both paths and the result is true only when the
	 * query returned at least one row.
	 */
	public static boolean hasShortCut(Context context) {
		boolean isInstallShortcut = false;
		System.out.println(getSystemVersion());
		final String KK ="content://com.android.launcher2.settings/favorites?notify=true";
		final String FROYO ="content://com.android.launcher.settings/favorites?notify=true";
		String uriText = getSystemVersion() < 8 ? FROYO: KK;
		final ContentResolver cr = context.getContentResolver();
		final Uri CONTENT_URI = Uri.parse(uriText);
		Cursor c = cr.query(CONTENT_URI, null, "title=?",
				new String[] { context.getString(R.string.app_name) }, null);
		if (c != null && c.moveToFirst()) {
			isInstallShortcut= true;
			c.close();
			c = null;
		}
		if (c != null) c.close();
		return isInstallShortcut;
	}

	private static int getSystemVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered at the highest system priority for MESSAGE_RECEIVED_ACTION only.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On the matching action it reads the message and extras and prints the message;
			// nothing else is done with them.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				System.out.println("msg:"+messge);
			}
		}
	}
	/**
	 * Prints the hashCode of the first signing certificate of this package; any failure, such as
	 * an empty signature array, is printed and ignored.
	 */
	public void getSign() {
	    try {
	      PackageInfo packageInfo = this.getPackageManager().getPackageInfo("com.quaberio.alarm", PackageManager.GET_SIGNATURES); 
	      Signature sign = packageInfo.signatures[0];
	      System.out.println("hashCode : " + sign.hashCode());
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	}
}
