/*
 * Plain holder for one task-hall task row; setters store values unchecked.
 */
package com.quaberio.model;

/** One task row of a game in the task hall. */
public class TaskData {
	private int id;
	private String name;
	/**
	 * A whole-number coin amount, 0 until set.
	 */
	private int coin;
	private String info;
	/**
	 * No state constants are defined here; the field reads 0 until setState is called.
	 */
	private int state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
