/*
 * A bean for one game's details, filled by SocketClient.fill. fill calls each setter whose name,
 * after set with the first letter lowered, matches a key of the reply, such as gamename, picurl or
 * isover. Keys missing from the reply leave their fields null or false. gameicon is a Bitmap and
 * is never set that way; SocketClient.gameInfo sets it from the picture cache using picurl.
 */
package com.quaberio.dto;

import android.graphics.Bitmap;

/** The game shown on a game page: header fields, description HTML and screenshots. */
public class GameInfo {
	private String gamename;
	private String picurl;
	private Bitmap gameicon;
	private String gamebigtype;
	private String theme;
	private String size;
	private String picture;
	private String xingji;
	private String gamecontext;
	/**
	 * Filled from a JSON array of strings, one element per entry.
	 */
	private String[] moreimg;
	/**
	 * Read through isIsover. The updataGameDes reply overwrites it on each page of descriptions.
	 */
	private boolean isover;
	private String regurl;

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

	public Bitmap getGameicon() {
		return gameicon;
	}

	public void setGameicon(Bitmap gameicon) {
		this.gameicon = gameicon;
	}

	public String getGamebigtype() {
		return gamebigtype;
	}

	public void setGamebigtype(String gamebigtype) {
		this.gamebigtype = gamebigtype;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getXingji() {
		return xingji;
	}

	public void setXingji(String xingji) {
		this.xingji = xingji;
	}

	public String getGamecontext() {
		return gamecontext;
	}

	public void setGamecontext(String gamecontext) {
		this.gamecontext = gamecontext;
	}

	public String[] getMoreimg() {
		return moreimg;
	}

	public void setMoreimg(String[] moreimg) {
		this.moreimg = moreimg;
	}

	public boolean isIsover() {
		return isover;
	}

	public void setIsover(boolean isover) {
		this.isover = isover;
	}

	public String getRegurl() {
		return regurl;
	}

	public void setRegurl(String regurl) {
		this.regurl = regurl;
	}
}
