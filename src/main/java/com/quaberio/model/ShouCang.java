/*
 * Plain holder for one subscription; setters store values unchecked, with numbers at 0 and objects
 * null until set.
 */
package com.quaberio.model;

import android.graphics.Bitmap;

/** A subscription (订阅) to a game's code batches. */
public class ShouCang {
	/**
	 * A long, while qhid and gameid are ints; the three are set independently and nothing here
	 * relates them.
	 */
	private long id;
	private int qhid;
	private int gameid;
	private String gamename;
	private String picurl;
	/**
	 * A decoded Bitmap kept beside picurl; nothing here loads it.
	 */
	private Bitmap scbitmap;
	/**
	 * A long with no unit fixed here.
	 */
	private long time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getQhid() {
		return qhid;
	}

	public void setQhid(int qhid) {
		this.qhid = qhid;
	}

	public int getGameid() {
		return gameid;
	}

	public void setGameid(int gameid) {
		this.gameid = gameid;
	}

	public String getGamename() {
		return gamename;
	}

	public void setGamename(String gamename) {
		this.gamename = gamename;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public Bitmap getScbitmap() {
		return scbitmap;
	}

	public void setScbitmap(Bitmap scbitmap) {
		this.scbitmap = scbitmap;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
