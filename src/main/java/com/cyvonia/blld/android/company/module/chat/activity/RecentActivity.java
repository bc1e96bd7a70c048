package com.cyvonia.blld.android.company.module.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.chat.adapter.RecentAdapter;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.chat.task.GetNoReadCountTask;
import com.cyvonia.blld.android.company.module.chat.utils.ChatConst;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 客户消息：最近会话列表（最新在前），点行进入聊天。
 * 每次回到界面和收到聊天广播时从本地库重新读取。
 */
public class RecentActivity extends NavigationBaseActivity implements ChatConst {

    private ArrayList<Conversation> list = new ArrayList<Conversation>();
    private RecentAdapter adapter;
    private RecentReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText("客户消息");
        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        adapter = new RecentAdapter(this, list);
        listView.setAdapter(adapter);
        body.addView(listView, Helper.fillparent);
        receiver = new RecentReceiver();
        IntentFilter filter = new IntentFilter(INTENT_FILTER_CHAT_RECEIVE);
        filter.addAction(INTENT_FILTER_OFFLINEMSG_RECEIVE);
        filter.addAction(INTENT_FILTER_PROJECT_USER);
        Helper.registerAppReceiver(this, receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void load() {
        list = app.getMsgRecentDbHelper().getRecentList(false);
        ChatUtils.sortConversationsDesc(list);
        adapter.setList(list);
        nodataLay.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        new GetNoReadCountTask(noReadHandler).getNoReadCount(list);
    }

    private Handler noReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            HashMap<String, Integer> map = (HashMap<String, Integer>) msg.obj;
            for (Conversation c : list) {
                Integer count = map.get(ChatUtils.buildConversationKey(c.projectId, c.userId));
                c.unreadcount = count == null ? 0 : count;
            }
            adapter.notifyDataSetChanged();
        }
    };

    private class RecentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // kind 3 的本地删除在后台进行，先从列表中去掉该项目的会话
            if (intent.getIntExtra(CHAT_RECEIVE_KIND, -1) == KIND_SERVICECHANGE) {
                String pid = intent.getStringExtra("projectid");
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).projectId.equals(pid)) {
                        list.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
                return;
            }
            load();
        }
    }
}
