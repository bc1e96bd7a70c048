package com.cyvonia.blld.android.company.picture.utils;

import android.content.Context;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.picture.bean.PicInfo;

/**
 * Loads pictures at full screen size for the media gallery.
 */
public class CustfImageLoader {
	private ImageWorker worker;

	public CustfImageLoader(Context context) {
		worker = new ImageWorker(context);
	}

	public void displayImage(PicInfo picInfo, ImageView imageView) {
		worker.loadImage(0, picInfo, imageView, PicInfo.PIC_SIZE_ORIGINAL);
	}
}
