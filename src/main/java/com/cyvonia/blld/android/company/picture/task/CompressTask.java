/*
 * Decodes an image file in the background into a smaller bitmap, rotates it upright from its EXIF
 * orientation and writes it as a quality-80 JPEG with a .cam extension into the wait-upload
 * directory. doInBackground takes the source path and an optional output name, and compressImage
 * does the work. onPostExecute then posts the new path to the handler as COMPRESS_SUC, or
 * COMPRESS_FAIL on any failure. When deletion was requested, the original file is removed only
 * after a successful compress.
 */
package com.cyvonia.blld.android.company.picture.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 图像后台压缩
 * 
 */
public class CompressTask extends AsyncTask<Object, Void, Object> {

	public final static String TAG = "respone CompressTask";
	public final static int COMPRESS_SUC = 0;
	public final static int COMPRESS_FAIL = 1;

	private boolean isNeedDelete;// 压缩成功后是否删除原始图片

	private Handler handler;

	/**
	 * Optional output base name from the second execute argument; while null, getCompFileName
	 * makes a random one.
	 */
	private String newName = null;

	/**
	 * Source path saved by doInBackground so onPostExecute can delete the original afterwards.
	 */
	private String cameraPath;

	public CompressTask(Handler pHandler, boolean isDelete) {
		this.handler = pHandler;
		this.isNeedDelete = isDelete;
	}

	@Override
	protected Object doInBackground(Object... params) {

		// A non-String first argument yields null, which onPostExecute reports as COMPRESS_FAIL.
		if (params[0] instanceof String) {

			if (params.length > 1 && params[1] != null && params[1] instanceof String) {
				newName = (String) params[1];
			}

			cameraPath = (String) params[0];
			return compressImage((String) params[0]);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		Message msg = new Message();
		if (result != null) {
			// Deletion runs on its own thread, so file removal does not block the UI thread that
			// delivers the message.
			if (isNeedDelete) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						deleteCamera(cameraPath);
					}
				}).start();
			}
			msg.what = COMPRESS_SUC;
			msg.obj = (String) result;
			// The handler is used without a null check, so callers must pass one.
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(COMPRESS_FAIL);
		}
	}

	/**
	 * 压缩图片
	 * 
	 * @return 压缩后待上传图片的路径
	 */
	public String compressImage(String filePath) {
		long t = System.currentTimeMillis();
		// 生成bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		float maxWidth = 720;
		float maxHeight = 1280;
		// The first decode only fills outWidth and outHeight, so no pixel memory is allocated yet.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int actualHeight = options.outHeight;
		int actualWidth = options.outWidth;

		// Portrait images fit a 720x1280 box, and square ones take the landscape branch with a
		// 1280x720 box. Example: 3000 wide by 4000 high has ratio 0.75, above 0.5625 (720/1280),
		// so width becomes 720 and height (720/3000)*4000 = 960.
		if (actualHeight > actualWidth) {
			// 图片竖放的时候
			float imgRatio = actualWidth / (float) actualHeight;

			if (actualHeight > maxHeight || actualWidth > maxWidth) {
				// A ratio below 0.5625 is narrower than the box, so height is the limiting side:
				// 1000x3000 becomes 426x1280 after truncation.
				if (imgRatio < 0.5625F) {
					actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
					actualHeight = (int) maxHeight;
				} else if (imgRatio > 0.5625F) {
					actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
					actualWidth = (int) maxWidth;
				} else {
					actualHeight = (int) maxHeight;
					actualWidth = (int) maxWidth;
				}
			}
		} else {
			// 图片横放的时候
			float imgRatio = actualWidth / (float) actualHeight;
			maxHeight = 720;
			maxWidth = 1280;

			// Images already inside the box keep their size. Example: 4000x3000 has ratio 1.333,
			// below 1.7777778 (1280/720), so height becomes 720 and width (720/3000)*4000 = 960.
			if (actualHeight > maxHeight || actualWidth > maxWidth) {
				if (imgRatio < 1.7777778F) {
					actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
					actualHeight = (int) maxHeight;
				} else if (imgRatio > 1.7777778F) {
					actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
					actualWidth = (int) maxWidth;
				} else {
					actualHeight = (int) maxHeight;
					actualWidth = (int) maxWidth;
				}
			}
		}

		// These target sizes only choose the subsample factor, and the decoded bitmap is not
		// scaled to exactly these dimensions.
		options.inSampleSize = ImageUtils.calculateInSampleSize(options, actualWidth,
				actualHeight);

		// 生成质量压缩的bitmap
		options.inJustDecodeBounds = false;
		options.inDither = false;
		// RGB_565 stores two bytes per pixel instead of four and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[16 * 1024];

		Bitmap bmp = null;
		Bitmap rotatedBmp = null;
		FileOutputStream fos = null;
		try {
			bmp = BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			CAMLog.v(TAG, "out of memory0");
			return null;
		}

		try {

			// EXIF orientation codes 6, 3 and 8 become 90, 180 and 270 degree rotations. Any other
			// value leaves the matrix as identity, but the bitmap still goes through createBitmap.
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			CAMLog.d("EXIF", "Exif: " + orientation);
			Matrix matrix = new Matrix();
			if (orientation == 6) {
				matrix.postRotate(90);
				CAMLog.d("EXIF", "Exif: " + orientation);
			} else if (orientation == 3) {
				matrix.postRotate(180);
				CAMLog.d("EXIF", "Exif: " + orientation);
			} else if (orientation == 8) {
				matrix.postRotate(270);
				CAMLog.d("EXIF", "Exif: " + orientation);
			}
			// If the decode above returned null, this call throws and the generic Exception catch
			// returns null.
			rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true); // rotating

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

		CAMLog.v("respone compresstime", "质量压缩存储前" + (System.currentTimeMillis() - t));
		// 压缩后图片的保存路径
		String wpath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator
				+ getCompFileName(newName) + ".cam";

		// 写入压缩后的图片
		try {
			// The name comes from getCompFileName, so a reused newName overwrites the earlier file
			// at the same path.
			fos = new FileOutputStream(wpath);
			if (!rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
				CAMLog.v(TAG, "compress write failed");
				return null;
			}
		} catch (FileNotFoundException e) {
			CAMLog.v(TAG, "FileNotFoundException");
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					CAMLog.v(TAG, "IO exception2");
					e.printStackTrace();
				}
			}
		}
		CAMLog.v("respone compresstime", "finish" + (System.currentTimeMillis() - t));

		// The isRecycled check makes a second call on a bitmap that is already recycled do
		// nothing.
		recycleBitmap(bmp);
		recycleBitmap(rotatedBmp);
		return wpath;
	}

	private void recycleBitmap(Bitmap bmp) {
		if (null != bmp && !bmp.isRecycled()) {
			bmp.recycle();
		}
		System.gc();
	}

	private void deleteCamera(String cameraPath) {

		CAMLog.v(TAG, FileUtils.removeCamImage(cameraPath) ? "删除原始图片成功" : "删除原始图片失败");
	}

	/**
	 * 确定新的文件名
	 */
	private String getCompFileName(String oldName) {
		if (!StringUtil.isEmpty(oldName)) {
			return oldName;
		}
		// With no name supplied, MD5.encode hashes a random UUID so each call gets a fresh name.
		return MD5.encode(UUID.randomUUID().toString());
	}
}
