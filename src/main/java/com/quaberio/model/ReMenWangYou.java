/*
 * Plain holder for one hot-news card; values are stored as set with no checks.
 */
package com.quaberio.model;

import android.graphics.Bitmap;

/** One hot-news card of the PUBU page. */
public class ReMenWangYou {
	private long id;
	private String title;
	private String litpic;
	/**
	 * A Bitmap kept apart from litpic; it stays null until setGameimg is called.
	 */
	private Bitmap gameimg;
	/**
	 * A long with no unit fixed here; it reads 0 until set.
	 */
	private long senddate;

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

	public String getLitpic() {
		return litpic;
	}

	public void setLitpic(String litpic) {
		this.litpic = litpic;
	}

	public Bitmap getGameimg() {
		return gameimg;
	}

	public void setGameimg(Bitmap gameimg) {
		this.gameimg = gameimg;
	}

	public long getSenddate() {
		return senddate;
	}

	public void setSenddate(long senddate) {
		this.senddate = senddate;
	}
}
