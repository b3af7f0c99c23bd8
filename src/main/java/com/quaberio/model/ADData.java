/*
 * Plain holder for one banner ad; setters store values as given with no checks, and every field
 * stays null until set.
 */
package com.quaberio.model;

import android.graphics.Bitmap;

/** One banner ad: picture and target url. */
public class ADData {
	private String img;
	private String url;
	private Bitmap pic;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Bitmap getPic() {
		return pic;
	}

	public void setPic(Bitmap pic) {
		this.pic = pic;
	}
}
