/*
 * Stores chat messages in the local databases off the main thread and raises notifications for
 * them. saveMsg takes one ChatBean, and saveMsgs takes a conversation list wrapped in
 * ConversationsWrap. doInBackground writes records and recent entries, drops conversation messages
 * already stored, collects senders and projects missing from the app's maps, and starts voice
 * downloads. Missing senders or projects are fetched through GetUserInfoTask before the
 * notification; otherwise the notification is shown at once. onPostExecute reports what 0 with the
 * bean or list, or 1 when there was nothing to save.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.chat.bean.ConversationsWrap;
import com.cyvonia.blld.android.company.module.chat.utils.ChatConst;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SaveMsgTask extends AsyncTask<Object, Integer, Boolean>
		implements ChatConst, JsonConst, ConstantField {
	private ArrayList<Conversation> conversations;
	private ChatBean chatBean;
	private BLApp app;
	private Handler handler;
	/**
	 * Taken from BLApp once in the constructor and only read here, to decide which senders and
	 * projects still need fetching.
	 */
	private HashMap<String, UserBean> userMap;
	private HashMap<String, ProjectBean> projectMap;

	public SaveMsgTask(Handler handler) {
		this.app = BLApp.getInstance();
		this.handler = handler;
		this.userMap = app.getUserMap();
		this.projectMap = app.getProjectMap();
	}

	@Override
	protected Boolean doInBackground(Object... arg0) {
		// A null argument returns false, which onPostExecute reports as what 1.
		if (arg0 != null && arg0[0] != null) {
			ArrayList<UserBean> temp = new ArrayList<UserBean>();
			ArrayList<String> projectIds = new ArrayList<String>();
			ChatBean chatBean = null;
			if (arg0[0] instanceof ChatBean) {
				chatBean = (ChatBean) arg0[0];
				this.chatBean = chatBean;
				app.getMsgRecordDbHelper().saveMsg(chatBean);
				app.getMsgRecentDbHelper().saveRecent(chatBean);

				// Only beans with come 1 and a non-empty sender are checked against the maps; one
				// bean needs no de-duplication.
				if (chatBean.come == 1
						&& StringUtil.isNotEmpty(chatBean.from)) {
					if (userMap.get(chatBean.from) == null) {
						temp.add(ChatUtils.buildUserBean(chatBean));
					}
					if (projectMap.get(chatBean.projectId) == null) {
						projectIds.add(chatBean.projectId);
					}
				}
				startDownVoice(chatBean);
			}

			if (arg0[0] instanceof ConversationsWrap) {
				ArrayList<Conversation> conversations = ((ConversationsWrap) arg0[0]).conversations;
				// Edits each conversation's msgs list in place, so callers keeping the
				// Conversation objects see the filtered, sorted lists.
				saveConversationMsgs(conversations, temp, projectIds);
				this.conversations = conversations;
				app.getMsgRecentDbHelper().saveRecent(conversations);
			}

			// Stays null on the conversation path, so the notification call or GetUserInfoHandler
			// receives null.
			final ChatBean tempChatBean = chatBean;
			// 有未知的用户或项目时，先获取其信息再发通知
			if (temp.size() > 0 || projectIds.size() > 0) {
				new GetUserInfoTask(BLApp.getInstance(),
						new GetUserInfoHandler(tempChatBean), null).exe(temp,
						projectIds);
			} else {
				ChatUtils.showChatNotification(tempChatBean);
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread after doInBackground; chatBean takes precedence over
		// conversations for msg.obj.
		if (handler != null) {
			Message msg = new Message();
			if (chatBean != null) {
				msg.obj = chatBean;
			} else if (conversations != null) {
				msg.obj = conversations;
			}
			if (result) {
				msg.what = 0;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
		super.onPostExecute(result);
	}

	public void saveMsg(ChatBean chatBean) {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), chatBean);
	}

	public void saveMsgs(ArrayList<Conversation> conversations) {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
				new ConversationsWrap(conversations));
	}

	private void saveConversationMsgs(ArrayList<Conversation> conversations,
			ArrayList<UserBean> temp, ArrayList<String> projectIds) {
		if (conversations != null && conversations.size() > 0) {
			int count = conversations.size();
			// Shared across all conversations, so each missing sender or project is requested
			// once. For example, two messages from the same unknown sender "u1" in different
			// conversations add one UserBean, because the second ids.add returns false.
			Set<String> ids = new HashSet<String>();
			Set<String> projectIdsSet = new HashSet<String>();
			for (int i = 0; i < count; i++) {
				Conversation conversation = conversations.get(i);
				// Conversations missing either id are skipped and left unfiltered, unsorted and
				// unsaved.
				if (!StringUtil.isNotEmpty(conversation.projectId)
						|| !StringUtil.isNotEmpty(conversation.userId)) {
					continue;
				}
				// Ids already stored for this project and user pair; matching messages are
				// removed, so they are neither saved nor broadcast again.
				Set<String> set = app.getMsgRecordDbHelper().getMsgIdSet(
						conversation.projectId, conversation.userId);
				ArrayList<ChatBean> list = conversation.msgs;

				if (list != null && list.size() > 0) {
					// Walks backwards so removing an element does not shift the positions still to
					// visit.
					for (int j = list.size() - 1; j >= 0; j--) {
						ChatBean chatBean = list.get(j);
						if (set.contains(chatBean.id)) {
							list.remove(chatBean);
						} else {
							if (chatBean.come == 1) {
								if (StringUtil.isNotEmpty(chatBean.from)
										&& userMap.get(chatBean.from) == null
										&& ids.add(chatBean.from)) {
									temp.add(ChatUtils.buildUserBean(
											chatBean.from, chatBean.fromType));
								}
								if (projectMap.get(chatBean.projectId) == null
										&& projectIdsSet
												.add(chatBean.projectId)) {
									projectIds.add(chatBean.projectId);
								}
								startDownVoice(chatBean);
							}
						}
					}
					// 按创建时间倒序
					Collections.sort(list, new Comparator<ChatBean>() {

						@Override
						public int compare(ChatBean c1, ChatBean c2) {
							if (c1 == null || c2 == null) {
								return 0;
							}
							// createTime is compared as Long. For example, times 100 and 200 give
							// compareTo -1, which returns 1, so 200 sorts before 100.
							Long id1 = Long.valueOf(c1.createTime);
							Long id2 = Long.valueOf(c2.createTime);
							int compareTo = id1.compareTo(id2);
							if (compareTo < 0) {
								return 1;
							} else if (compareTo > 0) {
								return -1;
							}
							return 0;
						}
					});
					// Only the filtered list is written; saveRecent for the whole conversation
					// list follows in doInBackground.
					app.getMsgRecordDbHelper().saveMsgList(list);
				}
			}
		}
	}

	private void startDownVoice(ChatBean chatBean) {
		// Only for come 1 and type 3. The content is parsed for a file id, which is handed to
		// DownloadVoiceTask on the shared pool.
		if (chatBean.come == 1 && chatBean.type == 3) {
			String fileId = JSONParseHelper.parseVoice(chatBean.content).fileId;
			new DownloadVoiceTask()
					.executeOnExecutor(ThreadUtilUnlimited
							.getThreadPoolExecutor(), fileId);
		}
	}

	private class GetUserInfoHandler extends Handler {
		private ChatBean chatBean;

		public GetUserInfoHandler(ChatBean chatBean) {
			// Bound to the main looper, so its messages run on the main thread whichever thread
			// creates it.
			super(Looper.getMainLooper());
			this.chatBean = chatBean;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any other result from GetUserInfoTask leaves the notification unshown.
			if (msg.what == 0) {
				ChatUtils.showChatNotification(chatBean);
			}
		}
	}
}
