/*
 * Shows one picture full-screen with pinch-zoom, trying several local copies before falling back
 * to a download. The arguments carry either a path string or a PicInfo under "url", plus a delete
 * flag. onCreate turns both forms into picInfo, onCreateView builds the ImageView and its
 * PhotoViewAttacher, and onActivityCreated picks and shows the bitmap. If no local copy decodes, a
 * PhotoTransfer download starts, and its CallBack posts messages to handler, which toggles the
 * progress bar and reloads the "original_" file on success. onDestroy detaches and recycles the
 * shown bitmap.
 */
package com.cyvonia.blld.android.company.picture.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.FunctionConstant;
import com.cyvonia.blld.android.company.file.fileupload.PhotoTransfer;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.listener.LoadLocalBitmap;
import com.cyvonia.blld.android.company.picture.photoview.PhotoViewAttacher;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;

import java.io.File;

public class ImageDetailFragment extends Fragment implements FunctionConstant {
	private String mImageUrl;
	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	private ProgressBar progressBar;
	private LoadLocalBitmap loadListener;

	private static final String FUNCTION = "function";
	private static final String IS_SELF_CAN_DEL = "is_self_can_del";

	private boolean isSelfCanDel;
	public static final int CHECK_SHOW = 0;
	/**
	 * Message codes for handler: LOG_SHOW shows the progress bar, and any other what value is
	 * treated as "download finished".
	 */
	public static final int LOG_SHOW = 1;
	private PicInfo picInfo;

	/**
	 * The path is stored as a plain String. onCreate wraps it in a fresh PicInfo that has only its
	 * path set.
	 */
	public static ImageDetailFragment newInstance(String imageUrl, boolean isSelfCanDel) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		args.putBoolean(IS_SELF_CAN_DEL, isSelfCanDel);
		f.setArguments(args);

		return f;
	}

	/**
	 * Puts the PicInfo under the same "url" key the String overload uses. onCreate reads a String
	 * there as the picture's path.
	 */
	public static ImageDetailFragment newInstance(PicInfo picInfo, boolean isSelfCanDel) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putSerializable("url", picInfo);
		args.putBoolean(IS_SELF_CAN_DEL, isSelfCanDel);
		f.setArguments(args);

		return f;
	}

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public ImageDetailFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the fragment was built without arguments.
		isSelfCanDel = getArguments() != null ? getArguments().getBoolean(IS_SELF_CAN_DEL, false) : false;
		Object url = getArguments() != null ? getArguments().getSerializable("url") : null;
		// A String argument becomes a new PicInfo. Anything else is cast. With no arguments, url
		// is null, fails the instanceof test, and the cast leaves picInfo null.
		if (url instanceof String) {
			picInfo = new PicInfo();
			picInfo.setPath((String) url);
		} else {
			picInfo = (PicInfo) url;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) view.findViewById(R.id.image_detail_image);
		mAttacher = new PhotoViewAttacher(mImageView);
		// A single tap leaves the viewer: a PhotoFilterActivity host gets doBackAction, and any
		// other host is finished.
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				if (getActivity() instanceof PhotoFilterActivity) {
					((PhotoFilterActivity) getActivity()).doBackAction();
				} else
				getActivity().finish();
			}
		});
		// Only handler changes the visibility of this bar, in response to download callbacks.
		progressBar = (ProgressBar) view.findViewById(R.id.image_detail_loading);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An empty path stands in when picInfo is null, so the first decode attempt simply fails.
		String path = picInfo != null ? picInfo.getPath() : "";
		DisplayMetrics dm = this.getActivity().getResources().getDisplayMetrics();//得到屏幕信息
		// The first candidate is decoded scaled to the screen size. The fallbacks below are
		// decoded through tryGetBitmap instead.
		Bitmap bitmap = ImageUtils.tryGetBigBitmap(path, dm.widthPixels, dm.heightPixels);
		// Fallback order, with S = getCamSuffixPicName(picName): imagePath/original_S,
		// imagePath/S, the waiting-upload directory/S, imagePath/small_S, and finally the
		// empty_photo resource. Each step runs only if the one before returned null.
		if (null == bitmap) {
			path = FileUtils.getImagePath() + File.separator + "original_" + ImageUtils.getCamSuffixPicName(picInfo.getPicName());
			bitmap = ImageUtils.tryGetBitmap(path);
			if (null == bitmap) {
				path = FileUtils.getImagePath() + File.separator + ImageUtils.getCamSuffixPicName(picInfo.getPicName());
				bitmap = ImageUtils.tryGetBitmap(path);
				if (null == bitmap) {
					path = getNotSucPath() + File.separator + ImageUtils.getCamSuffixPicName(picInfo.getPicName());
					bitmap = ImageUtils.tryGetBitmap(path);
					if (null == bitmap) {
						path = FileUtils.getImagePath() + File.separator + "small_" + ImageUtils.getCamSuffixPicName(picInfo.getPicName());
						bitmap = ImageUtils.tryGetBitmap(path);
						// The original is requested even when the small_ thumbnail decoded. The
						// thumbnail shows while downloading, and handler swaps in the original
						// afterwards.
						requestAsyncTaskDownloadImg(picInfo, "original");
					}
					if (null == bitmap) {
						bitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.empty_photo);
					}
				}
			}
		}
		// path holds the last candidate tried. That is the decoded file, except when the
		// placeholder resource was used.
		bitmap = ImageUtils.rotateBitmap(bitmap, path);
		mImageView.setImageBitmap(bitmap);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment.
	 * Download callbacks therefore reach progressBar and mImageView through messages instead of
	 * touching them directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == LOG_SHOW) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
				// arg1 0 means the download succeeded. The "original_" file is reloaded, and
				// update() resyncs the zoom matrix with the new drawable's size.
				if (msg.arg1 == 0) {
					Bitmap bitmap = ImageUtils.tryGetBitmap(FileUtils.getImagePath() + File.separator + "original_" + ImageUtils.getCamSuffixPicName(picInfo.getPicName()));
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
						mAttacher.update();
					}
				} else {
					// A non-zero result only shows a failure toast, and the current bitmap stays.
					Toast.makeText(BLApp.getInstance(), "图片下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// The drawable is detached before recycle so the view never draws a recycled bitmap. Only
		// BitmapDrawable content is released.
		if (mImageView != null && mImageView.getDrawable() != null) {
			if (mImageView.getDrawable() instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
				mImageView.setImageDrawable(null);
				if (null != bitmap) {
					bitmap.recycle();
				}
			}
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Directory of pictures waiting to be uploaded. It is the fourth location checked in
	 * onActivityCreated.
	 */
	public static String getNotSucPath() {
		return FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
	}

	private void requestAsyncTaskDownloadImg(PicInfo picInfo, String pictureSize)
	{
		// A new PhotoTransfer is built per request, so getActivity() must be non-null when this
		// runs.
		PhotoTransfer transfer = new PhotoTransfer(getActivity(), (BLApp)getActivity().getApplication());
		transfer.setDownloadPicCallBack(new CallBack());
		transfer.downloadPhoto(mImageView, picInfo, pictureSize, null);
	}

	/**
	 * Bridges download progress to handler: onPreExecute sends LOG_SHOW, and onPostExecute sends
	 * the finish code with the result in arg1.
	 */
	private class CallBack implements PhotoTransfer.DownloadPicCallBack
	{
		@Override
		public void onPreExecute() {
			Message message = new Message();
			message.what = LOG_SHOW;
			handler.sendMessage(message);
		}

		@Override
		public void onPostExecute(int result) {
			// 下载结束，arg1 为下载结果
			Message message = new Message();
			// 2 is neither LOG_SHOW nor checked by name, so handler takes its else branch, hides
			// the bar and reads arg1.
			message.what = 2;
			message.arg1 = result;
			handler.sendMessage(message);
		}
	}

	public void setLoadBitmapListener(LoadLocalBitmap listener){
		loadListener = listener;
	}

	/**
	 * Returns null until onCreateView has run.
	 */
	public ImageView getImageView(){
		return mImageView;
	}
}
