/*
 * Each load records in viewKeys the key the ImageView now wants. It then serves the bitmap from
 * the LruCache, or runs a decoding Callable on a shared thread pool and posts the result to the
 * main thread. show draws only if the view still wants that same key, so recycled list cells do
 * not show stale pictures. The public entry points differ only in how they build the key and the
 * Callable: by PicInfo, searching local files before downloading; by plain path; or as album
 * thumbnails, which may also write a video cover file. Every decode is bounded by THUMB_SIDE or
 * the screen's longer side and is rotated by EXIF.
 */
package com.cyvonia.blld.android.company.picture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.file.fileupload.PhotoTransfer;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.listener.LoadBitmapListenser;
import com.cyvonia.blld.android.company.picture.listener.LoadPicListenser;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.BitmapCache;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews in the background: from a local path, from the image and
 * wait-upload dirs, or downloaded by file id into the image dir. Bitmaps are kept in a memory
 * cache by key.
 */
public class ImageWorker {
	/**
	 * Static, so all ImageWorker instances share it. At most three decodes or downloads run at
	 * once, and the rest queue.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final int THUMB_SIDE = 360;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys let views that are no longer used be garbage-collected without being removed here.
	 */
	private final Map<ImageView, String> viewKeys = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * The budget is 8 MiB counted in bitmap bytes. A 360x360 ARGB_8888 bitmap takes 518,400 bytes,
	 * so about 16 of them fit.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final int screenSide;
	private boolean isThumb;
	/**
	 * 0 means no placeholder is shown.
	 */
	private int loadingImage;

	public ImageWorker(Context context) {
		screenSide = Math.max(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}

	/** Forgets the cached bitmaps, so pictures are read again. */
	public void restore() {
		cache.evictAll();
	}

	/** Thumb mode decodes local paths at thumbnail size. */
	public void setIsThumb(boolean isThumb) {
		this.isThumb = isThumb;
	}

	public void setLoadingImage(int resId) {
		this.loadingImage = resId;
	}

	public void loadImage(int position, PicInfo picInfo, ImageView imageView, String size) {
		loadImage(position, picInfo, imageView, null, size, null);
	}

	/**
	 * Looks for the picture locally first, then downloads it at this size ("small"/"original").
	 */
	public void loadImage(int position, final PicInfo picInfo, ImageView imageView, LoadBitmapListenser loadListener,
			final String size, LoadPicListenser refreshListener) {
		if (picInfo == null) {
			return;
		}
		// Falls back to the file id when there is no picture name, and always ends in ".cam".
		final String name = ImageUtils.getCamSuffixPicName(StringUtil.isNotEmpty(picInfo.getPicName()) ? picInfo.getPicName() : picInfo.getFileId());
		final String local = PhotoTransfer.getLocalName(picInfo, size);
		final String img = FileUtils.getImagePath() + File.separator;
		final String wait = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator;
		// Only the "original" size decodes at the screen's longer side; any other size decodes at
		// 360.
		final int side = PicInfo.PIC_SIZE_ORIGINAL.equals(size) ? screenSide : THUMB_SIDE;
		// The side is part of the key, so a thumbnail and a full-size copy of one picture are
		// cached apart. For example, "/x/a.jpg" at 360 gives "/x/a.jpg360".
		String key = (StringUtil.isNotEmpty(picInfo.getPath()) ? picInfo.getPath() : name) + side;
		load(key, imageView, new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				// Tried in order: the item's own path, the downloaded copy for this size, the
				// wait-upload "small_" copy, the image dir by name, then the wait-upload dir by
				// name. The first one that decodes wins, and empty or missing paths give null.
				String[] paths = {picInfo.getPath(), img + local, wait + "small_" + name, img + name, wait + name};
				for (String p : paths) {
					Bitmap b = decode(p, side);
					if (b != null) {
						return b;
					}
				}
				// The download runs only when no local copy decodes. It saves under the local name
				// in the image dir, and the file is then decoded from there.
				if (PhotoTransfer.download(picInfo.getFileId(), size, local)) {
					return decode(img + local, side);
				}
				return null;
			}
		}, null, loadListener, refreshListener);
	}

	public void loadImage(String path, ImageView imageView) {
		loadLocationImage(path, imageView);
	}

	public void loadLocationImage(final String path, ImageView imageView) {
		// isThumb is read when the call is made, so changing it later doesn't affect loads already
		// started.
		final int side = isThumb ? THUMB_SIDE : screenSide;
		load(path + side, imageView, new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				return decode(path, side);
			}
		}, null, null, null);
	}

	/**
	 * Thumbnail of an album item: a frame of a video, or the picture itself. The callback gets it
	 * with the item's path; without a callback it is shown directly.
	 */
	public void loadThumImage(final PicInfo picInfo, ImageView imageView, final BitmapCache.ImageCallback callback) {
		// Wraps the caller's callback to add the item's path as an extra argument.
		BitmapCache.ImageCallback cb = callback == null ? null : new BitmapCache.ImageCallback() {
			@Override
			public void imageLoad(ImageView iv, Bitmap bitmap, Object... params) {
				callback.imageLoad(iv, bitmap, picInfo.getPath());
			}
		};
		// This key has no side, so each item's thumbnail is cached once.
		load("thumb" + picInfo.getPath(), imageView, new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				if (picInfo.mediaType == 1) {
					Bitmap b = ThumbnailUtils.createVideoThumbnail(picInfo.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
					// The cover is kept as a file, to be shown again and uploaded with the video.
					if (b != null && PicInfo.NO_THUMB.equals(picInfo.thumbPath)) {
						// The file name comes from an MD5 of a random UUID, so each new cover gets
						// its own name.
						String id = MD5.encode(UUID.randomUUID().toString());
						String dir = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator;
						FileUtils.saveBitmap(null, dir, ImageUtils.getCamSuffixPicName(id), b);
						picInfo.thumbId = id;
						picInfo.thumbPath = dir + ImageUtils.getCamSuffixPicName(id);
						picInfo.setThumbnailPath(picInfo.thumbPath);
					}
					return b;
				}
				// Pictures decode at THUMB_SIDE whatever isThumb says.
				return decode(picInfo.getPath(), THUMB_SIDE);
			}
		}, cb, null, null);
	}

	private Bitmap decode(String path, int side) {
		Bitmap b = ImageUtils.tryGetBigBitmap(path, side, side);
		return b == null ? null : ImageUtils.rotateBitmapByDegree(b, ImageUtils.getBitmapDegree(path));
	}

	private void load(final String key, final ImageView imageView, final Callable<Bitmap> task, final BitmapCache.ImageCallback callback,
			final LoadBitmapListenser loadListener, final LoadPicListenser refreshListener) {
		// Recorded before the cache check, so a reply still on its way for the view's older key is
		// dropped in show.
		viewKeys.put(imageView, key);
		Bitmap cached = cache.get(key);
		// No placeholder when a callback is given, since that caller draws the result itself.
		if (cached == null && loadingImage != 0 && callback == null) {
			imageView.setImageResource(loadingImage);
		}
		if (loadListener != null) {
			// Called for cache hits too; show pairs it with onLoadingCompleted.
			loadListener.onLoadingStarted();
		}
		if (cached != null) {
			show(key, imageView, cached, callback, loadListener, refreshListener);
			return;
		}
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = null;
				try {
					// A failure is logged and gives null. A null is not cached, so the next load
					// of this key tries again.
					b = task.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap bitmap = b;
				if (bitmap != null) {
					cache.put(key, bitmap);
				}
				// show touches views and listeners, so it runs on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						show(key, imageView, bitmap, callback, loadListener, refreshListener);
					}
				});
			}
		});
	}

	/** Shows the bitmap unless the view has been given another picture meanwhile. */
	private void show(String key, ImageView imageView, Bitmap bitmap, BitmapCache.ImageCallback callback,
			LoadBitmapListenser loadListener, LoadPicListenser refreshListener) {
		// A stale or failed result leaves the view untouched, but the listeners below are still
		// notified.
		if (bitmap != null && key.equals(viewKeys.get(imageView))) {
			if (callback != null) {
				callback.imageLoad(imageView, bitmap);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
		if (loadListener != null) {
			loadListener.onLoadingCompleted();
		}
		if (refreshListener != null) {
			refreshListener.onRefresh(imageView);
		}
	}
}
