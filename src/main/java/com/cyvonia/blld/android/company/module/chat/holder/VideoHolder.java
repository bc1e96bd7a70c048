/*
 * Collects the views of one video message row into public fields, looking each up by id once from
 * the given row view. Both sides share the common chat frame: avatar and message layout, a name
 * and unread marker on the left, and a sending progress bar and network warning on the right. For
 * the video itself, each side has a rounded preview image, a play icon and a duration text. No
 * content or visibility is set here.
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
import com.cyvonia.blld.android.company.picture.view.RoundImageView;

public class VideoHolder {
	public RelativeLayout itemLay;
	public TextView dateTimeTv;

	public RelativeLayout chatLeftLay;
	public RelativeLayout chatLeftBigLay;
	public RelativeLayout chatLeftMsgLay;
	public CircleTextImageView leftHeadImg;
	public ImageView chatLeftUnreadImg;
	public TextView nameTv;
	/**
	 * This is a RoundImageView, not a plain ImageView, so the chat_*_msg_pic ids must be that
	 * class in the video row layout or the constructor's cast throws.
	 */
	public RoundImageView chatLeftMsgImg;
	public ImageView chatLeftPlayImg;
	public TextView chatLeftDurationtv;
	public RelativeLayout chatRightLay;
	public LinearLayout chatRightBigLay;
	public RelativeLayout chatRightMsgLay;
	public CircleTextImageView rightHeadImg;
	public ProgressBar chatRightMsgProgressbar;
	public ImageView chatRightNetWarning;
	public RoundImageView chatRightMsgImg;
	public ImageView chatRightPlayImg;
	public TextView chatRightDurationtv;

	/**
	 * Left views are looked up before right ones, but the order carries no dependency because each
	 * findViewById call stands alone; an id missing from convertView leaves its field null without
	 * an error.
	 */
	public VideoHolder(final View convertView) {
		// video_itemLay is the one root id unique to this row type.
		itemLay = (RelativeLayout) convertView.findViewById(R.id.video_itemLay);
		dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
		chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
		chatLeftBigLay = (RelativeLayout) convertView
				.findViewById(R.id.chat_left_big_layout);
		chatLeftMsgLay = (RelativeLayout) convertView
				.findViewById(R.id.chat_left_msg_layout);
		leftHeadImg = (CircleTextImageView) convertView
				.findViewById(R.id.chat_left_icon);
		chatLeftUnreadImg = (ImageView) convertView
				.findViewById(R.id.chat_left_unread_status);
		nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
		chatLeftMsgImg = (RoundImageView) convertView
				.findViewById(R.id.chat_left_msg_pic);
		chatLeftPlayImg = (ImageView) convertView
				.findViewById(R.id.chat_left_img_play);
		chatLeftDurationtv = (TextView) convertView
				.findViewById(R.id.chat_left_duration_tv);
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
		chatRightMsgImg = (RoundImageView) convertView
				.findViewById(R.id.chat_right_msg_pic);
		chatRightPlayImg = (ImageView) convertView
				.findViewById(R.id.chat_right_img_play);
		chatRightDurationtv = (TextView) convertView
				.findViewById(R.id.chat_right_duration_tv);
	}

}
