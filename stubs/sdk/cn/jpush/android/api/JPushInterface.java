// Stand-in for the JPush push SDK (cn.jpush.android.api), which no registry serves.
// There is no push service here: the tags the app sets are kept and answered at once.
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	public static Set<String> tags = new HashSet<String>();

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
		tags = new HashSet<String>(newTags);
		if (callback != null) {
			callback.gotResult(0, null, tags);
		}
	}
}
