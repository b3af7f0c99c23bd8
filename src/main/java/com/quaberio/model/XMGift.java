/*
 * Plain holder for one prize cell; values are stored unchecked.
 */
package com.quaberio.model;

/** One prize cell of the lottery wheel. LotteryActivity also reads {@code num} directly. */
public class XMGift {
	private String title;
	private String picurl;
	private int type;
	/**
	 * Public, so direct writes skip setNum; both paths reach this same field, and getNum returns
	 * whichever wrote last.
	 */
	public int num;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
