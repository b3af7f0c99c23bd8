/*
 * Receives callbacks from the WeChat SDK. When the activity is created, or is handed a new intent,
 * it passes that intent to the shared MainActivity.api, which calls back onReq or onResp on this
 * instance. onResp shows a toast for the result code. On a successful share, while the TimeData
 * flag isrenwufenxiang is set and the network is up, it also posts a message to
 * BaseActivity.basehandler. Both callbacks finish the activity, so each launch serves a single
 * callback.
 */
package com.quaberio.alarm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.quaberio.alarm.BaseActivity;
import com.quaberio.alarm.MainActivity;
import com.quaberio.alarm.R;
import com.quaberio.alarm.TimeData;
import com.quaberio.util.Tools;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() pointing at the newest intent; without it, later reads would
		// still see the intent that created the activity.
		setIntent(intent);
		MainActivity.api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case 3: // 从微信获取消息
			goToGetMsg();
			break;
		case 4: // 微信展示消息
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
		finish();
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
	    System.out.println("resP;"+resp.errCode);
		// Holds a string resource id. Every branch of the switch assigns it, so the initial 0 is
		// never shown.
		int result = 0;

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			
			if(TimeData.getInstance().isrenwufenxiang){
				if (Tools.isNetWork(WXEntryActivity.this))

				{
					System.out.println("wx 成功！");
				// When iswx is true the message carries "weixint" and the flag turns false;
				// otherwise it carries "wxpyqt" and the flag turns true, so consecutive successful
				// shares alternate between the two.
				if(TimeData.getInstance().iswx){
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = 1;
					msg.obj = "weixint";
					BaseActivity.basehandler.sendMessage(msg);
					TimeData.getInstance().iswx = false;
				}else{
					final Message msg = new Message();
					msg.what = 3;
					msg.arg1 = 1;
					msg.obj = "wxpyqt";
					BaseActivity.basehandler.sendMessage(msg);
					TimeData.getInstance().iswx = true;
			

				}
			} else {
				// When offline, no message is posted and iswx is left unchanged; the result toast
				// below is still shown.
				Toast toast = Toast.makeText(this,
						"请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
		}
				
			}
			
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}

		// Shown for every result code, including after the network toast.
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		finish();
	}

	private void goToGetMsg() {
		
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		
	}
}
