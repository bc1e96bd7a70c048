/*
 * Builds the album list from the media store. getImagesBucketList runs two queries, images first
 * and then videos, into one insertion-ordered map keyed by album name. It keeps that map until
 * refresh is asked or clear() resets the built flag. init must be called before the first build,
 * because each query reads the stored context. Both public methods are synchronized on the
 * singleton, so a rebuild and a clear can't interleave.
 */
package com.cyvonia.blld.android.company.picture.utils.selectphoto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.picture.bean.ImageBucket;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Reads the phone's pictures and videos from the media store, grouped by album.
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	private Context context;
	private final LinkedHashMap<String, ImageBucket> bucketMap = new LinkedHashMap<String, ImageBucket>();
	private boolean built;

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/** A new list each call; the albums are read again when refresh is set or after clear(). */
	public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !built) {
			bucketMap.clear();
			query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
			query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
			built = true;
		}
		return new ArrayList<ImageBucket>(bucketMap.values());
	}

	private void query(Uri uri, boolean video) {
		String[] columns = video
				? new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION}
				: new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE};
		Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			// Rows whose file is missing from disk are skipped, so the counts cover only files
			// that exist.
			if (path == null || !new File(path).exists()) {
				continue;
			}
			PicInfo pic = new PicInfo();
			pic.setPath(path);
			pic.setPicName(new File(path).getName());
			// Each row gets a random id, so the same file has a different id after each rebuild.
			pic.setFileId(MD5.encode(UUID.randomUUID().toString()));
			// The store gives seconds, and times 1000 makes milliseconds, so 5 becomes 5000.
			pic.setLastModified(cursor.getLong(2) * 1000);
			pic.size = cursor.getLong(3);
			if (video) {
				pic.mediaType = 1;
				pic.duration = cursor.getLong(4);
				// ImageWorker makes the cover of a video marked "nothumb".
				pic.thumbPath = PicInfo.NO_THUMB;
			}
			String name = cursor.getString(1);
			// When there is no album name, the parent folder's name groups the file, so
			// /x/Camera/a.jpg goes to Camera.
			if (name == null) {
				name = new File(path).getParentFile().getName();
			}
			// Albums keep the order of their first row, images before videos, because the map is a
			// LinkedHashMap.
			ImageBucket bucket = bucketMap.get(name);
			if (bucket == null) {
				bucket = new ImageBucket();
				bucket.bucketName = name;
				bucket.imageList = new ArrayList<PicInfo>();
				bucketMap.put(name, bucket);
			}
			bucket.imageList.add(pic);
			bucket.count = bucket.imageList.size();
		}
		cursor.close();
	}

	public synchronized void clear() {
		bucketMap.clear();
		built = false;
	}
}
