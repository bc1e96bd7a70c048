/*
 * Opens the screen that matches a push function code, using ids already stored on BLApp. Code 4
 * opens purchase detail and code 3 opens repair detail, each only when pushId is non-empty. Code 2
 * always opens the message list. Code 7 opens a chat only when pushId, chatUserId and chatUserType
 * are all non-empty. Any other code does nothing.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.content.Context;
import android.content.Intent;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.utils.StringUtil;

public class PushUtil {

	/**
	 * 
	 * function:推送跳转
	 */
	public static void setPush(Context context, int fucCode) {
		BLApp app = BLApp.getInstance();
		// No flags are added, so the context must be able to start an activity as is, for example
		// an Activity.
		Intent intent = new Intent();
		switch (fucCode) {
		case 4:
			if (StringUtil.isNotEmpty(app.pushId)) {
				intent.setClass(context, PurchaseDetailActivity.class);
				intent.putExtra("id", app.pushId);
				intent.putExtra("function", "purchase");
				context.startActivity(intent);
			}
			break;
		case 3:
			if (StringUtil.isNotEmpty(app.pushId)) {
				intent.setClass(context, RepairDetailActivity.class);
				intent.putExtra("id", app.pushId);
				intent.putExtra("function", "repair");
				context.startActivity(intent);
			}
			break;
		case 2:
			intent.setClass(context, MessageFragmentActivity.class);
			context.startActivity(intent);
			break;

        case 7:
            // If any of the three values is empty, nothing is opened.
            if (!StringUtil.isNotEmpty(app.pushId) || !StringUtil.isNotEmpty(app.chatUserId) || !StringUtil.isNotEmpty(app.chatUserType))
                return;

            intent.setClass(context, ChatActivity.class);
            Conversation conversation = new Conversation();
            // For chat, pushId supplies the conversation's project id.
            conversation.projectId = app.pushId;
            conversation.userId = app.chatUserId;
            conversation.userType = app.chatUserType;
            intent.putExtra("data", conversation);
			intent.putExtra("ispush", true);
            context.startActivity(intent);
            break;

		}
	}
	
}
