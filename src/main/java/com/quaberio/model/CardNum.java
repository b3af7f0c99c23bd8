/*
 * Plain holder pairing a game name with its code text; both start null and setters store values
 * unchecked.
 */
package com.quaberio.model;

/** A grabbed gift code kept in the local code box (存号箱). */
public class CardNum {
	private String gamename;
	private String cardinfo;

	public String getGamename() {
		return gamename;
	}

	public void setGamename(String gamename) {
		this.gamename = gamename;
	}

	public String getCardinfo() {
		return cardinfo;
	}

	public void setCardinfo(String cardinfo) {
		this.cardinfo = cardinfo;
	}
}
