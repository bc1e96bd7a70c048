/*
 * Describes one conversation: the contact, its project, the unread count and its messages, on top
 * of every ChatBean field it inherits.
 */
package com.cyvonia.blld.android.company.module.chat.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Conversation extends ChatBean implements Serializable {

	/**
	 * Hides ChatBean.userName, as projectId below hides ChatBean.projectId: code reading through a
	 * ChatBean reference sees the inherited field.
	 */
	public String userName = "";	// 联系人（用户）姓名
	public String userId;		// 联系人（用户）ID
	public String userType;		// 联系人（用户）类型
	public String headFileId;	// 联系人头像文件ID
	public String projectId;	//当前工程
	public String projectName = "";	//工程名称
	public String bookNumber = "";	//工程编号

	public long unreadcount;	// 会话未读消息数
	public ArrayList<ChatBean> msgs;	// 会话消息
}
