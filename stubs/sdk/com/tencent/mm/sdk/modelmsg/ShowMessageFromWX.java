// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: WeChat asking
// the app to show a message.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class ShowMessageFromWX {
	public static class Req extends BaseReq {
		@Override
		public int getType() {
			return 4;
		}
	}
}
