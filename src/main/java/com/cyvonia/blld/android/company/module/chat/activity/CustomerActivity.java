/*
 * Shows one user's company, project, name, post and phone. onCreate builds the form, then query()
 * runs a GetUserInfoTask for that single user and project. On reply 0, queryHandler fills the form
 * from the application's user and project maps, keyed by the ids from the intent; on reply 101 it
 * shows the error text. The loading overlay is shown before the task starts and hidden after
 * either reply.
 */
package com.cyvonia.blld.android.company.module.chat.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.chat.task.GetUserInfoTask;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormTextView;

import java.util.ArrayList;

public class CustomerActivity extends NavigationBaseActivity implements JsonConst {

    private FormTextView companyView;
    private FormTextView projectView;
    private FormTextView nameView;
    private FormTextView postView;
    private FormTextView phoneView;

    // 用户id
    private String userId;
    private String userType;
    // 工程id
    private String projectId;
    private BLApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = BLApp.getInstance();
        userId = getIntent().getStringExtra("userid");
        userType = getIntent().getStringExtra("usertype");
        projectId = getIntent().getStringExtra("projectid");
        initView();
        query();
    }

    /**
     * The task takes lists, so the one user (id and type only) and the one project id are each
     * wrapped in a single-element list.
     */
    private void query() {
        baffleLayer.setVisibility(View.VISIBLE);
        GetUserInfoTask task = new GetUserInfoTask(this,
                queryHandler, null);
        UserBean userBean = new UserBean();
        userBean.usertype = userType;
        userBean.id = userId;
        ArrayList<UserBean> userBeans = new ArrayList<UserBean>();
        userBeans.add(userBean);
        ArrayList<String> projectIds = new ArrayList<String>();
        projectIds.add(projectId);
        task.exe(userBeans, projectIds);
    }

    private Handler queryHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    initData();
                    break;
                case 101:
                    T.show(CustomerActivity.this, (String) msg.obj);
                    break;
            }
            baffleLayer.setVisibility(View.GONE);
            super.handleMessage(msg);
        }
    };

    private void initData() {
        // The values come from the app-wide maps rather than from the message, so those maps must
        // hold entries for userId and projectId by the time reply 0 arrives.
        UserBean userBean = app.getUserMap().get(userId);
        ProjectBean projectBean = app.getProjectMap().get(projectId);
        companyView.setContent(userBean.tenant);
        projectView.setContent(projectBean.projectname);
        nameView.setContent(userBean.name);
        postView.setContent(userBean.post);
        phoneView.setContent(userBean.phone);
    }

    private void initView() {
        title.setText("用户信息");
        int conWidth;
        // Company users get a label column of 10% of lp.layoutW and all others 20%; for a layoutW
        // of 1000 that is 100 versus 200. A null userType takes the 20% branch.
        if (userType != null && userType.equals("company")) {
            conWidth = (int) (lp.layoutW * 0.1);
        } else {
            conWidth = (int) (lp.layoutW * 0.2);
        }
        companyView = new FormTextView(this, "客户", conWidth, true, true);
        projectView = new FormTextView(this, "项目", conWidth, true, true);
        nameView = new FormTextView(this, "姓名", conWidth, true, true);
        postView = new FormTextView(this, "职务", conWidth, true, true);
        phoneView = new FormTextView(this, "手机号", conWidth, true, true);

        body.addView(companyView);
        body.addView(projectView);
        body.addView(nameView);
        body.addView(postView);
        body.addView(phoneView);
    }

}
