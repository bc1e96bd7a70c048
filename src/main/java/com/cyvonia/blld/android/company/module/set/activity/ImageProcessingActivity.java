/*
 * Obtains a photo from the camera or the gallery, as chosen by the launching intent's action. It
 * rotates the photo upright from its EXIF orientation and shows it in a TouchImageView for
 * adjustment. On submit, the adjusted bitmap is saved in the wait-upload directory under the name
 * passed as PIC_NAME, and that name is returned with RESULT_OK. The layout is inflated only in
 * onActivityResult after a successful pick. A cancelled or failed pick finishes the activity.
 */
package com.cyvonia.blld.android.company.module.set.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.module.set.utils.CropFileUtils;
import com.cyvonia.blld.android.company.module.set.utils.Tools;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageProcessingActivity extends BaseWatcherActivity {

	/**
	 * Intent extra key for the file name. The same name serves as the camera capture target and as
	 * the name of the saved result.
	 */
	public final static String PIC_NAME = "picname";
	/**
	 * Result extra key under which the saved file name is handed back to the caller.
	 */
	public final static String INTENT_FILENAME = "intent_";
	public final static String INTENT_CHOOSEPICTYPE = "intent_choosepic";
	private BLApp app;
	private ImageView btn_goback = null;
	private TextView btn_upload;
	private RelativeLayout btn_goback_layout = null;
	private LayoutProportion proportion = null;
	private TouchImageView touchImgView = null;
	private RelativeLayout title;
	/**
	 * Both set in onCreate from the wait-upload directory. PHOTO_PATH is the same directory with a
	 * trailing slash.
	 */
	private File PHOTO_DIR = null;
	private String PHOTO_PATH = null;
	private String mFileName;
	/**
	 * Target file for the camera capture. Only doTakePhoto sets it, so it stays null on the
	 * gallery route.
	 */
	private File mCurrentPhotoFile;

	public final static String ACTION_CHOOSE_CAMERA = "CHOOSE_CAMERA";
	public final static String ACTION_CHOOSE_ALBUM = "CHOOSE_ALBUM";

	/**
	 * Request codes that onActivityResult uses to tell a camera return from a gallery return.
	 */
	public final static int CAMERA_WITH_DATA = 2014;
	public final static int PHOTO_PICKED_WITH_DATA = 2015;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String dir = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		// Without a storage directory there is nowhere to put the capture or the result, so the
		// activity finishes before any picker starts.
		if (TextUtils.isEmpty(dir)) {
			T.showShort(this, "存储卡不存在");
			finish();
			return;
		} else {
			PHOTO_DIR = new File(dir);
			PHOTO_PATH = PHOTO_DIR.getPath() + "/";
		}
		mFileName = this.getIntent().getStringExtra(PIC_NAME);;

		Intent startIntent = this.getIntent();
		final String action = startIntent.getAction();

		if (action != null) {
			if (action.equals(ACTION_CHOOSE_ALBUM)) {
				//选取相册图片
				doPickPhoto();
			} else if (action.equals(ACTION_CHOOSE_CAMERA)) {
				//相机
				doPickPhotoAction();
			}
		} else {
			T.showShort(this, "未选择获取图片方式");
			finish();
		}
	}

	/**
	 * Runs only from onActivityResult after a successful pick, so no views exist while the camera
	 * or gallery is in front. The submit button stays hidden until a bitmap has been loaded.
	 */
	private void initNaviBar() {
		setContentView(R.layout.activity_image_processing);
		app = (BLApp) getApplication();
		proportion = app.getProportion();
		title = (RelativeLayout) findViewById(R.id.title);
		title.getLayoutParams().height = proportion.titleH;
		btn_goback = (ImageView) findViewById(R.id.img_titleback);
		btn_goback_layout = (RelativeLayout) findViewById(R.id.title_goback_layout);
		btn_goback.getLayoutParams().height = proportion.title_backH;
		btn_goback.getLayoutParams().width = proportion.title_backW;
		btn_goback_layout.setOnClickListener(new BtnGobackClickListener());
		btn_upload = (TextView) findViewById(R.id.tv_submit);
		btn_upload.setOnClickListener(new BtnSaveClickListener());
		btn_upload.setVisibility(View.GONE);
		touchImgView = (TouchImageView) findViewById(R.id.touchImageView);
	}

	/**
	 * 6, 3 and 8 are the EXIF orientation codes for 90, 180 and 270 degrees; any other code keeps
	 * the identity matrix. If reading EXIF fails or createBitmap runs out of memory, b still holds
	 * the unrotated bitmap and that is shown instead.
	 */
	private void initView(Bitmap b) {
		try {
			ExifInterface exif = new ExifInterface(mCurrentPhotoFile.getPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			Matrix matrix = new Matrix();
			if (orientation == 6) {
				matrix.postRotate(90);
			} else if (orientation == 3) {
				matrix.postRotate(180);
			} else if (orientation == 8) {
				matrix.postRotate(270);
			}
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);// 旋转图片
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {

		}
		btn_upload.setVisibility(View.VISIBLE);
		touchImgView.initTouchImageView(this, b);
	}

	/**
	 * 从相册回来后初始化图片
	 */
	private void initViewAlbum(Bitmap b, String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			Matrix matrix = new Matrix();
			if (orientation == 6) {
				matrix.postRotate(90);
			} else if (orientation == 3) {
				matrix.postRotate(180);
			} else if (orientation == 8) {
				matrix.postRotate(270);
			}
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);// 旋转图片
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {

		}
		btn_upload.setVisibility(View.VISIBLE);
		touchImgView.initTouchImageView(this, b);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancelled camera or gallery, finishes the activity
		// without setting a result.
		if (resultCode == RESULT_OK) {
			Bitmap b;
			switch (requestCode) {
				case CAMERA_WITH_DATA:
					//相机采集的图片
					this.initNaviBar();
					if (mCurrentPhotoFile != null) {
						b = CropFileUtils.tryGetBitmap(mCurrentPhotoFile.getPath(), -1, 1000000);
						if (b != null) {
							initView(b);
						} else {
							T.showShort(this, "未在存储卡中找到这个文件");
						}
					} else {
						T.showShort(this, "未在存储卡中找到这个文件");
					}
					break;
				case PHOTO_PICKED_WITH_DATA:
					this.initNaviBar();
					if (data != null) {
						Uri originalUri = data.getData();
						if (originalUri == null) {
							T.showLong(this, "未获取到图片");
						} else {
							// The result must be a filesystem path, because both ExifInterface and
							// tryGetBitmap use it as one. An empty result is handled like a
							// missing file.
							String path = Tools.getPath(this, originalUri);
							if(!TextUtils.isEmpty(path)) {
								b = CropFileUtils.tryGetBitmap(path, -1, 1000000);
								if (b != null) {
									initViewAlbum(b, path);
								} else {
									T.showShort(this, "未在存储卡中找到这个文件");
								}
							}else {
								T.showShort(this, "未在存储卡中找到这个文件");
							}
						}
					} else {
						T.showShort(this, "未在存储卡中找到这个文件");
					}
					break;
				default:
					T.showLong(this, "未获取到图片");
					break;
			}
		} else {
			//取消了拍照或相册选取图片
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public String getPath(Uri uri) {
		if (TextUtils.isEmpty(uri.getAuthority())) {
			return null;
		}
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles only the first down event of the back key, so holding the key does not fire
		// again. Returns true so the event is consumed and the default handling is skipped.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}

		return super.dispatchKeyEvent(event);
	}


	protected void doTakePhoto() {
		try {
			mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			Uri uri = null;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(this, "com.cyvonia.blld.android.company.fileprovider",
						mCurrentPhotoFile);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(mCurrentPhotoFile);
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (Exception e) {
			T.showShort(ImageProcessingActivity.this, "未找到系统相机程序");
			finish();
		}
	}

	private void doPickPhotoAction() {
		// The capture file lives on external storage, so the camera is launched only while that
		// storage is mounted.
		boolean canUseCamera = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (canUseCamera) {
			doTakePhoto();
		} else {
			T.showShort(ImageProcessingActivity.this, "没有可用的存储卡");
			finish();
		}
	}

	private void doPickPhoto() {
		try {
			final Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {

			T.showShort(ImageProcessingActivity.this, "没有找到相册程序");
			finish();
		}
	}

	private class BtnGobackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ImageProcessingActivity.this.finish();
		}

	}

	private class BtnSaveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// On the camera route the bitmap is written to the same directory and name as the raw
			// capture.
			Bitmap b = touchImgView.getAvatarBitmap();
			if (b != null) {
				try {
					//图片保存到本地
					CropFileUtils.saveBitmap(PHOTO_PATH, mFileName, b);
					Intent intent = new Intent();
					intent.putExtra(INTENT_FILENAME, mFileName);
					ImageProcessingActivity.this.setResult(RESULT_OK, intent);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					T.showShort(ImageProcessingActivity.this, "找不到文件");
				} catch (IOException e) {
					e.printStackTrace();
					T.showShort(ImageProcessingActivity.this, "图片保存出错");
				} finally {
					// Closes the screen whether or not saving succeeded. RESULT_OK and the file
					// name are set only on success; otherwise the caller receives the default
					// cancelled result.
					ImageProcessingActivity.this.finish();
				}
			} else {
				T.showShort(ImageProcessingActivity.this, "找不到图片");
				ImageProcessingActivity.this.finish();
			}
		}

	}
}
