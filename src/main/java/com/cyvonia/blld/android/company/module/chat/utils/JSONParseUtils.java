/*
 * Turns chat JSON from the server into ChatBean and Conversation objects. parseConversation reads
 * the conversation's id, project and message array, and passes each message object to
 * parseChatBean. parseChatBean fills a bean, decides whether the current user sent the message,
 * and picks the content field by message type.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseUtils implements JsonConst, ChatConst {

	/**
	 * Returns null only for null input; missing keys fall back to the opt defaults, such as an
	 * empty string or 0.
	 */
	public static ChatBean parseChatBean(JSONObject msg) {
		if (msg != null) {
			ChatBean newBean = new ChatBean();
			newBean.id = msg.optString("id");
			newBean.type = msg.optInt("type");
			newBean.mute = msg.optInt("mute");
			newBean.projectId = msg.optString("projectid");
			newBean.createTime = msg.optLong("createtime");
			newBean.sendState = HAS_SEND;
			newBean.read = msg.optBoolean("read", false);
			newBean.listen = msg.optBoolean("listen", false);
			JSONObject from = msg.optJSONObject("from");
			JSONObject to = msg.optJSONObject("to");
			if(to != null){
				newBean.to = to.optString("id");
				newBean.toType = to.optString("type");
			}
			if (from != null) {
				newBean.from = from.optString("id");
				newBean.fromType = from.optString("type");
				String myselfId = BLApp.getInstance().getSelfUser().id;
				// A sender that is the user's own id or SERVER_ID counts as self-sent
				// (IS_PC_SEND), and its from is replaced with the user's id. Any other non-empty
				// sender is IS_COME.
				if (StringUtil.isNotEmpty(newBean.from)) {
					if (newBean.from.equals(myselfId) || newBean.from.equals(SERVER_ID)) {
						newBean.come = ChatConst.IS_PC_SEND;
						// server回发的自己发送的消息，from id 改为自己的 id
						newBean.from = myselfId;
					} else {
						newBean.come = ChatConst.IS_COME;
					}
				}
				// Any message not marked IS_COME here is forced to read and listened, so the
				// user's own messages never count as unread.
				if (newBean.come != ChatConst.IS_COME) {
					newBean.read = true;
					newBean.listen = true;
				}
			}
			// The content key depends on the type; for example, type 3 reads "voice". An unknown
			// type leaves content unset.
			switch (newBean.type) {
			case MSG_WORD:
				newBean.content = msg.optString("text");
				break;
			case MSG_PIC:
				newBean.content = msg.optString("fileid");
				break;
			case MSG_VIDEO:
				newBean.content = msg.optString("video");
				break;
			case MSG_VOICE:
				newBean.content = msg.optString("voice");
				break;
			case MSG_FILE:
				newBean.content = msg.optString("file");
				break;
			case MSG_BILL:
				newBean.content = msg.optString("bill");
				break;
			default:
				break;
			}
			return newBean;
		}
		return null;
	}

	public static Conversation parseConversation(JSONObject response) {
		if (response != null) {
			Conversation conversation = new Conversation();
			conversation.userId = response.optString("id");
			conversation.projectId = response.optString("projectid");
			// msgs is never null and stays empty when "messages" is absent or holds no objects.
			conversation.msgs = new ArrayList<>();
			JSONArray messages = response.optJSONArray("messages");
			if (messages != null) {
				int len = messages.length();
				for (int i = 0; i < len; ++i) {
					ChatBean chatBean = parseChatBean(messages.optJSONObject(i));
					if (chatBean != null) {
						conversation.msgs.add(chatBean);
						// toType comes only from the first message when it parses. If the user
						// sent that message, the receiver's type is used, and otherwise the
						// sender's. If the first element is not an object, toType stays unset.
						if (i == 0) {
							String myId = BLApp.getInstance().getSelfUser().id;
							if(chatBean.from.equals(myId)){
								conversation.toType = chatBean.toType;
							}else{
								conversation.toType = chatBean.fromType;
							}
						}
					}
				}
			}
			return conversation;
		}
		return null;
	}
}
