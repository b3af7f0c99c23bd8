/*
 * Plain holder for one coin-log entry; every setter stores its value unchecked.
 */
package com.quaberio.model;

/** One entry of the coin log. */
public class TaskCoinLog {
	/**
	 * No allowed values are defined here; it reads 0 until set.
	 */
	private int type;
	/**
	 * An int, so amounts are whole numbers; negative values are not rejected.
	 */
	private int coin;
	private String gamename;
	private long time;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public String getGamename() {
		return gamename;
	}

	public void setGamename(String gamename) {
		this.gamename = gamename;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
