/*
 * Pairs a gif id string with its list of GifTextDrawable objects and returns both through getters
 * without copying.
 */
package com.cyvonia.blld.android.company.module.chat.gif;

import java.util.List;

public class GifObj {
	private String gifID;
	private List<GifTextDrawable> drawable;

	public GifObj(String gifID, List<GifTextDrawable> drawable) {
		this.gifID = gifID;
		this.drawable = drawable;
	}

	public String getGifId() {
		return gifID;
	}

	public List<GifTextDrawable> getGifTextDrawableList() {
		return drawable;
	}

}
