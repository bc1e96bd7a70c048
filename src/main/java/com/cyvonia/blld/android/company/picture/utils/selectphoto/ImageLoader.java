/*
 * Queues each request as a decode-and-post job and submits one worker per request to a fixed pool.
 * Each worker runs whichever job the queue order picks, so under LIFO the latest requests run
 * first. Decoding happens on the pool, and setting the bitmap happens on the main thread.
 */
package com.cyvonia.blld.android.company.picture.utils.selectphoto;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.picture.utils.ImageUtils;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local pictures into ImageViews on a few threads, taking waiting requests oldest first
 * (FIFO) or newest first (LIFO).
 */
public class ImageLoader {
	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader instance;
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService pool;
	private final Type type;

	private ImageLoader(int threadCount, Type type) {
		this.pool = Executors.newFixedThreadPool(threadCount);
		this.type = type;
	}

	/**
	 * Only the first call's thread count and type take effect; later calls return that same
	 * instance.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new ImageLoader(threadCount, type);
		}
		return instance;
	}

	public void loadImage(final String path, final ImageView imageView) {
		// The tag marks the latest path asked for this view, and the posted job compares against
		// it.
		imageView.setTag(path);
		synchronized (tasks) {
			tasks.add(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = ImageUtils.tryGetBigBitmap(path, 256, 256);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A recycled view may show another path by now.
							if (bitmap != null && path.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			});
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable task;
				synchronized (tasks) {
					// Polls under the same lock that add uses.
					task = type == Type.FIFO ? tasks.pollFirst() : tasks.pollLast();
				}
				if (task != null) {
					task.run();
				}
			}
		});
	}
}
