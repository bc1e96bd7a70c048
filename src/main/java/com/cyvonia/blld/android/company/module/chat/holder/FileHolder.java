/*
 * Keeps references to the views of one file message row, found once from the given row view so
 * that code holding the holder can read them without another tree search. Both sides repeat the
 * chat frame of the other holders: avatar and message layout, a name and unread marker on the
 * left, and a sending progress bar and network warning on the right. Each side adds a file type
 * icon, name, status and size text, plus its own file progress bar. Nothing here sets view
 * contents or picks a side.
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

public class FileHolder {
	public RelativeLayout itemLay;
	public TextView dateTimeTv;

	public RelativeLayout chatLeftLay;
	public RelativeLayout chatLeftBigLay;
	public RelativeLayout chatLeftMsgLay;
	public TextView nameTv;
	public CircleTextImageView leftHeadImg;
	public ImageView chatLeftUnreadImg;
	public ImageView leftFileIcon;
	public TextView leftFileName;
	public TextView leftFileStatus;
	public TextView leftFileSize;
	/**
	 * This is kept apart from chatRightMsgProgressbar because the file bars come from the
	 * chat_file_*_progress ids, so file progress and the right side's sending indicator are
	 * distinct views.
	 */
	public ProgressBar leftFileProgressBar;
	public RelativeLayout chatRightLay;
	public LinearLayout chatRightBigLay;
	public RelativeLayout chatRightMsgLay;
	public CircleTextImageView rightHeadImg;
	public ProgressBar chatRightMsgProgressbar;
	public ImageView chatRightNetWarning;
	public ImageView rightFileIcon;
	public TextView rightFileName;
	public TextView rightFileStatus;
	public TextView rightFileSize;
	public ProgressBar rightFileProgressBar;

	/**
	 * Each cast relies on the layout. An id that is not in convertView gives a null field with no
	 * error, while a view of another class throws ClassCastException as the holder is built.
	 */
	public FileHolder(final View convertView) {
		// file_itemLay is the only file-specific root id; chat_datetime and the chat_left and
		// chat_right ids match those used by the other holders.
		itemLay = (RelativeLayout) convertView.findViewById(R.id.file_itemLay);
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
		leftFileIcon = (ImageView) convertView
				.findViewById(R.id.chat_file_left_type_pic);
		leftFileName = (TextView) convertView
				.findViewById(R.id.chat_file_left_name_text);
		leftFileStatus = (TextView) convertView
				.findViewById(R.id.chat_file_left_status_text);
		leftFileSize = (TextView) convertView
				.findViewById(R.id.chat_file_left_size_text);
		leftFileProgressBar = (ProgressBar) convertView
				.findViewById(R.id.chat_file_left_progress);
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
		rightFileIcon = (ImageView) convertView
				.findViewById(R.id.chat_file_right_type_pic);
		rightFileName = (TextView) convertView
				.findViewById(R.id.chat_file_right_name_text);
		rightFileStatus = (TextView) convertView
				.findViewById(R.id.chat_file_right_status_text);
		rightFileSize = (TextView) convertView
				.findViewById(R.id.chat_file_right_size_text);
		rightFileProgressBar = (ProgressBar) convertView
				.findViewById(R.id.chat_file_right_progress);
	}

}
