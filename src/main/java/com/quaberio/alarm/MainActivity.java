/*
 * Builds the main tab host with nine child screens and publishes static handles (tab host, radio
 * buttons, handler, WeChat API), so other screens can switch tabs and post messages without a
 * reference to this activity. The statics are null until onCreate runs, which sendHandlerMessage
 * and ExitGame check for. The handler forwards message 3 to BaseActivity's handler and turns
 * message 5 into a WeChat share.
 */
package com.quaberio.alarm;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The main screen: a tab host whose tabs are switched by tag from the screens, and by the radio
 * buttons at the bottom for the four main tabs.
 */
public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	public static TabHost mHost;
	public static RadioButton btn2, btn3, btn4, tabtn;
	public static IWXAPI api;
	public static Handler handler;
	private static MainActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintabs);
		instance = this;
		// The alarm lead time chosen in the settings (NZSheZhiActivity): "0".."3" = 30, 15, 5, 0 minutes.
		TimeData.getInstance().befortime = new int[] { 30, 15, 5, 0 }[Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(this).getString("kftime", "0"))];
		// The app is registered with WeChat under TimeData.appid before any share can go through
		// api.
		api = WXAPIFactory.createWXAPI(this, TimeData.getInstance().appid, false);
		api.registerApp(TimeData.getInstance().appid);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					if (BaseActivity.basehandler != null) {
						// Message.obtain(msg) sends a copy, because msg is recycled once
						// handleMessage returns; with no basehandler the message is dropped.
						BaseActivity.basehandler.sendMessage(Message.obtain(msg));
					}
					break;
				case 5:
					share();
					break;
				}
			}
		};
		mHost = getTabHost();
		// Only QH, KF, PUBU and MGAME have radio buttons; the other tabs are reached through
		// setCurrentTabByTag on the static mHost.
		addTab("QH", QiangHaoActivity.class, 0);
		addTab("KF", YouXikfActivity.class, 0);
		// The PUBU tab reads the starturl that its caller set just before the switch, so it is
		// created anew whenever it is shown.
		addTab("PUBU", RemenActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		addTab("MGAME", MGameActivity.class, 0);
		addTab("SZ", YingYongSZActivity.class, 0);
		addTab("SET2", NZSheZhiActivity.class, 0);
		addTab("CUNHAO", CunHaoActivity.class, 0);
		addTab("TWO", MyLoveList.class, 0);
		addTab("XMCOIN", XMCoinActivity.class, 0);
		btn2 = (RadioButton) findViewById(R.id.radio_button1);
		btn3 = (RadioButton) findViewById(R.id.radio_button2);
		btn4 = (RadioButton) findViewById(R.id.radio_button3);
		// tabtn starts as the MGAME button; radio_button0 gets no static field.
		tabtn = btn4;
		((RadioGroup) findViewById(R.id.main_radio)).setOnCheckedChangeListener(this);
	}

	private void addTab(String tag, Class<?> cls, int flags) {
		Intent intent = new Intent(this, cls).addFlags(flags);
		mHost.addTab(mHost.newTabSpec(tag).setIndicator(tag).setContent(intent));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.radio_button0) {
			mHost.setCurrentTabByTag("QH");
		} else if (checkedId == R.id.radio_button1) {
			mHost.setCurrentTabByTag("KF");
		} else if (checkedId == R.id.radio_button2) {
			mHost.setCurrentTabByTag("PUBU");
		} else if (checkedId == R.id.radio_button3) {
			mHost.setCurrentTabByTag("MGAME");
		}
	}

	/**
	 * Shares the app to WeChat; a share from the tasks earns coins when WeChat reports success
	 * (WXEntryActivity).
	 */
	private void share() {
		// Set before sending, because WeChat's result arrives later and asynchronously.
		TimeData.getInstance().isrenwufenxiang = true;
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = TimeData.getInstance().baseurl;
		WXMediaMessage message = new WXMediaMessage(webpage);
		message.title = getString(R.string.app_name);
		message.description = getString(R.string.share_text);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time gives each share its own transaction id, e.g. two shares a few
		// milliseconds apart differ.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		// iswx true sends to a chat (session), false to the timeline.
		req.scene = TimeData.getInstance().iswx ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	/**
	 * Does nothing until a MainActivity has been created, because handler is null before that.
	 */
	public static void sendHandlerMessage(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Finishes only the most recently created instance, the one stored in onCreate.
	 */
	public static void ExitGame() {
		if (instance != null) {
			instance.finish();
		}
	}
}
