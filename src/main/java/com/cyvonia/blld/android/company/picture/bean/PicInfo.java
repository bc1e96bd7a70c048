/*
 * Carries one media file through selection and upload: its local path, cloud url and file id,
 * display name, upload progress and video details. getVideoThumbPicInfo builds a second PicInfo
 * for a video's thumbnail so it can be uploaded as its own file, copying the record id, function
 * and rename flag. The static helpers work out grid item widths from the screen width and fall
 * back to 116 when no Context is available. getMD5String hashes the url string, not the file
 * contents.
 */
package com.cyvonia.blld.android.company.picture.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.Serializable;
import java.security.MessageDigest;

/**
 * 包含实体文件path，以及上传成功的云端url以及fileid
 */

public class PicInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	//获取原图
	public static final String PIC_SIZE_ORIGINAL="original";
	//获取缩略图
	public static final String PIC_SIZE_SMALL="small";
	//无缩略图信息
	public static final String NO_THUMB = "nothumb";
	
	private String path;
	private String url;
	private String fileid;
	private String pic_name;
	private boolean isAdd;// 列表是否添加按钮
	private String thumbnailPath;
	private long lastModified;// 文件最后修改过的日期
	private int upload_progress = -1;// 图片上传进度，默认-1

	public String recordId;
	public long duration;// 微视频时长
	public int width;// 图片文件宽
	public int height;// 图片文件高
	public long size;//文件大小
	public String function;
	public String thumbId;
	public String thumbPath;
	public boolean isVideoThumb;
	//0图片、1视频
	public int mediaType;
	public boolean isNeedRenameTaskDel = true;
	public boolean isLoading = false;
	//视频缩略图生成进度
	public int videoThumbProgress = -1;
	
	/**
	 * Returns null unless this is a video (mediaType 1) that has a thumbId or a thumbPath. When
	 * both are set, the thumbPath branch runs second, so the name comes from the path while the
	 * file id still comes from thumbId. With only thumbPath set, the file id stays null.
	 */
	public PicInfo getVideoThumbPicInfo(){
		PicInfo info = null;
		if(mediaType == 1 && (!TextUtils.isEmpty(thumbId) || !TextUtils.isEmpty(thumbPath))){
			info = new PicInfo();
			info.isNeedRenameTaskDel = isNeedRenameTaskDel;
			info.isVideoThumb = true;
			info.recordId = recordId;
			if(StringUtil.isNotEmpty(function)){
				info.function = function;
			}
			if(!TextUtils.isEmpty(thumbId)){
				info.setFileId(thumbId);
				info.setPicName(ImageUtils.getCamSuffixPicName(thumbId));
			}
			if(!TextUtils.isEmpty(thumbPath)){
				info.setPath(thumbPath);
				info.setPicName(ImageUtils.getPicName(thumbPath));
			}
		}
		return info;
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getFileId() {
		return fileid;
	}
	public void setFileId(String fileid) {
		this.fileid = fileid;
	}

	public int getUpload_progress() {
		return upload_progress;
	}

	public void setUpload_progress(int upload_progress) {
		this.upload_progress = upload_progress;
	}

	public String getPicName() {
		return pic_name;
	}

	public void setPicName(String pic_name) {
		this.pic_name = pic_name;
	}

	/**
	 * A flag kept apart from isAdd; both start false.
	 */
	private boolean isAddImg = false;


	/**
	 * 添加按钮
	 */
	public boolean isAddImg() {
		return isAddImg;
	}

	public void setAddImg(boolean isAddImg) {
		this.isAddImg = isAddImg;
	}
	/**
	 * Works out the column width for a grid with padding on both sides and a gap between columns.
	 * Example: if dip2px gives 45 for the padding and 9 for the gap, 4 columns on a 1080px screen
	 * give (1080-90-27)/4 = 240, because integer division drops the .75. A numColumns of 0 throws
	 * ArithmeticException.
	 */
	public static int getPhotoItemWitdh(Context context, int numColumns) {
		if (getScreenWidth(context) == 0) {
			return 116;
		}
		int itemSpace = DensityUtil.dip2px(context, 3);
		int padding = DensityUtil.dip2px(context, 15);
		int columnWidth = (getScreenWidth(context) - padding * 2 - (numColumns - 1)
				* itemSpace)
				/ numColumns;
		return columnWidth;
	}

	/**
	 * Same calculation as getPhotoItemWitdh, but with padding on the left only, a right margin
	 * given in dp by the caller, and a 1dp gap between columns.
	 */
	public static int getPicItemWidth(Context context, int numColumns,
			int margin) {
		if (getScreenWidth(context) == 0) {
			return 116;
		}
		int itemSpace = DensityUtil.dip2px(context, 1);
		int padding = DensityUtil.dip2px(context, 15);
		int margin_right = DensityUtil.dip2px(context, margin);
		int columnWidth = (getScreenWidth(context) - padding - margin_right - (numColumns - 1)
				* itemSpace)
				/ numColumns;
		return columnWidth;
	}
	/**
	 * Returns 0 for a null Context, and both width helpers treat 0 as unknown and return 116.
	 */
	public static int getScreenWidth(Context context) {
		int displayWidth = 0;
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			displayWidth = dm.widthPixels;
		}
		return displayWidth;
	}
	public boolean isAdd() {
		return isAdd;
	}
	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}
	public String getThumbnailPath() {
		return thumbnailPath;
	}
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Returns the hex MD5 of the url's bytes in the platform default charset. Returns null when
	 * StringUtil reports the url empty or when the digest throws.
	 */
	public String getMD5String() {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			if (!StringUtil.isEmpty(url)) {
				digest.update(url.getBytes());
				byte[] bb = digest.digest();
				return MD5.byteArrayToHex(bb);
			} else return null;
		}
		catch (Exception ex) {
			return null;
		}
	}
}
