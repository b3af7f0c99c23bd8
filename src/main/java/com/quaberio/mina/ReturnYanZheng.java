/*
 * Applies one getCardInfo reply to TimeData and sends SameQHInfoActivity its result messages in a
 * fixed order.
 */
package com.quaberio.mina;

import org.json.JSONObject;

import android.os.Handler;

import com.quaberio.alarm.SameQHInfoActivity;
import com.quaberio.alarm.TimeData;

/**
 * Handles the reply line of the native getCardInfo request (code 2022):
 * {"cmd":"getCardInfo","data":{"cardinfo":..,"xmcoin":balance}}, where cardinfo is the code, ""
 * when none is left, "qhfalse" past the allowed count, or a message. Sets TimeData.cardinfo and
 * the balance, then posts SameQHInfoActivity 4 (show the balance), 32 (open the chest) and 19 (the
 * result), or 24 past the count; 9 when there is no reply.
 */
public class ReturnYanZheng {
	public void handle(int code, String reply) {
		// Read once, so every message below goes to the same handler even if the static field
		// changes meanwhile.
		Handler h = SameQHInfoActivity.handler;
		try {
			JSONObject data = new JSONObject(reply).getJSONObject("data");
			TimeData.getInstance().cardinfo = data.getString("cardinfo");
			TimeData.getInstance().xmcoin = data.getInt("xmcoin");
		} catch (Exception e) {
			if (h != null) {
				h.sendEmptyMessage(9);
			}
			return;
		}
		// Sent in this order on one handler, so they are handled in this order. With no handler
		// nothing is sent, but TimeData still holds the result.
		if (h != null) {
			h.sendEmptyMessage(4);
			h.sendEmptyMessage(32);
			h.sendEmptyMessage("qhfalse".equals(TimeData.getInstance().cardinfo) ? 24 : 19);
		}
	}
}
