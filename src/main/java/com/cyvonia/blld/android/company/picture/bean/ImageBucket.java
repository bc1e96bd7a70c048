/*
 * Holds a named group of PicInfo entries and a count.
 */
package com.cyvonia.blld.android.company.picture.bean;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<PicInfo> imageList;
}
