/*
 * Receives delivery outcomes from the MobileIMSDK QoS layer and turns them into send-state updates
 * and a UI broadcast. Lost packets and acknowledged fingerprints are each handed to a new
 * UpdateSendStateTask together with the shared Handler. The Handler reacts to what=0 messages by
 * broadcasting intent_filter_chat_receive with kind 1000, the affected message ids and a sendstate
 * of 1 or 2.
 */
package com.cyvonia.blld.android.company.module.chat.core.event;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.chat.task.UpdateSendStateTask;
import com.cyvonia.blld.android.company.utils.CAMLog;

import java.util.ArrayList;

import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 消息送达事件接口的实现类，根据送达结果更新消息的发送状态并广播通知界面。
 */
public class MessageQoSEventImpl implements MessageQoSEvent
{
	private static final String TAG = MessageQoSEventImpl.class.getSimpleName();
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * this object. Only what=0 is acted on. For arg1 1, obj must be a single String id, which is
	 * wrapped in a one-item list. For arg1 2, obj must already be an ArrayList of ids. Both cases
	 * therefore send the same list-shaped extra.
	 */
	private Handler updateSendStateHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==0) {
				switch (msg.arg1) {
				case 1://送出成功
					Intent onReceiveIntent=new Intent("intent_filter_chat_receive");
					onReceiveIntent.putExtra("chat_receive_kind", 1000);
					String id=(String) msg.obj;
					ArrayList<String> ids=new ArrayList<String>();
					ids.add(id);
					onReceiveIntent.putExtra("chat_msgid_list", ids);
					onReceiveIntent.putExtra("sendstate",1);
					BLApp.getInstance().sendBroadcast(onReceiveIntent);
					break;
				case 2://送出失败 
					Intent onReceiveIntentFail=new Intent("intent_filter_chat_receive");
					onReceiveIntentFail.putExtra("chat_receive_kind", 1000);
					ArrayList<String> idsFail=(ArrayList<String>) msg.obj;
					onReceiveIntentFail.putExtra("chat_msgid_list",idsFail);
					onReceiveIntentFail.putExtra("sendstate",2);
					BLApp.getInstance().sendBroadcast(onReceiveIntentFail);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void messagesLost(final ArrayList<Protocal> lostMessages)
	{
		CAMLog.d(TAG, "【DEBUG_UI】收到系统的未实时送达事件通知，当前共有"+lostMessages.size()+"个包QoS保证机制结束，判定为【无法实时送达】！");
		// An empty list starts no task.
		if (lostMessages != null && lostMessages.size() > 0) {
			new UpdateSendStateTask(updateSendStateHandler).updateMsgSendFail(lostMessages);
		}
	}
	@Override
	public void messagesBeReceived(String theFingerPrint) 
	{
		// A null fingerprint is ignored; otherwise it is passed on with the Handler to be marked
		// as sent.
		if(theFingerPrint != null)
		{
			CAMLog.d(TAG, "【DEBUG_UI】收到对方已收到消息事件的通知，fp="+theFingerPrint);
			new UpdateSendStateTask(updateSendStateHandler).updateMsgSendSuccess(theFingerPrint);
		}
	}
}
