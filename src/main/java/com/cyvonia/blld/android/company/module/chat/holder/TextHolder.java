/*
 * Caches the views of one plain text message row, each found once by id from the row view passed
 * in. The left side has a name, avatar, unread marker and message text. The right side has an
 * avatar, a sending progress bar, a network warning and message text. Both sides are held together
 * and no side is chosen here.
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

public class TextHolder {
	public RelativeLayout itemLay;
	public TextView dateTimeTv;
	public RelativeLayout chatLeftLay;
	public RelativeLayout chatLeftBigLay;
	public RelativeLayout chatLeftMsgLay;
	public CircleTextImageView leftHeadImg;
	public ImageView chatLeftUnreadImg;
	public TextView nameTv;
	public TextView leftMsgTv;
	public RelativeLayout chatRightLay;
	/**
	 * The right container is a LinearLayout while chatLeftBigLay is a RelativeLayout, so the text
	 * row layout must use both classes for these ids.
	 */
	public LinearLayout chatRightBigLay;
	public RelativeLayout chatRightMsgLay;
	public CircleTextImageView rightHeadImg;
	public ProgressBar chatRightMsgProgressbar;
	public ImageView chatRightNetWarning;
	public TextView rightMsgTv;

	/**
	 * A field stays null for any id not present in convertView, because findViewById gives null
	 * and the cast accepts it; only a view of the wrong class fails at once.
	 */
	public TextHolder(final View convertView) {
		itemLay = (RelativeLayout) convertView.findViewById(R.id.text_itemLay);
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
		leftMsgTv = (TextView) convertView
				.findViewById(R.id.chat_left_msg_tv);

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
		rightMsgTv = (TextView) convertView
				.findViewById(R.id.chat_right_msg_tv);

	}

}
