// Stand-in for the JPush push SDK's InstrumentedActivity, which no registry serves.
// The push service is outside this app: it is a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
