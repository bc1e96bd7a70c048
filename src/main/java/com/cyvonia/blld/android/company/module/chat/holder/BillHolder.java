/*
 * Holds references to the views of one bill message row in a chat list, each looked up once by id
 * from the row view passed in. The row has two mirrored sides, and both are found in the same row
 * view. The left side has a name, an avatar and an unread marker, and the right side has an
 * avatar, a sending progress bar and a network warning. Each side has its own title, code, name
 * and time text, and nothing here decides which side is shown.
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

public class BillHolder {
	/**
	 * Root of the row, found by the bill-specific id; chat_datetime and the chat_left and
	 * chat_right frame ids also appear in the other holders.
	 */
	public RelativeLayout itemLay;
	public TextView dateTimeTv;
	public RelativeLayout chatLeftLay;
	public RelativeLayout chatLeftBigLay;
	public RelativeLayout chatLeftMsgLay;
	public TextView nameTv;
	public CircleTextImageView leftHeadImg;
	public ImageView chatLeftUnreadImg;
	public TextView leftMsgTitle;
	public TextView leftMsgCode;
	public TextView leftMsgName;
	public TextView leftMsgTime;
	public RelativeLayout chatRightLay;
	/**
	 * This is a LinearLayout while chatLeftBigLay is a RelativeLayout, so the bill row layout must
	 * use those classes for these ids or the casts below fail.
	 */
	public LinearLayout chatRightBigLay;
	public RelativeLayout chatRightMsgLay;
	public CircleTextImageView rightHeadImg;
	public ProgressBar chatRightMsgProgressbar;
	public ImageView chatRightNetWarning;
	public TextView rightMsgTitle;
	public TextView rightMsgCode;
	public TextView rightMsgName;
	public TextView rightMsgTime;

	/**
	 * findViewById returns null for an id that is not in convertView's tree, and the cast lets
	 * null through, so a missing view surfaces later as a NullPointerException where the field is
	 * used; a view of another class throws ClassCastException here instead.
	 */
	public BillHolder(final View convertView) {
		itemLay = (RelativeLayout) convertView.findViewById(R.id.bill_itemLay);
		dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
		chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
		chatLeftBigLay = (RelativeLayout) convertView
				.findViewById(R.id.chat_left_big_layout);
		chatLeftMsgLay = (RelativeLayout) convertView
				.findViewById(R.id.chat_left_msg_layout);
		nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
		leftHeadImg = (CircleTextImageView) convertView
				.findViewById(R.id.chat_left_icon);
		chatLeftUnreadImg = (ImageView) convertView
				.findViewById(R.id.chat_left_unread_status);

		leftMsgTitle = (TextView) convertView
				.findViewById(R.id.chat_left_msg_title);
		leftMsgCode = (TextView) convertView
				.findViewById(R.id.chat_left_msg_code);
		leftMsgName = (TextView) convertView
				.findViewById(R.id.chat_left_msg_name);
		leftMsgTime = (TextView) convertView
				.findViewById(R.id.chat_left_msg_time);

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

		rightMsgTitle = (TextView) convertView
				.findViewById(R.id.chat_right_msg_title);
		rightMsgCode = (TextView) convertView
				.findViewById(R.id.chat_right_msg_code);
		rightMsgName = (TextView) convertView
				.findViewById(R.id.chat_right_msg_name);
		rightMsgTime = (TextView) convertView
				.findViewById(R.id.chat_right_msg_time);
	}

}
