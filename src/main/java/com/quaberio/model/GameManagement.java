/*
 * Plain mutable holder for one downloadable game, used for several kinds of list, so any one use
 * fills only some fields. Setters store values as given with no checks; numbers default to 0 and
 * objects to null. Nothing here ties related fields together: picurl and gameicon, packagename and
 * packname, and states and state are each set independently.
 */
package com.quaberio.model;

import android.graphics.Bitmap;

/** A downloadable game: task-hall entry, update entry or running download. */
public class GameManagement {
	private long id;
	private String title;
	private String url;
	private String picurl;
	/**
	 * Holds a decoded Bitmap kept apart from picurl; nothing here loads one from the other.
	 */
	private Bitmap gameicon;
	private String size;
	private String content;
	private String version;
	/**
	 * A String, while MyApkInfo keeps its version code as an int, so comparing the two needs
	 * parsing first.
	 */
	private String versioncode;
	private String oldversionname;
	private String packagename;
	/**
	 * Separate from packagename; the two are set independently and nothing here keeps them equal.
	 */
	private String packname;
	private long time;
	private int pageindex;
	private int xmcoin;
	private int allcoin;
	private int daytimes;
	private String tasktype;
	/**
	 * setStates stores the given array and getStates returns that same array, so a change made
	 * through either reference is seen by both.
	 */
	private int[] states;
	/**
	 * Independent of states; setting one leaves the other unchanged.
	 */
	private int state;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public Bitmap getGameicon() {
		return gameicon;
	}

	public void setGameicon(Bitmap gameicon) {
		this.gameicon = gameicon;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(String versioncode) {
		this.versioncode = versioncode;
	}

	public String getOldversionname() {
		return oldversionname;
	}

	public void setOldversionname(String oldversionname) {
		this.oldversionname = oldversionname;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getPageindex() {
		return pageindex;
	}

	public void setPageindex(int pageindex) {
		this.pageindex = pageindex;
	}

	public int getXmcoin() {
		return xmcoin;
	}

	public void setXmcoin(int xmcoin) {
		this.xmcoin = xmcoin;
	}

	public int getAllcoin() {
		return allcoin;
	}

	public void setAllcoin(int allcoin) {
		this.allcoin = allcoin;
	}

	public int getDaytimes() {
		return daytimes;
	}

	public void setDaytimes(int daytimes) {
		this.daytimes = daytimes;
	}

	public String getTasktype() {
		return tasktype;
	}

	public void setTasktype(String tasktype) {
		this.tasktype = tasktype;
	}

	public int[] getStates() {
		return states;
	}

	public void setStates(int[] states) {
		this.states = states;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
