/*
 * Turns one addCoin reply into screen messages. It parses the reply first, always notifies the
 * base screen, and refreshes the other screens only when coins were granted.
 */
package com.quaberio.mina;

import org.json.JSONObject;

import com.quaberio.alarm.BaseActivity;
import com.quaberio.alarm.MGameActivity;
import com.quaberio.alarm.QiangHaoActivity;
import com.quaberio.alarm.TimeData;
import com.quaberio.alarm.WeekTaskList;

/**
 * Handles the reply line of the native addCoin request (sign-in or share reward):
 * {"cmd":"addCoin","data":{"coin":N,"xmcoin":balance,"info":text}}. Sets the balance and posts
 * BaseActivity.basehandler 1 with arg1 = coins granted (0 when none) and obj = the text. A grant
 * also refreshes the coin headers of the code-grab and task-hall screens and the weekly task rows
 * (WeekTaskList 2 asks GetDayJL again), whichever screen asked.
 */
public class GetAddCoin {
	public void handle(int code, String reply) {
		int coin = 0;
		String info;
		// If any read fails, info becomes the fixed network message. coin keeps whatever was read
		// before the failure, which is 0 when data itself is missing.
		try {
			JSONObject data = new JSONObject(reply).getJSONObject("data");
			coin = data.getInt("coin");
			info = data.getString("info");
			TimeData.getInstance().xmcoin = data.getInt("xmcoin");
		} catch (Exception e) {
			info = "网络不稳定!";
		}
		// basehandler is null when no BaseActivity handler is set, and then the message is
		// dropped.
		if (BaseActivity.basehandler != null) {
			BaseActivity.basehandler.obtainMessage(1, coin, 0, info).sendToTarget();
		}
		if (coin != 0) {
			QiangHaoActivity.sendHandlerMessage(101);
			MGameActivity.sendHandlerMessage(12);
			if (WeekTaskList.handler != null) {
				WeekTaskList.handler.sendEmptyMessage(2);
			}
		}
	}
}
