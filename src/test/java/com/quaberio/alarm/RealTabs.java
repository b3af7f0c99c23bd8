/*
 * Robolectric shadows for the tab classes. Host, Spec, Group and Tabs declare no @Implementation
 * of their own, so the real methods run. Child makes getParent read the real mParent field, and
 * NoSandbox reports that no intent starts an SDK sandbox activity.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows of TabHost, TabActivity and ActivityGroup keep the tabs without starting their
 * activities. These shadows let the real classes run (robolectric.properties names them), so the
 * tab hosts start their screens as on a device.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** A tab's screen has its tab host as parent, as on a device. */
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@RealObject
		Activity real;

		/**
		 * Reads Activity's mParent field directly from the real object, so a tab screen returns
		 * the host that started it.
		 */
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/**
	 * Group and Tabs extend Child, so ActivityGroup and TabActivity screens get the same
	 * getParent.
	 */
	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answers false for every intent, so every start takes the normal activity path.
			return false;
		}
	}
}
