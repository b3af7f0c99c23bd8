/*
 * Plain holder for one weekly-task row; setters store values as given, so ints read 0 and title
 * reads null until set.
 */
package com.quaberio.model;

/** One row of the weekly tasks (sign-in, share, lottery). */
public class WeekTask {
	private int id;
	private String title;
	/**
	 * No type or state constants are defined here.
	 */
	private int type;
	private int state;
	/**
	 * Nothing here keeps hastimes at or below maxtimes; code comparing them must handle either
	 * order.
	 */
	private int hastimes;
	private int maxtimes;
	private int lastday;
	/**
	 * Counted apart from hastimes; the two are set independently.
	 */
	private int cjtimes;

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getHastimes() {
		return hastimes;
	}

	public void setHastimes(int hastimes) {
		this.hastimes = hastimes;
	}

	public int getMaxtimes() {
		return maxtimes;
	}

	public void setMaxtimes(int maxtimes) {
		this.maxtimes = maxtimes;
	}

	public int getLastday() {
		return lastday;
	}

	public void setLastday(int lastday) {
		this.lastday = lastday;
	}

	public int getCjtimes() {
		return cjtimes;
	}

	public void setCjtimes(int cjtimes) {
		this.cjtimes = cjtimes;
	}
}
