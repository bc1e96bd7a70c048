/*
 * A serializable record of one image's id, thumbnail and full paths, with a selection flag that
 * starts false.
 */
package com.cyvonia.blld.android.company.picture.bean;

import java.io.Serializable;

public class ImageItem  implements Serializable{
	private static final long serialVersionUID = -7548489604962470790L;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected=false;
}
