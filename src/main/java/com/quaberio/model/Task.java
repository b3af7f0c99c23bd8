/*
 * Plain holder for one coin task; values are stored as given with no checks.
 */
package com.quaberio.model;

import android.graphics.Bitmap;

/** A coin task of a game. */
public class Task {
	/**
	 * An int id, unlike the long ids of GameManagement and GameDes.
	 */
	private int id;
	private String title;
	private String content;
	private Bitmap gameicon;
	/**
	 * Reads 0 until set; nothing here rejects negative values.
	 */
	private int xmcoin;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Bitmap getGameicon() {
		return gameicon;
	}

	public void setGameicon(Bitmap gameicon) {
		this.gameicon = gameicon;
	}

	public int getXmcoin() {
		return xmcoin;
	}

	public void setXmcoin(int xmcoin) {
		this.xmcoin = xmcoin;
	}
}
