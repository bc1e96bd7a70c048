/*
 * Menu screen with two rows: one opens the user info screen and the other the message history
 * screen for the same chat. The user id, user type and project id read from the launching intent
 * in onCreate are passed on unchanged to whichever screen is opened.
 */
package com.cyvonia.blld.android.company.module.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.widget.FormEnterView;

public class ChatMoreActivity extends NavigationBaseActivity implements JsonConst {

    private FormEnterView userTv;
    private FormEnterView historyTv;

    // 用户id
    private String userId;
    private String userType;
    // 工程id
    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra("userid");
        userType = getIntent().getStringExtra("usertype");
        projectId = getIntent().getStringExtra("projectid");
        initView();
        initEvent();
    }

    private void initEvent() {
        userTv.setClick(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(ChatMoreActivity.this,
                        CustomerActivity.class);
                intent.putExtra("userid", userId);
                intent.putExtra("usertype", userType);
                intent.putExtra("projectid", projectId);
                startActivity(intent);
            }
        });
        historyTv.setClick(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(ChatMoreActivity.this,
                        ChatHistoryActivity.class);
                intent.putExtra("projectid", projectId);
                intent.putExtra("userid", userId);
                intent.putExtra("usertype", userType);
                // Only the history screen also gets a "function" extra, set to "chat".
                intent.putExtra("function", "chat");
                startActivity(intent);
            }
        });
    }

    private void initView() {
        // Both rows use a label width of 20% of lp.layoutW; for a layoutW of 1000 that is 200.
        int conWidth = (int) (lp.layoutW * 0.2);
        userTv = new FormEnterView(this, "用户信息", conWidth);
        historyTv = new FormEnterView(this, "消息记录", conWidth);

        body.addView(userTv);
        body.addView(historyTv);

        title.setText("更多");
    }

}
