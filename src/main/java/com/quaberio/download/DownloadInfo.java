/*
 * An immutable record of one download part, built from Dao rows or by Downloader when it splits a
 * file. threadId numbers the parts from 0 and, together with url, picks out the row that Dao
 * updates.
 */
package com.quaberio.download;

/**
 * One part of a ranged download: bytes startPos..endPos of url, of which compeleteSize are done.
 */
public class DownloadInfo {
	private int threadId;
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private String url;

	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getUrl() {
		return url;
	}
}
