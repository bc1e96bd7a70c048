/*
 * downloadPhoto moves the whole job onto the shared pool: it builds the local name, then
 * download() posts the file id and size, reads url and heads from the reply and runs DownFile on
 * the same thread. After a successful download the file is decoded and added to the listener's
 * cache, and the callback gets the result. onPreExecute runs on the caller's thread, but
 * onPostExecute and the cache call run on the pool thread.
 */
package com.cyvonia.blld.android.company.file.fileupload;

import android.content.Context;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.listener.DownloadFinishListener;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.transfer.inf.FileListener;
import com.cyvonia.blld.android.company.transfer.utils.DownFile;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.io.File;

/**
 * Downloads a stored picture by file id into the image dir, as "original_" or "small_" plus its
 * .cam name.
 */
public class PhotoTransfer {
	private Context mContext;
	private BLApp app;
	/**
	 * Optional; when null, neither callback method is called.
	 */
	private DownloadPicCallBack callBack;

	public PhotoTransfer(Context context, BLApp app) {
		this.mContext = context;
		this.app = app;
	}

	public void setDownloadPicCallBack(DownloadPicCallBack callBack) {
		this.callBack = callBack;
	}

	/** Downloads in the background; the callback gets 0 on success, 1 on failure. */
	public void downloadPhoto(ImageView imageView, final PicInfo picInfo, final String size, final DownloadFinishListener listener) {
		if (callBack != null) {
			callBack.onPreExecute();
		}
		ThreadUtilUnlimited.getThreadPoolExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String name = getLocalName(picInfo, size);
				boolean ok = download(picInfo.getFileId(), size, name);
				if (ok && listener != null) {
					listener.addCache(name, ImageUtils.tryGetBitmap(FileUtils.getImagePath() + File.separator + name));
				}
				if (callBack != null) {
					callBack.onPostExecute(ok ? 0 : 1);
				}
			}
		});
	}

	/** "original_" or "small_" plus the picture's .cam name. */
	public static String getLocalName(PicInfo picInfo, String size) {
		// Falls back to the file id when there is no pic name. A size equal to PIC_SIZE_ORIGINAL
		// with name "abc" gives "original_" plus getCamSuffixPicName("abc"); any other size, null
		// included, gives "small_".
		String name = StringUtil.isNotEmpty(picInfo.getPicName()) ? picInfo.getPicName() : picInfo.getFileId();
		return (PicInfo.PIC_SIZE_ORIGINAL.equals(size) ? "original_" : "small_") + ImageUtils.getCamSuffixPicName(name);
	}

	/** Asks the server for the url of the file at this size and saves it as name in the image dir. Blocks. */
	public static boolean download(String fileId, String size, String name) {
		// An empty id returns false without a request.
		if (StringUtil.isEmpty(fileId)) {
			return false;
		}
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DownloadFileUrl));
			JSONObject json = new JSONObject();
			json.put("fileid", fileId);
			json.put("size", size);
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			// con() never throws, because it reports failures as a JSON result that the check
			// below handles.
			JSONObject result = new HttpJson(post).con();
			String url = result.optString("url");
			if (!Helper.check(result) || StringUtil.isEmpty(url)) {
				return false;
			}
			// A one-element array lets the anonymous listener set the result, since captured
			// locals must be effectively final.
			final boolean[] ok = {false};
			new DownFile(url, name, JSONParseHelper.getHeads(result.optJSONArray("heads")), new FileListener() {
				@Override
				public void onSuccess(String msg, byte[] body) {
					ok[0] = true;
				}

				@Override
				public void onProgress(long done, long total) {
				}

				@Override
				public void onFailure(Exception e, String msg) {
				}
			}).run();
			// Stays false unless onSuccess was called before run() returned.
			return ok[0];
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public interface DownloadPicCallBack {
		void onPreExecute();

		void onPostExecute(int result);
	}
}
