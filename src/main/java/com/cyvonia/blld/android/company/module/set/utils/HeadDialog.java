/*
 * Shows a dialog offering camera, album or cancel, and reports the chosen source to a Handler. The
 * constructor inflates the layout, wires the three buttons, then sets the content view. A click
 * sends CHOOSE_CAM or CHOOSE_ALBUM as an empty message's what and closes the dialog. Cancel, or a
 * touch outside, closes it without sending anything.
 */
package com.cyvonia.blld.android.company.module.set.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.company.R;

public class HeadDialog extends Dialog implements View.OnClickListener {
	private Button takePhotoBtn, pickPhotoBtn;
	private LinearLayout body = null;
	/**
	 * The receiving Handler switches on these what values: 0 for album and 1 for camera.
	 */
	public static final int CHOOSE_ALBUM = 0x000;
	public static final int CHOOSE_CAM = 0x001;
	private Context mContext;
	private Handler chooseHandler;

	public HeadDialog(Context context, int theme , Handler handler) {
		super(context, theme);
		this.mContext = context;
		this.setCanceledOnTouchOutside(true);
		this.chooseHandler = handler;
		LayoutInflater inflater = LayoutInflater.from(context);
		body = (LinearLayout) inflater.inflate(R.layout.choose_avatar, null);

		// This must follow inflation because the lookups search body. The text setters below
		// depend on the fields it fills.
		initBtns();

		setContentView(body);
	}

	private void initBtns() {
		takePhotoBtn = (Button) body.findViewById(R.id.choose_cam);
		pickPhotoBtn = (Button) body.findViewById(R.id.choose_album);
		takePhotoBtn.setText(mContext.getString(R.string.takephoto));
		pickPhotoBtn.setText(mContext.getString(R.string.pickphoto));
		Button cancelBtn = (Button) body.findViewById(R.id.choose_cancel);

		pickPhotoBtn.setOnClickListener(this);
		takePhotoBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}


	/**
	 * This replaces the default label set in initBtns.
	 */
	public void setPickPhotoText (String text){
		pickPhotoBtn.setText(text);
	}

	public void setTakehotoText (String text){
		takePhotoBtn.setText(text);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_album:
			// The message is sent before dismissing, and the Handler passed in must not be null.
			chooseHandler.sendEmptyMessage(CHOOSE_ALBUM);
			this.dismiss();
			break;

		case R.id.choose_cam:
			chooseHandler.sendEmptyMessage(CHOOSE_CAM);
			this.dismiss();
			break;

		case R.id.choose_cancel:
			this.dismiss();
			break;
		}
	}
}
