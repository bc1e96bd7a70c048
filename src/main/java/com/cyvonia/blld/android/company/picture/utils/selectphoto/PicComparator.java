/*
 * Compares b to a in Long.compare, so a larger lastModified sorts earlier, and equal times give 0.
 */
package com.cyvonia.blld.android.company.picture.utils.selectphoto;

import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.util.Comparator;

/**
 * Newest first, by last modified time.
 */
public class PicComparator implements Comparator<PicInfo> {
	@Override
	public int compare(PicInfo a, PicInfo b) {
		return Long.compare(b.getLastModified(), a.getLastModified());
	}
}
