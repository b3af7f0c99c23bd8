/*
 * A plain record of one installed app and its pending update. Every field starts empty, zero or
 * null and is filled in by the code that lists the apps.
 */
package com.quaberio.check;

import android.graphics.drawable.Drawable;

/**
 * One installed application, as Tools.getHasApp lists it into TimeData.hasapplist;
 * apkName and newVersionName describe an available update (ShowListActivity).
 */
public class ApplicationInfo {
	public String appName = "";
	public String packageName = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable appIcon = null;
	public String apkName = "";
	public String newVersionName = "";
}
