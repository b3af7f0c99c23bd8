/*
 * A bean for one list row, created by SocketClient.rows for the open-server, search and code
 * lists. QiangHao inherits all its setters, and fill finds the inherited ones too because it looks
 * at public methods. Each field is set only when the reply has the matching key, for example
 * setTypeid2 reads typeid2. Otherwise numbers stay 0 and strings stay null.
 */
package com.quaberio.dto;

import android.graphics.Bitmap;

/** One open-server (开服) entry of a list row; QiangHao (a code batch) extends it. */
public class KaiFuMessage {
	private long id;
	private String gamename;
	private String title;
	/**
	 * The sort key: the getKaiFuList and updataGameMessage replies merge both lists in ascending
	 * kftime order.
	 */
	private long kftime;
	private String picurl;
	/**
	 * Not filled from JSON, because fill handles no Bitmap parameter, so it stays null unless
	 * other code sets it.
	 */
	private Bitmap gameicon;
	private int typeid;
	/**
	 * A string, unlike typeid, so fill reads this key with getString.
	 */
	private String typeid2;
	private int state;
	private int coins;
	private int interestnum;
	private int preparenum;
	private String regurl;
	private int showtype;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGamename() {
		return gamename;
	}

	public void setGamename(String gamename) {
		this.gamename = gamename;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getKftime() {
		return kftime;
	}

	public void setKftime(long kftime) {
		this.kftime = kftime;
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

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public String getTypeid2() {
		return typeid2;
	}

	public void setTypeid2(String typeid2) {
		this.typeid2 = typeid2;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getInterestnum() {
		return interestnum;
	}

	public void setInterestnum(int interestnum) {
		this.interestnum = interestnum;
	}

	public int getPreparenum() {
		return preparenum;
	}

	public void setPreparenum(int preparenum) {
		this.preparenum = preparenum;
	}

	public String getRegurl() {
		return regurl;
	}

	public void setRegurl(String regurl) {
		this.regurl = regurl;
	}

	public int getShowtype() {
		return showtype;
	}

	public void setShowtype(int showtype) {
		this.showtype = showtype;
	}
}
