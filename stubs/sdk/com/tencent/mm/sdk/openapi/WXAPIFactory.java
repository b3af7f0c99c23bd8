// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves. WeChat itself is
// absent: sendReq keeps the request as WeChat would take it (the last one is in lastReq), and
// a run plays WeChat's answer by starting the app's WXEntryActivity with an intent carrying
// "_wxapi_baseresp_errcode", which handleIntent turns into the BaseResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	public static final String ERRCODE = "_wxapi_baseresp_errcode";
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, final String appId, boolean check) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return id != null;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(ERRCODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(ERRCODE, 0);
				resp.transaction = lastReq == null ? null : lastReq.transaction;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
