/*
 * Plain holder for one guild entry; each setter stores its value unchecked, and every object field
 * starts null.
 */
package com.quaberio.model;

import android.graphics.Bitmap;

/** One guild (公会) entry. */
public class Guild {
	private String title;
	private String areaname;
	private long time;
	/**
	 * Kept as a String, so leading zeros and non-digit text are stored unchanged.
	 */
	private String qq;
	private String slogan;
	private String picurl;
	/**
	 * A decoded Bitmap held beside picurl; nothing here fills it, so it stays null until setGhpic
	 * is called.
	 */
	private Bitmap ghpic;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAreaname() {
		return areaname;
	}

	public void setAreaname(String areaname) {
		this.areaname = areaname;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public Bitmap getGhpic() {
		return ghpic;
	}

	public void setGhpic(Bitmap ghpic) {
		this.ghpic = ghpic;
	}
}
