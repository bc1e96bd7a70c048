/*
 * Compresses a list of picked media on a background thread. Images (mediaType 0) are downsampled
 * to fit roughly 720x1080 and rotated by their EXIF orientation. They are then written as JPEG at
 * quality 80 into the wait-upload directory, with a "small_" thumbnail beside them. Videos over 1
 * MiB are converted to an .mp4 in the same directory. Each success overwrites that PicInfo's path
 * and name in place, and the handler then gets the same list with what COMPRESS_SUC.
 */
package com.cyvonia.blld.android.company.picture.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.vincent.videocompressor.VideoController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NewCompressTask extends AsyncTask<Object, Void, ArrayList<PicInfo>> {

	public static final String TAG = "respone CompressTask";
	private Handler handler;
	private ArrayList<PicInfo> paths;
	public static final int COMPRESS_SUC = 0; // 压缩成功
	private boolean compressSuccess = false;
	private boolean compressFinish = false;
	/**
	 * When true, a source file is deleted only after a compressed copy has been produced, so a
	 * failed compression never loses the original.
	 */
	private boolean isNeedDelete = true;
	/**
	 * Selects chat thumbnail dimensions in saveThumb instead of a square grid item.
	 */
	private boolean isChat = false;

	public NewCompressTask(Handler handler, boolean isNeedDelete, ArrayList<PicInfo> paths) {
		this.handler = handler;
		this.isNeedDelete = isNeedDelete;
		this.paths = paths;
	}

	public NewCompressTask(Handler handler, boolean isNeedDelete, ArrayList<PicInfo> paths, boolean isChat) {
		this.handler = handler;
		this.isNeedDelete = isNeedDelete;
		this.paths = paths;
		this.isChat = isChat;
	}

	@Override
	protected ArrayList<PicInfo> doInBackground(Object... params) {
		// Entries with an empty path are skipped unchanged. Only mediaType 0 is treated as an
		// image; any other value goes down the video branch.
		if (paths != null && paths.size() > 0) {
			for (int i = 0; i < paths.size(); i++) {
				PicInfo mPicInfo = paths.get(i);
				if (StringUtil.isEmpty(mPicInfo.getPath())) {
					continue;
				}
				String path = null;
				if (mPicInfo.mediaType == 0) {
					path = compressImage(mPicInfo);
					// The delete is tied to a non-empty output path, because compressImage returns
					// null on every failure and the original must then stay.
					if (this.isNeedDelete && StringUtil.isNotEmpty(path)) {
						deleteCamera(mPicInfo.getPath());
					}
					if (StringUtil.isNotEmpty(path)) {
						mPicInfo.setPath(path);
						mPicInfo.setPicName(ImageUtils.getPicName(path));
					}
				} else {
					// The size test is strictly greater than 1 MiB, so a video of exactly 1048576
					// bytes is not converted and only has its isNeedRenameTaskDel flag cleared.
					if (FileUtils.getFileSizes(mPicInfo.getPath()) > COMPRESS_LOWER_LIMIT ){
						compressVideo(mPicInfo);
					} else {
						// 视频小于下限时不压缩
						mPicInfo.isNeedRenameTaskDel = false;
					}
				}
				
			}
		}
		// The result is deliberately null; onPostExecute ignores it and sends the paths list,
		// which the loop above has modified in place.
		return null;
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		System.gc();
	}

	@Override
	protected void onPostExecute(ArrayList<PicInfo> result) {
		super.onPostExecute(result);

		// Runs on the main thread after doInBackground; the handler passed to the constructor must
		// be non-null here.
		Message msg = new Message();
		msg.what = COMPRESS_SUC;
		msg.obj = paths;
		handler.sendMessage(msg);
	}

	public void compressVideo(PicInfo mPicInfo) {
		// The output is named after the file id with an .mp4 extension. If convertVideo returns
		// false, the PicInfo keeps its source path and the source is not deleted.
		String saveFileName = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + mPicInfo.getFileId() + ".mp4";
		String src = mPicInfo.getPath();
		boolean rst = VideoController.getInstance().convertVideo(src, saveFileName, 3, null);
		if (rst) {
			mPicInfo.setPath(saveFileName);
			mPicInfo.setPicName(ImageUtils.getPicName(saveFileName));
			if (this.isNeedDelete) {
				deleteCamera(src);
			}
		}
	}

	public String compressImage(PicInfo picInfo) {
		long startTime = System.currentTimeMillis();
		String srcPath = picInfo.getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
		// target size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int height = options.outHeight;
		int width = options.outWidth;
		int w = 720;
		int h = 1080;
		// Portrait images are fitted inside 720x1080 by their aspect ratio. For example, 1500x3000
		// has a ratio of 0.5, below 2/3, so it becomes 540x1080. 1200x1600 has a ratio of 0.75, so
		// it becomes 720x960. Images already inside the box keep their size.
		if (height > width) {
			float scale = ((float) width / height);
			if (height > h || width > w) {
				if (scale < 2.0f / 3/* 高图 */) {
					float scaleW = ((float) h / height) * width;
					width = (int) scaleW;
					height = h;
				} else if (scale > 2.0f / 3) {
					float scaleH = ((float) w / width) * height;
					height = (int) scaleH;
					width = w;
				} else {
					width = w;
					height = h;
				}
			}
		} else {
			// Square and landscape images are fitted inside 1080x720. For example, 4000x3000 has a
			// ratio of 1.33, below 1.5, so the height is pinned to 720 and the width becomes 960.
			float scale = ((float) width / height);
			if (height > w || width > h) {
				if (scale < 3.0f / 2) {
					float scaleW = ((float) w / height) * width;
					width = (int) scaleW;
					height = w;
				} else if (scale > 3.0f / 2/* 宽图 */) {
					float scaleH = ((float) h / width) * height;
					height = (int) scaleH;
					width = h;
				} else {
					width = h;
					height = w;
				}

			}
		}

		// The computed width and height only choose the power-of-two sample size; the decoded
		// bitmap is not scaled to them exactly afterwards.
		int inps = ImageUtils.calculateInSampleSize(options, width, height);
		options.inSampleSize = inps;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		// RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
		// ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// 使用这个字节数组作为BitmapFactory解码时的内部临时存储
		options.inTempStorage = new byte[16 * 1024];

		Bitmap smallBitmap = null;

		try {
			// An out-of-memory error on decode returns null, so the caller keeps the original
			// file.
			smallBitmap = BitmapFactory.decodeFile(srcPath, options);
		} catch (OutOfMemoryError E) {
			E.printStackTrace();
			CAMLog.v(TAG, "out of memory0");
			return null;
		}
		Bitmap resBitmap = null;
		try {
			// If decodeFile returned null, createBitmap throws and the generic catch below returns
			// null as well. Only the 90, 180 and 270 orientations rotate; mirrored or undefined
			// values keep an identity matrix.
			ExifInterface exif = new ExifInterface(srcPath);
			int exifOrientation = exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
			CAMLog.d("EXIF", "Exif: " + exifOrientation);
			Matrix matrix = new Matrix();
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
				CAMLog.d("EXIF", "Exif: " + exifOrientation);
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
				CAMLog.d("EXIF", "Exif: " + exifOrientation);
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
				CAMLog.d("EXIF", "Exif: " + exifOrientation);
			}
			
			// 按 Exif 方向旋转图片
			resBitmap = Bitmap.createBitmap(smallBitmap, 0, 0, smallBitmap.getWidth(), smallBitmap.getHeight(), matrix, true);

   		} catch (IOException e) {
   			e.printStackTrace();
   			CAMLog.v(TAG, "IO exception");
   			return null;
   		} catch (OutOfMemoryError e) {
   			CAMLog.v(TAG, "out of memory2");
   			return null;
   		} catch (Exception e) {
   			CAMLog.e(TAG, e.toString());
   			return null;
   		}

		long endTime = System.currentTimeMillis();
		CAMLog.v("respone compresstime", "质量压缩存储前" + (endTime - startTime));
		// The JPEG name comes from the file id, not the source name, so recompressing the same id
		// overwrites the earlier output.
		String filePath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + ImageUtils.getCamSuffixPicName(picInfo.getFileId());
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(filePath);
			// A false return from compress aborts with null; the finally block still closes the
			// stream.
			if (!resBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
				CAMLog.v(TAG, "compress write failed");
				return null;
			}
			saveThumb(filePath);
		} catch (FileNotFoundException e) {
			CAMLog.v(TAG, "FileNotFoundException");
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				CAMLog.v(TAG, "IO exception2");
				e.printStackTrace();
			}
		}

		// recycleBitmap checks isRecycled, so the second call does nothing if createBitmap handed
		// back the same object.
		recycleBitmap(smallBitmap);
		recycleBitmap(resBitmap);
		return filePath;

	}

	/**
	 * 1024 * 1024 = 1048576 bytes, the video size at or below which no conversion is attempted.
	 */
	private static final long COMPRESS_LOWER_LIMIT = 1024 * 1024; // 1M

	/**
	 * Only logs the outcome; a failed delete does not change the task's result.
	 */
	private void deleteCamera(String src) {
		CAMLog.v(TAG, FileUtils.removeCamImage(src) ? "删除原始图片成功" : "删除原始图片失败");
	}

	private void saveThumb(String path) {

		// The thumbnail sits in the same directory with a "small_" prefix and is skipped when that
		// file already exists.
		File file = new File(FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + "small_"
				+ ImageUtils.getPicName(path));
		if (!file.exists()) {
			Bitmap newBmp;
			if (isChat) {
				int[] photoSize = ImageUtils.getChatThumbWH(path);
				
				// Flag 2 is ThumbnailUtils.OPTIONS_RECYCLE_INPUT, so the full-size bitmap from
				// tryGetBitmap is recycled after the crop.
				newBmp = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(path), photoSize[0], photoSize[1], 2);
			} else { // 取中心区域作为缩略图
				// Non-chat thumbnails are square and centre-cropped to the item width from
				// getPhotoItemWitdh.
				int itemWidth = PicInfo.getPhotoItemWitdh(BLApp.getInstance(), 3);
				newBmp = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(path), itemWidth, itemWidth, 2);
			}

			FileUtils.saveBitmap(BLApp.getInstance(), FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator, "small_"
					+ ImageUtils.getPicName(path), newBmp);
		}
	}

}
