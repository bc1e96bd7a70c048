package com.cyvonia.blld.android.company.module.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.company.module.chat.task.UpdateSendStateTask;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Gets the chat upload progress of the upload services (explicit broadcasts: pictures and videos,
 * files, voices). When a message's upload is done it stores the content, as ChatActivity shows it,
 * and sends the message; on failure it marks the message failed. The intent is then passed on
 * without its component, so the receivers of an open ChatActivity see it too. Declared in the
 * manifest without intent filters, so the relayed broadcast does not come back here.
 */
public class ChatReceiver extends BroadcastReceiver {

	/** message id -> {new thumbnail id, new video id} while a video waits for both */
	private static HashMap<String, String[]> videoIds = new HashMap<String, String[]>();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if ("pic_update_progress_filter".equals(action)) {
				onPicProgress(intent);
			} else if ("file_upload_progress_intent_filter".equals(action)) {
				FileBean file = (FileBean) intent.getSerializableExtra("extra_file_bean");
				ChatBean bean = ChatUtils.chatMap.get(file.getRecordId());
				if (bean != null) {
					if (file.getStatus() == 2) {
						JSONObject json = new JSONObject();
						json.put("fileid", file.getOssid());
						json.put("name", file.getName());
						json.put("size", file.getSize());
						json.put("path", bean.file != null ? bean.file.getPath() : file.getPath());
						bean.content = json.toString();
						send(bean, null);
					} else if (file.getStatus() == 3 || file.getStatus() == 7) {
						fail(context, bean);
					}
				}
			} else if ("voice_upload_progress_intent_filter".equals(action)) {
				VoiceBean voice = (VoiceBean) intent.getSerializableExtra("extra_file_bean");
				ChatBean bean = ChatUtils.chatMap.get(voice.recordId);
				if (bean != null) {
					if (voice.status == 2) {
						JSONObject json = new JSONObject();
						json.put("fileid", voice.fileId);
						json.put("length", voice.length);
						json.put("path", bean.voice != null ? bean.voice.path : voice.path);
						bean.content = json.toString();
						send(bean, null);
					} else if (voice.status == 3) {
						fail(context, bean);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent relay = new Intent(intent);
		relay.setComponent(null);
		relay.setPackage(context.getPackageName());
		context.sendBroadcast(relay);
	}

	private void onPicProgress(Intent intent) throws Exception {
		String recordId = intent.getStringExtra("recordid");
		ChatBean bean = StringUtil.isEmpty(recordId) ? null : ChatUtils.chatMap.get(recordId);
		if (bean == null) {
			return;
		}
		int progress = intent.getIntExtra("progress", 101);
		String newId = intent.getStringExtra("newid");
		if (progress == 101) {
			videoIds.remove(recordId);
			fail(BLApp.getInstance(), bean);
		} else if (progress == 100 && StringUtil.isNotEmpty(newId)) {
			if (bean.type == 1) {
				// 图片：内容为新的文件id
				bean.content = newId;
				send(bean, newId);
				return;
			}
			String[] ids = videoIds.get(recordId);
			if (ids == null) {
				ids = new String[2];
				videoIds.put(recordId, ids);
			}
			ids[intent.getBooleanExtra("isvideothumb", false) ? 0 : 1] = newId;
			// 视频：缩略图和视频都传完后发送
			if (ids[0] != null && ids[1] != null) {
				videoIds.remove(recordId);
				JSONObject json = new JSONObject();
				json.put("fileid", ids[0]);
				json.put("videoid", ids[1]);
				json.put("length", bean.picInfo != null ? bean.picInfo.duration : 0L);
				bean.content = json.toString();
				send(bean, null);
			}
		}
	}

	/**
	 * Stores the message and sends it to the peer; imageId (a picture's new id) replaces the file
	 * id of the sent body.
	 */
	private void send(final ChatBean bean, String imageId) throws Exception {
		ChatUtils.chatMap.remove(bean.id);
		ThreadUtilUnlimited.getThreadPoolExecutor().execute(new Runnable() {
			@Override
			public void run() {
				BLApp.getInstance().getMsgRecordDbHelper().saveMsg(bean);
			}
		});
		JSONObject json = JSONParseHelper.toChatJSON(bean);
		if (imageId != null) {
			json.getJSONObject("body").put("fileid", imageId);
		}
		ChatSendUtil.send(bean.to, json, null);
	}

	/**
	 * Marks the message failed in the database and the recent list, and tells the screens (kind
	 * 1000, send state 2).
	 */
	private void fail(Context context, ChatBean bean) {
		ChatUtils.chatMap.remove(bean.id);
		bean.sendState = 2;
		new UpdateSendStateTask(null).updateMsgSendFail(bean.id);
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(bean.id);
		Intent intent = new Intent("intent_filter_chat_receive");
		intent.putExtra("chat_receive_kind", 1000);
		intent.putExtra("chat_msgid_list", ids);
		intent.putExtra("sendstate", 2);
		context.sendBroadcast(intent);
	}
}
