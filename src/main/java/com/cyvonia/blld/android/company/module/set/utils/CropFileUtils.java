package com.cyvonia.blld.android.company.module.set.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.cyvonia.blld.android.company.file.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 操作文件/图像（bitmap）工具类
 * 
 * 
 */
public class CropFileUtils {
	// ========================================图片缓存路径===================================================
	public static String cachePathImageDir = FileUtils.getImagePath()
			+ File.separator;

	/**
	 * Pixel-count limits, not side lengths. For example, PIX_IMG_BIG is 640,000 pixels and
	 * PIX_IMG_XMAX is 4,000,000.
	 */
	public static final int PIX_IMG_MAX = 1000000;
	public static final int PIX_IMG_MED = 20000 * 8;
	public static final int PIX_IMG_XMAX = 2000 * 2000;
	public static final int PIX_IMG_BIG = 800 * 800;
	public static final int PIX_IMG_SMALL = 200 * 200;

	/**
	 * 获得缓存文件路径
	 */
	public static String getCacheImagePathDir() {
		// Returns null when external storage is not mounted or any step throws. The mkdirs result
		// is not checked.
		String cacePah = null;
		try {
			if (!isCanUseSD()) {
				return null;
			}
			final File extDir = Environment.getExternalStorageDirectory();
			// cachePathImageDir already ends with a separator, so it is appended straight to the
			// storage root.
			File cacheDir = new File(extDir.getAbsolutePath() + cachePathImageDir);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			cacePah = cacheDir.getPath();
		} catch (Exception e) {
		}

		return cacePah;
	}

	/**
	 * 获取SD卡状态
	 */
	public static boolean isCanUseSD() {
		try {
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除扫描的图片
	 */
	public static boolean removeCamImage(String filepath) {
		File file = new File(filepath);
		boolean flag = false;
		try {
			// True only for an existing regular file that was actually deleted.
			if (file.isFile() && file.exists() && file.delete()) {
				flag = true;
			}
		} catch (Exception e) {
		}

		return flag;
	}

	public static String getPicName(String filepath) {
		if (TextUtils.isEmpty(filepath)) {
			return "";
		} else {
			// With no '/' the index is -1, so the whole string is returned.
			int index = filepath.lastIndexOf("/");
			return filepath.substring(index + 1);
		}
	}

	/**
	 * 根据文件路径得到字节数组data
	 */
	public static byte[] getByteFromFile(String file) {
		File of = new File(file);
		// The array is sized to the file length and returned even when opening or reading throws.
		int len = (int) of.length();
		byte[] data = new byte[len];
		BufferedInputStream bufferedInputStream;
		try {
			bufferedInputStream = new BufferedInputStream(
					new FileInputStream(of));
			bufferedInputStream.read(data, 0, len);
			bufferedInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 放大缩小图片
	 */
	public static Bitmap tryGetBitmap(String path, int minSideLength, int maxNumOfPixels) {
		Bitmap bitmap = null;
		if (path == null || path.length() == 0) {
			return null;
		}

		try {
			FileInputStream fis;
			fis = new FileInputStream(path);
			FileDescriptor fd = fis.getFD();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass only fills outWidth/outHeight, which computeSampleSize needs, without
			// allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);

			options.inSampleSize = computeSampleSize(options, minSideLength,
					maxNumOfPixels);

			try {
				options.inJustDecodeBounds = false;
				// Decodes again by path. The descriptor stream is closed in finally, and running
				// out of memory yields null.
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError err) {
				return null;
			} finally {
				fis.close();
			}

			if (bitmap == null) {
				return null;
			}

		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Compute the sample size as a function of minSideLength and
	 * maxNumOfPixels. minSideLength is used to specify that minimal width or
	 * height of a bitmap. maxNumOfPixels is used to specify the maximal size in
	 * pixels that is tolerable in terms of memory usage.
	 * 
	 * The function returns a sample size based on the constraints. Both size and
	 * minSideLength can be passed in as -1 which indicates no care of the
	 * corresponding constraint. The functions prefers returning a sample size
	 * that generates a smaller bitmap, unless minSideLength = -1.
	 * 
	 * Also, the function rounds up the sample size to a power of 2 or multiple
	 * of 8 because BitmapFactory only honors sample size this way. For example,
	 * BitmapFactory downsamples an image by 2 even though the request is 3. So
	 * we round up the sample size to avoid OOM.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		// Small sizes round up to a power of two: 3 becomes 4 and 8 stays 8. Larger sizes round up
		// to a multiple of 8: 9 becomes 16 and 17 becomes 24.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * 图片压缩
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// For example, 4000x3000 with a 1,000,000-pixel limit gives ceil(sqrt(12)) = 4. Passing -1
		// leaves a bound unconstrained (1 or 128).
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the two constraints conflict, the memory limit wins.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * 保存bitmap
	 */
	public static void saveBitmap(String savePath, String bitName, Bitmap mBitmap)
			throws FileNotFoundException, IOException {
		// An existing file of that name is replaced.
		File f = new File(savePath, bitName);
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream fOut = new FileOutputStream(f);
		// PNG is lossless, so the quality value 90 has no effect.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
		fOut.flush();
		fOut.close();
	}

	/**
	 * 保存照片quality数据内容
	 */
	public static void wirteDataFileByPathName(String path, String bitName,
			byte[] quality) {
		File f = new File(path, bitName);
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream write = null;
		try {
			write = new FileOutputStream(f);
			write.write(quality, 0, quality.length);
			write.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(write);
		}
	}

	private static void closeQuietly(FileOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将图像的字节转为图像的bitmap
	 */
	public static Bitmap Bytes2Bimap(byte[] b) throws Error, Exception {
		// An empty array gives null. A null array throws.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	/**
	 * 将字节数组的数据写入文件f
	 * 
	 */
	public static void wirteData4File(File f, byte[] quality) {
		FileOutputStream write = null;
		try {
			write = new FileOutputStream(f);
			write.write(quality, 0, quality.length);
			write.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(write);
		}
	}

	// 得到缩放后的图片
	public static Bitmap decodeFile(File f, float density) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// Bounds-only pass; the file is opened again for the real decode.
			FileInputStream boundsIn = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(boundsIn, null, o);
			} finally {
				boundsIn.close();
			}

			// At density 2.0 this is 140. For a 1000x800 image the scale doubles to 4, reaching
			// 250x200, and stops because 125 < 140.
			final int REQUIRED_SIZE = (int)(70 * density); // 引用最大尺寸

			// 设置缩小倍数（宽度按REQUIRED_SIZE，高度按70）
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < 70) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream in = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(in, null, o2);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (java.lang.OutOfMemoryError e) {
		}
		return null;
	}
}
