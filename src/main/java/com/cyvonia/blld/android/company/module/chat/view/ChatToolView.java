/*
 * A grid with ChatUtils.CHAT_TOOL_NUM columns, filled by a ChatToolAdapter. A tap on a cell goes
 * to the adapter's item listener, which passes the position on to the ToolListenner set most
 * recently.
 */
package com.cyvonia.blld.android.company.module.chat.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyvonia.blld.android.company.module.chat.adapter.ChatToolAdapter;
import com.cyvonia.blld.android.company.module.chat.listener.ToolListenner;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;

/**
 * 工具面板：一页 ChatUtils.CHAT_TOOL_NUM 个格子（相册、拍照、文件）
 */
public class ChatToolView extends GridView {

    private ToolListenner listenner;

    public ChatToolView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setNumColumns(ChatUtils.CHAT_TOOL_NUM);
        // The 0 is handed to the adapter as it stands; the cells come from the adapter, not from
        // this view.
        ChatToolAdapter adapter = new ChatToolAdapter(context, 0);
        adapter.setItemOnClickListener(new ChatToolAdapter.ChatToolItemOnClickListener() {
            @Override
            public void onClickItem(int pos) {
                // The listener stays null until setListenner runs, so taps before that call do
                // nothing.
                if (listenner != null) {
                    listenner.toolClick(pos);
                }
            }
        });
        setAdapter(adapter);
    }

    public void setListenner(ToolListenner listenner) {
        this.listenner = listenner;
    }
}
