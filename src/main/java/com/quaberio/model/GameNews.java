/*
 * Plain holder for one game article; values are kept exactly as set, and nothing here parses time
 * or checks id.
 */
package com.quaberio.model;

/** One news or guide article of a game. */
public class GameNews {
	private long id;
	private String title;
	private long time;
	private String flag;
	/**
	 * A String despite its name; it has nothing to do with android.content.Context.
	 */
	private String context;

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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
}
