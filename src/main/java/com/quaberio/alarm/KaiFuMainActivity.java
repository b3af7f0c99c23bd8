/*
 * Hosts four child screens for one game in a tab host, each started with the same name extra this
 * page received, and switches them from a radio group. A static handler lets other code start a
 * download: message 2 on it downloads the game currently held in TimeData.gameinfo, either in the
 * browser or through downService.
 */
package com.quaberio.alarm;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.quaberio.download.downService;
import com.quaberio.dto.GameInfo;
import com.quaberio.util.Tools;

/**
 * A game's page (extra "name"): its details, servers, guides and news as tabs.
 */
public class KaiFuMainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	public static Handler handler;
	private TabHost mHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kfmain);
		// Static and replaced on every onCreate, so messages reach the most recently created page.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					download();
				}
			}
		};
		mHost = getTabHost();
		addTab("INFO", GameInfoActivity.class);
		addTab("KF", KaiFuInfoActivity.class);
		addTab("GL", GongLueActivity.class);
		addTab("XW", XinWenActivity.class);
		((RadioGroup) findViewById(R.id.kaifu_radio)).setOnCheckedChangeListener(this);
	}

	private void addTab(String tag, Class<?> cls) {
		// Every tab gets the same name extra, so all four show the same game.
		Intent intent = new Intent(this, cls).putExtra("name", getIntent().getStringExtra("name"));
		mHost.addTab(mHost.newTabSpec(tag).setIndicator(tag).setContent(intent));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.kaifu_gameinfo) {
			mHost.setCurrentTabByTag("INFO");
		} else if (checkedId == R.id.kaifu_new) {
			mHost.setCurrentTabByTag("KF");
		} else if (checkedId == R.id.kaifu_gonglue) {
			mHost.setCurrentTabByTag("GL");
		} else if (checkedId == R.id.kaifu_xinwen) {
			mHost.setCurrentTabByTag("XW");
		}
	}

	/**
	 * Starts the download of the shown game: in the app when in-app download is on, else in the
	 * browser.
	 */
	private void download() {
		GameInfo gameinfo = TimeData.getInstance().gameinfo;
		if (gameinfo == null) {
			return;
		}
		String url = gameinfo.getRegurl();
		// Counting and logging happen only when the network is up; the download below starts
		// either way.
		if (Tools.isNetWork(this)) {
			TimeData.getInstance().androidclient.addPrepareNum(gameinfo.getGamename());
			Tools.MyDownEvent(this, gameinfo.getGamename(), "开服详情页面");
		}
		// isnotice picks the path: when false, regurl opens in a browser; when true, it goes to
		// downService with a fresh notification id.
		if (!TimeData.getInstance().isnotice) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			// Incremented before use, so three downloads started in a row get titleId 1, 2 and 3
			// from a fresh counter.
			TimeData.getInstance().downid++;
			Intent intent = new Intent(this, downService.class);
			intent.putExtra("titleId", TimeData.getInstance().downid);
			intent.putExtra("name", gameinfo.getGamename());
			intent.putExtra("url", url);
			intent.putExtra("picurl", gameinfo.getPicurl());
			startService(intent);
		}
		Toast.makeText(this, "开始下载!", Toast.LENGTH_LONG).show();
	}
}
