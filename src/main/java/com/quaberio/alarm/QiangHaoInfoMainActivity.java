/*
 * Builds three tabs from copies of its own intent, so every child screen sees the same extras, and
 * the SAME tab also gets the entry's id as qhid. The radio group switches tabs by tag, and the
 * subscribe button calls into the INFO child.
 */
package com.quaberio.alarm;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

/**
 * A gift-code entry's page (extras id, name, title, downurl, viewstate): the entry, the same
 * game's other entries and the game's servers as tabs, and 订阅 to subscribe to the entry.
 */
public class QiangHaoInfoMainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	private TabHost mHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qianghaoinfo);
		mHost = getTabHost();
		Intent intent = getIntent();
		// new Intent(intent) copies the extras, and setClass points each copy at its own screen.
		mHost.addTab(mHost.newTabSpec("INFO").setIndicator("INFO")
				.setContent(new Intent(intent).setClass(this, SameQHInfoActivity.class)));
		mHost.addTab(mHost.newTabSpec("SAME").setIndicator("SAME").setContent(new Intent(intent)
				.setClass(this, SameQHActivity.class).putExtra("qhid", intent.getLongExtra("id", 0))));
		mHost.addTab(mHost.newTabSpec("KF").setIndicator("KF")
				.setContent(new Intent(intent).setClass(this, QH_KF_InfoActivity.class)));
		((RadioGroup) findViewById(R.id.top_radio)).setOnCheckedChangeListener(this);
		// INFO is the first tab added, so the tab host has started it before the button can be
		// tapped, and getActivity("INFO") finds it for the cast to BaseActivity.
		findViewById(R.id.shoucang).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The entry's screen asks (its dialog goes on its parent, this page); the other
				// tabs' screens have no showDingYue.
				((BaseActivity) getLocalActivityManager().getActivity("INFO")).showDingYue("是否订阅该游戏？", 0,
						getIntent().getLongExtra("id", 0));
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.radio_button0) {
			mHost.setCurrentTabByTag("INFO");
		} else if (checkedId == R.id.radio_button1) {
			mHost.setCurrentTabByTag("SAME");
		} else if (checkedId == R.id.radio_button2) {
			mHost.setCurrentTabByTag("KF");
		}
	}
}
