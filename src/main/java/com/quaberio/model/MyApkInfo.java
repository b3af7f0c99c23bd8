/*
 * Plain holder for one offered APK; setters store values unchecked, and version_code reads 0 until
 * set.
 */
package com.quaberio.model;

/** One APK the server offers, matched against installed apps for updates. */
public class MyApkInfo {
	private String game_name;
	/**
	 * An int, so it can be compared numerically; version_name is a separate String, and nothing
	 * keeps the two in step.
	 */
	private int version_code;
	private String version_name;
	private String apk_name;

	public String getGame_name() {
		return game_name;
	}

	public void setGame_name(String game_name) {
		this.game_name = game_name;
	}

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public String getVersion_name() {
		return version_name;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	public String getApk_name() {
		return apk_name;
	}

	public void setApk_name(String apk_name) {
		this.apk_name = apk_name;
	}
}
