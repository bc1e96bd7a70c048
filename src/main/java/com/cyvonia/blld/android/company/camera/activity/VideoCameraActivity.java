/*
 * Films or photographs with the back camera and hands the result back to the calling screen.
 * onResume opens the camera and onPause releases it, so the camera and recorder fields are null
 * whenever the screen is not in front. A non-null recorder marks a recording in progress: the
 * record button uses it to choose start or stop, and takePhoto refuses to run while it is set.
 * Photos, videos and video cover frames are all written into the same wait-upload directory before
 * the activity finishes with RESULT_OK.
 */
package com.cyvonia.blld.android.company.camera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.T;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Camera screen: "take photo" saves a JPEG as picname in the wait-upload dir and returns type 0
 * with picpath; "record" films until tapped again and returns type 1 with the video's PicInfo.
 */
public class VideoCameraActivity extends BaseWatcherActivity implements SurfaceHolder.Callback {
	/**
	 * Opened in onResume and set back to null in onPause, so every action first checks it for
	 * null.
	 */
	private Camera camera;
	/**
	 * Non-null only from the start of startRecord until stopRecord, a failed start or onPause
	 * clears it.
	 */
	private MediaRecorder recorder;
	private SurfaceHolder holder;
	private Button recordBtn;
	private Chronometer timeTv;
	private String dir;
	/**
	 * File name for the photo, taken as the caller gave it in the "picname" extra.
	 */
	private String picName;
	private String function;
	private String videoPath;
	/**
	 * Fresh for each recording; it becomes both the video's file name stem and the PicInfo file
	 * id.
	 */
	private String videoId;
	/**
	 * elapsedRealtime at the start of recording, in milliseconds; the clip duration is measured
	 * from it.
	 */
	private long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_camera);
		picName = getIntent().getStringExtra("picname");
		function = getIntent().getStringExtra("function");
		dir = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		holder = ((SurfaceView) findViewById(R.id.camera_surface)).getHolder();
		// The callback lets the preview start once the surface exists, since onResume can run
		// before it is ready.
		holder.addCallback(this);
		recordBtn = findViewById(R.id.camera_record);
		timeTv = findViewById(R.id.camera_time);
		findViewById(R.id.camera_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.camera_take).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					startRecord();
				} else {
					stopRecord();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() returns null when there is no back-facing camera, so the next call throws
		// and lands in the catch, which closes the screen.
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			T.showShort(this, "相机打开失败");
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The recorder is released before the camera so the camera is free for onResume to open
		// again.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private void takePhoto() {
		// A still is refused while recording because the recorder holds the unlocked camera.
		if (camera == null || recorder != null) {
			return;
		}
		// Only the JPEG callback is given, so data holds the encoded JPEG bytes written straight
		// to disk.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				File file = new File(dir, picName);
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					T.showShort(VideoCameraActivity.this, "照片保存失败");
					// On a write failure no result is set and the screen stays open for another
					// try.
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("type", 0);
				intent.putExtra("picpath", file.getPath());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void startRecord() {
		if (camera == null) {
			return;
		}
		// MD5 of a random UUID, so two recordings never share a file name.
		videoId = MD5.encode(UUID.randomUUID().toString());
		videoPath = dir + File.separator + ImageUtils.getMP4SuffixPicName(videoId);
		try {
			// The camera must be unlocked before MediaRecorder takes it, and the setters must
			// follow this order (sources, format, encoders, output, prepare, start) or
			// MediaRecorder throws IllegalStateException.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setOutputFile(videoPath);
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			T.showShort(this, "录像失败");
			// The recorder is still null when unlock itself threw.
			if (recorder != null) {
				recorder.release();
			}
			recorder = null;
			// Relocking gives the camera back to this activity so preview and photos work again.
			camera.lock();
			return;
		}
		startTime = SystemClock.elapsedRealtime();
		// Using the start time as base makes the chronometer count from zero.
		timeTv.setBase(startTime);
		timeTv.start();
		recordBtn.setText("停止");
	}

	private void stopRecord() {
		// Measured before stopping; a start at 10 000 ms and a tap at 25 500 ms give 15 500 ms.
		long duration = SystemClock.elapsedRealtime() - startTime;
		timeTv.stop();
		boolean stopped = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded
			stopped = false;
		}
		recorder.release();
		recorder = null;
		// Relocked after release so the activity owns the camera again.
		camera.lock();
		if (!stopped) {
			// The unusable file is removed and the screen closes with no result, which the caller
			// receives as RESULT_CANCELED.
			new File(videoPath).delete();
			T.showShort(this, "录像失败");
			finish();
			return;
		}
		PicInfo picInfo = new PicInfo();
		// mediaType 1 marks a video, matching the type 1 in the result intent.
		picInfo.mediaType = 1;
		picInfo.setAdd(true);
		picInfo.setFileId(videoId);
		picInfo.setPath(videoPath);
		picInfo.setPicName(ImageUtils.getPicName(videoPath));
		picInfo.duration = duration;
		picInfo.function = function;
		// The cover frame is uploaded with the video.
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		// createVideoThumbnail returns null when no frame can be read; then thumbId and thumbPath
		// stay unset.
		if (thumb != null) {
			picInfo.thumbId = MD5.encode(UUID.randomUUID().toString());
			FileUtils.saveBitmap(this, dir + File.separator, ImageUtils.getCamSuffixPicName(picInfo.thumbId), thumb);
			// Built from the same two parts as the saveBitmap call above, so thumbPath names the
			// file just written.
			picInfo.thumbPath = dir + File.separator + ImageUtils.getCamSuffixPicName(picInfo.thumbId);
		}
		Intent intent = new Intent();
		intent.putExtra("type", 1);
		intent.putExtra("picinfo", picInfo);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
