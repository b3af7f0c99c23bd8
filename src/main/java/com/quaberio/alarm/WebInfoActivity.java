/*
 * Shows one article. The title and publish time come from the intent, and the body arrives later.
 * onCreate installs the static handler first. Then, when Tools.isNetWork passes, it asks the
 * socket client for the article. SocketClient stores the article in TimeData.xinwen and posts 16,
 * which loads its HTML into the WebView.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One news or guide article (extras id, title, time): its HTML comes from getXinWenInfo as
 * message 16.
 */
public class WebInfoActivity extends Activity {
	public static Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xinweninfo);
		((TextView) findViewById(R.id.xinwen_title)).setText(getIntent().getStringExtra("title"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		((TextView) findViewById(R.id.xinwen_time)).setText(format.format(new Date(getIntent().getLongExtra("time", 0) * 1000L)));
		findViewById(R.id.kf_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Assigned before the request is sent, so the reply's message 16 has a target.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 16) {
					TimeData.getInstance().islogin = false;
					WebView wv = (WebView) findViewById(R.id.webview);
					wv.getSettings().setJavaScriptEnabled(true);
					BrowserSettings.getInstance().addObserver(wv.getSettings());
					BrowserSettings.getInstance().update();
					wv.loadDataWithBaseURL(null, Tools.changeImageSrc(TimeData.getInstance().xinwen.getContext()), "text/html", "utf-8", null);
				}
			}
		};
		if (Tools.isNetWork(this)) {
			TimeData.getInstance().islogin = true;
			TimeData.getInstance().androidclient.getXinWenInfo(getIntent().getLongExtra("id", 0));
		} else {
			Toast.makeText(this, "请连接网络!", Toast.LENGTH_SHORT).show();
		}
	}
}
