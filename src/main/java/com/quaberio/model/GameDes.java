/*
 * Plain holder for one server-opening entry; setters store values unchecked, so numbers read 0,
 * islove reads false and strings read null until set.
 */
package com.quaberio.model;

/** One server opening of a game (also a favourite with an alarm). */
public class GameDes {
	private long id;
	private String gamename;
	private String funame;
	/**
	 * A long whose unit and origin are not fixed here; the code that writes it and the code that
	 * reads it must agree on them.
	 */
	private long kftime;
	private String registurl;
	/**
	 * The getter is named isIslove, so bean-style tools see this flag as a property named islove.
	 */
	private boolean islove;
	private int type;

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

	public String getFuname() {
		return funame;
	}

	public void setFuname(String funame) {
		this.funame = funame;
	}

	public long getKftime() {
		return kftime;
	}

	public void setKftime(long kftime) {
		this.kftime = kftime;
	}

	public String getRegisturl() {
		return registurl;
	}

	public void setRegisturl(String registurl) {
		this.registurl = registurl;
	}

	public boolean isIslove() {
		return islove;
	}

	public void setIslove(boolean islove) {
		this.islove = islove;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
