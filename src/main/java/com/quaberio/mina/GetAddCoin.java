package com.quaberio.mina;

import org.json.JSONObject;

import com.quaberio.alarm.BaseActivity;
import com.quaberio.alarm.TimeData;

/**
 * Handles the reply line of the native addCoin request (sign-in or share reward):
 * {"cmd":"addCoin","data":{"coin":N,"xmcoin":balance,"info":text}}. Sets the balance and posts
 * BaseActivity.basehandler 1 with arg1 = coins granted (0 when none) and obj = the text.
 */
public class GetAddCoin {
	public void handle(int code, String reply) {
		int coin = 0;
		String info;
		try {
			JSONObject data = new JSONObject(reply).getJSONObject("data");
			coin = data.getInt("coin");
			info = data.getString("info");
			TimeData.getInstance().xmcoin = data.getInt("xmcoin");
		} catch (Exception e) {
			info = "网络不稳定!";
		}
		if (BaseActivity.basehandler != null) {
			BaseActivity.basehandler.obtainMessage(1, coin, 0, info).sendToTarget();
		}
	}
}
