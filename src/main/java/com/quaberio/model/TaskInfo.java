/*
 * Holder for a single String, null until setGameinfo is called.
 */
package com.quaberio.model;

/** Extra text of a coin task. */
public class TaskInfo {
	private String gameinfo;

	public String getGameinfo() {
		return gameinfo;
	}

	public void setGameinfo(String gameinfo) {
		this.gameinfo = gameinfo;
	}
}
