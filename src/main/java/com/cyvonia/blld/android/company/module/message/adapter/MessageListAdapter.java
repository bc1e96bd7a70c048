/*
 * Binds RemindMsg entries into message rows and marks a message read when its row is tapped. A tap
 * sends what 0 to the caller's handler and runs ReadMsgTask for that id with a HandleMsg.
 * HandleMsg sends what 1 back and, on result 0, calls update. update either removes the message or
 * flags it read, lowers the tab badge of a MessageFragmentActivity host for an unread match, and
 * reports an emptied list through OnEmptyList. The list is held by reference, so removals here
 * also change the caller's list.
 */
package com.cyvonia.blld.android.company.module.message.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.module.message.bean.RemindMsg;
import com.cyvonia.blld.android.company.module.message.task.ReadMsgTask;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;
import java.util.Date;

public class MessageListAdapter extends BaseAdapter {
    private ArrayList<RemindMsg> messages = new ArrayList<RemindMsg>();// 消息列表数据

    private Context mContext;

    private XListView mListView;

    private BasePageListFragment.OnEmptyList onEmptyList;

    private Handler mHandler;
    /**
     * When true, a successful read flags the message as read; when false, the message is removed
     * from the list instead.
     */
    public boolean isOnTotalModel;

    public MessageListAdapter(Context context, Handler handler, ArrayList<RemindMsg> messages, XListView listView,
                              BasePageListFragment.OnEmptyList onEmptyList, boolean isModel) {
        this.mContext = context;
        this.mHandler = handler;
        this.mListView = listView;
        this.messages = messages;
        this.onEmptyList = onEmptyList;
        this.isOnTotalModel = isModel;
    }


    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * A null list is ignored and leaves the current data and the list view's indicators as they
     * are. Otherwise the new list is shown and both the load-more and refresh indicators are
     * stopped.
     */
    public void setList(ArrayList<RemindMsg> messages) {
        if (messages != null) {
            this.messages = null;
            this.messages = messages;
            notifyDataSetChanged();
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        Holder holder = new Holder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_message_item, null);
            holder.bgLay = (RelativeLayout) convertView.findViewById(R.id.msg_content_lay);
            holder.ivNoRead = (ImageView) convertView.findViewById(R.id.iv_noread);
            holder.tvContent = (TextView) convertView.findViewById(R.id.msg_content);
            holder.tvDate = (TextView) convertView.findViewById(R.id.msg_date);
            holder.tvHandle = (TextView) convertView.findViewById(R.id.msg_handle);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        RemindMsg msg = messages.get(position);

        String content = msg.content;
        holder.tvContent.setText(content);

        holder.tvHandle.setVisibility(View.GONE);
        // createtime is taken as milliseconds since the epoch by the Date constructor.
        holder.tvDate.setText(StringUtil.SIMPLE_DATE.format(new Date(msg.createtime)));

        // The listener holds only the id, so the later update acts on whichever entry has that id
        // when the reply arrives.
        holder.bgLay.setOnClickListener(new ReadListener(msg.id));
        // Read messages hide the dot and use a lighter translucent black; unread ones show the dot
        // and use a darker, more opaque black.
        if (msg.isread) {
            holder.ivNoRead.setVisibility(View.GONE);
            holder.tvContent.setTextColor(Color.parseColor("#73000000"));
        } else {
            holder.ivNoRead.setVisibility(View.VISIBLE);
            holder.tvContent.setTextColor(Color.parseColor("#D9000000"));
        }

        return convertView;
    }

    public class Holder {
        private RelativeLayout bgLay;
        private ImageView ivNoRead;
        private TextView tvContent, tvDate, tvHandle;
    }

    private class ReadListener implements View.OnClickListener {
        private String id;

        public ReadListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Signals the caller's handler with what 0 before the request starts; HandleMsg sends
            // what 1 once a reply arrives.
            mHandler.sendEmptyMessage(0);
            new ReadMsgTask(mContext, new HandleMsg(id), null).exe(id);
        }
    }

    private class HandleMsg extends Handler {
        private String id;

        public HandleMsg(String id) {
            this.id = id;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 is sent for every reply this handler gets, success or failure, so the
            // caller's start signal is matched either way.
            mHandler.sendEmptyMessage(1);
            switch (msg.what) {
                case 0:
                    update(id, !isOnTotalModel);// 成功
                    break;
                // Result 101 carries a String in msg.obj.
                case 101:
                    T.showLong(BLApp.getInstance(), (String) msg.obj);
                    break;
            }
        }

    }

    /**
     * Finds the message by id and skips null entries. The tab badge drops by one for each unread
     * match.
     * When removing, the loop stops after the first match because the indexes after it shift.
     * Otherwise every entry with that id is marked read.
     */
    private void update(String id, boolean remove) {
        // When StringUtil.isNotEmpty rejects the id, the list is left unchanged.
        if (StringUtil.isNotEmpty(id)) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i) != null && id.equals(messages.get(i).id)) {
                    if (!messages.get(i).isread && mContext instanceof MessageFragmentActivity) {// 更新tab上的小红点数量
                        ((MessageFragmentActivity) mContext).minusTabBadge();
                    }
                    if (remove) {
                        messages.remove(i);
                        notifyDataSetChanged();
                        // Removing the last entry notifies onEmptyList so the host can show its
                        // empty state.
                        if (messages.size() == 0) {
                            onEmptyList.onEmptyList();
                        }
                        return;
                    } else {
                        messages.get(i).isread = true;
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
