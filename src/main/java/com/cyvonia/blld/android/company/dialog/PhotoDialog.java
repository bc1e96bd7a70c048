/*
 * Shows the add-media sheet and forwards the choice to the caller's handler as an empty message.
 * Album sends 0 and camera sends 1, while cancel only closes the sheet.
 */
package com.cyvonia.blld.android.company.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.cyvonia.blld.android.company.R;

/**
 * Bottom sheet to add media: "album" sends what 0 to the handler, "take photo/video" what 1.
 */
public class PhotoDialog extends Dialog implements View.OnClickListener {
	/**
	 * Must not be null when album or camera is tapped; the message runs on the handler's own
	 * thread.
	 */
	private Handler handler;

	public PhotoDialog(Context context, int themeResId, Handler handler) {
		super(context, themeResId);
		this.handler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_photo);
		findViewById(R.id.photo_dialog_album).setOnClickListener(this);
		findViewById(R.id.photo_dialog_camera).setOnClickListener(this);
		findViewById(R.id.photo_dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The sheet closes on every tap, including cancel, which sends nothing.
		dismiss();
		if (v.getId() == R.id.photo_dialog_album) {
			handler.sendEmptyMessage(0);
		} else if (v.getId() == R.id.photo_dialog_camera) {
			handler.sendEmptyMessage(1);
		}
	}
}
