/*
 * Holds the views of one voice message row, found by id once from the row view given to the
 * constructor. Each side has the shared chat frame: avatar and message layout, a name and unread
 * marker on the left, and a progress bar and network warning on the right. Each side also has a
 * voice icon and a length text. The holder only stores references and sets nothing.
 */
package com.cyvonia.blld.android.company.module.chat.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.picture.view.CircleTextImageView;

public class VoiceHolder {
	public RelativeLayout itemLay;
	public TextView dateTimeTv;
	public RelativeLayout chatLeftLay;
	/**
	 * Unlike the other holders, the left container here is a LinearLayout, matching the right one,
	 * so the voice row layout must declare chat_left_big_layout with that class or the cast throws
	 * ClassCastException.
	 */
	public LinearLayout chatLeftBigLay;
	public RelativeLayout chatLeftMsgLay;
	public CircleTextImageView leftHeadImg;
	public ImageView chatLeftUnreadImg;
	public TextView nameTv;
	public ImageView leftVoiceImg;
	public TextView leftVoiceLengthTv;
	public RelativeLayout chatRightLay;
	public LinearLayout chatRightBigLay;
	public RelativeLayout chatRightMsgLay;
	public CircleTextImageView rightHeadImg;
	public ProgressBar chatRightMsgProgressbar;
	public ImageView chatRightNetWarning;
	public ImageView rightVoiceImg;
	public TextView rightVoiceLengthTv;

	/**
	 * An id missing from convertView gives a null field, because findViewById returns null and the
	 * cast lets it through, so the error shows only where the field is later used.
	 */
	public VoiceHolder(final View convertView) {
		itemLay = (RelativeLayout) convertView
				.findViewById(R.id.voice_itemLay);
		dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
		chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
		chatLeftBigLay = (LinearLayout) convertView
				.findViewById(R.id.chat_left_big_layout);
		chatLeftMsgLay = (RelativeLayout) convertView
				.findViewById(R.id.chat_left_msg_layout);
		leftHeadImg = (CircleTextImageView) convertView
				.findViewById(R.id.chat_left_icon);
		chatLeftUnreadImg = (ImageView) convertView
				.findViewById(R.id.chat_left_unread_status);
		nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
		leftVoiceImg = (ImageView) convertView
				.findViewById(R.id.chat_left_voiceImg);
		leftVoiceLengthTv = (TextView) convertView
				.findViewById(R.id.chat_left_voice_length);

		chatRightLay = (RelativeLayout) convertView
				.findViewById(R.id.chat_right);
		chatRightBigLay = (LinearLayout) convertView
				.findViewById(R.id.chat_right_big_layout);
		chatRightMsgLay = (RelativeLayout) convertView
				.findViewById(R.id.chat_right_msg_layout);
		rightHeadImg = (CircleTextImageView) convertView
				.findViewById(R.id.chat_right_icon);
		chatRightMsgProgressbar = (ProgressBar) convertView
				.findViewById(R.id.chat_right_msg_progressbar);
		chatRightNetWarning = (ImageView) convertView
				.findViewById(R.id.chat_right_net_warning);
		rightVoiceImg = (ImageView) convertView
				.findViewById(R.id.chat_right_voiceImg);
		rightVoiceLengthTv = (TextView) convertView
				.findViewById(R.id.chat_right_voice_length);
	}

}
