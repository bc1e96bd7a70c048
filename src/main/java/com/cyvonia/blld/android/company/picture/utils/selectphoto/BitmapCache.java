/*
 * Loads thumbnails for the album grid. A hit in the in-memory LRU, keyed by the source path or
 * else the thumb path, calls back at once on the caller's thread. A miss decodes on a two-thread
 * pool shared by all instances and calls back on the main thread, passing null when both decodes
 * fail.
 */
package com.cyvonia.blld.android.company.picture.utils.selectphoto;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes album thumbnails in the background and keeps them in memory by source path.
 */
public class BitmapCache {
	private static final int SIDE = 256;
	private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Sized in bytes: a 256×256 bitmap at 4 bytes per pixel takes 262,144 bytes, so about 16 fit
	 * in 4 MiB.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/** The thumbnail file is used when it exists, else the source is decoded small. */
	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath, final ImageCallback callback) {
		if (StringUtil.isEmpty(sourcePath) && StringUtil.isEmpty(thumbPath)) {
			return;
		}
		final String key = StringUtil.isEmpty(sourcePath) ? thumbPath : sourcePath;
		Bitmap bmp = cache.get(key);
		if (bmp != null) {
			callback.imageLoad(iv, bmp, key);
			return;
		}
		// Clears the old picture so a reused view doesn't show it while the new one loads.
		iv.setImageBitmap(null);
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = ImageUtils.tryGetBigBitmap(thumbPath, SIDE, SIDE);
				if (b == null) {
					b = ImageUtils.tryGetBigBitmap(sourcePath, SIDE, SIDE);
				}
				final Bitmap result = b;
				// Failures are not cached, so the next call tries the decode again.
				if (result != null) {
					cache.put(key, result);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoad(iv, result, key);
					}
				});
			}
		});
	}

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}
}
