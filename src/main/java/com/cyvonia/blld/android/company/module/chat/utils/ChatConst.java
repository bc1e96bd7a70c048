/*
 * Shared chat constants: send states, message content types, message origins, broadcast actions
 * and extra keys, receive kinds, conversation types with their string names, and database task
 * results. It also holds a helper that maps a conversation type number to its name.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

public interface ChatConst {

	/**
	 * Values for a message's sendState; parseChatBean gives every message parsed from server JSON
	 * HAS_SEND.
	 */
	public static final int WAIT_SEND = 0;
	public static final int HAS_SEND = 1;
	public static final int FAIL_SEND = 2;

	// 聊天消息类型
	public static final int MSG_WORD = 0;
	public static final int MSG_PIC = 1;
	public static final int MSG_VIDEO = 2;
	public static final int MSG_VOICE = 3;
	public static final int MSG_FILE = 4;
	public static final int MSG_BILL = 5;

	/**
	 * Origin values for a message's come field: JSONParseUtils assigns IS_PC_SEND when the sender
	 * is the user's own id or SERVER_ID, and IS_COME for any other sender.
	 */
	public static final int IS_SELF_SEND = 0;
	public static final int IS_COME = 1;
	public static final int IS_PC_SEND = 2;

	public static final String INTENT_FILTER_CHAT_RECEIVE = "intent_filter_chat_receive";
	public static final String INTENT_FILTER_OFFLINEMSG_RECEIVE = "intent_filter_offlinemsg_receive";
	public static final String CHAT_MESSAGE_LIST_KEY = "chat_message_list_key";
	public static final String CHAT_MSGID_LIST = "chat_msgid_list";
	public static final String IS_UPDATE_RECENT = "is_update_recent";
	public static final String IS_OFFLINEMSG_SUCCESS = "is_offlinemsg_success";
	public static final int KIND_CHAT = 0; // 聊天消息
	public static final int KIND_CLEARRED = 1; // 清除红点
	public static final int KIND_OFFLINE = 2; // 离线
	public static final int KIND_SERVICECHANGE = 3; // 客服转接
	public static final int KIND_VOICEPLAYED = 4; // 语音消息播放
	/**
	 * Kinds 1000, 1001 and 999 sit outside the 0 to 4 range of the other kinds, so they cannot
	 * collide with those.
	 */
	public static final int KIND_UPDATE_SEND_STATE = 1000; // 更新消息发送状态
	public static final int KIND_UPDATE_RECENT = 1001; // 更新最近联系人
	public static final int KIND_ERROR = 999; // 出错

	public static final String INTENT_FILTER_PROJECT_USER = "intent_filter_project_user";

	public static final String CHAT_RECEIVE_KIND = "chat_receive_kind";
	public static final String CHAT_ERROR_CODE = "chat_error_code";
	public static final String CHAT_ERROR_MSG = "chat_error_msg";

	/**
	 * Sender id that JSONParseUtils treats as a message of the user's own, echoed back by the
	 * server.
	 */
	public static final String SERVER_ID = "0";
	public static final int KICK_OFF = 300;

	/**
	 * Numbered conversation types; getConversationType turns each into the matching string
	 * constant below.
	 */
	public static final int SERVICECHAT = 0;
	public static final int SINGLECHAT = 1;
	public static final int GROUPCHAT = 2;
	public static final int DEPTCHAT = 3;
	public static final String SERVICECHATSTR = "service";
	public static final String SINGLECHATSTR = "single";
	public static final String GROUPCHATSTR = "group";
	public static final String DEPTCHATSTR = "dept";

	public static final String SENDSTATE = "sendstate";

	public static final int DB_TASK_SUCCESS = 0;
	/**
	 * Evaluates to 1, so success is 0 and failure is 1.
	 */
	public static final int DB_TASK_FAIL = DB_TASK_SUCCESS + 1;

	/**
	 * Falls back to "single" for any number outside 0 to 3; for example 2 gives "group" and 7
	 * gives "single".
	 */
	public static String getConversationType(int type) {
		String conversationType = SINGLECHATSTR;
		switch (type) {
		case SERVICECHAT:
			conversationType = SERVICECHATSTR;
			break;
		case SINGLECHAT:
			conversationType = SINGLECHATSTR;
			break;
		case GROUPCHAT:
			conversationType = GROUPCHATSTR;
			break;
		case DEPTCHAT:
			conversationType = DEPTCHATSTR;
			break;

		default:
			break;
		}
		return conversationType;
	}
}
