/*
 * Collects a name, an organization, a position and a password for the phone number and code from
 * the intent, then registers the user and sends them onward. The register click checks the fields
 * in order and calls doRegister, which runs RegisterExperienceTask with registerHandler. On
 * success that handler runs MobileTask, and mobileHandler uses its MobileRoot result to choose
 * PrivacyActivity, ForceModifyPwdActivity or BLActivity. The activity adds itself to
 * ActivityCollector in onCreate and removes itself in onDestroy; every navigation branch calls
 * finishall after starting the next screen.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.company.module.login.task.MobileTask;
import com.cyvonia.blld.android.company.module.login.task.RegisterExperienceTask;
import com.cyvonia.blld.android.company.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

/**
 * 输入用户信息界面
 */
public class RegInfoActivity extends Activity implements ConstantField, JsonConst {

    private BLApp app;
    private LayoutProportion lp;

    private EditText etName;
    private EditText etCompany;
    private EditText etPost;
    private EditText etPwd;
    private EditText etConfirmPwd;
    private TextView tvRegister;
    private RelativeLayout baffleLay;

    private String name;
    private String company;
    private String post;

    private String pwd;
    /**
     * Phone and code come from the intent extras, or null if missing, and go unchanged to the
     * register task.
     */
    private String phone;
    private String code;

    @Override
    protected void onCreate(Bundle bundle) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_reg_info);
        app = (BLApp) this.getApplication();
        lp = app.getProportion();
        ActivityCollector.addActivity(this);
        phone = getIntent().getStringExtra("phone");
        code = getIntent().getStringExtra("code");
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    private void initView() {
        ImageView ivBottom = (ImageView) findViewById(R.id.bg_bottom);
        ViewGroup.LayoutParams params = ivBottom.getLayoutParams();
        // Bottom image height comes from the app's LayoutProportion.
        params.height = lp.bg_bottomH;
        etName = (EditText) findViewById(R.id.edt_name);
        etCompany = (EditText) findViewById(R.id.edt_company);
        etPost = (EditText) findViewById(R.id.edt_post);
        etPwd = (EditText) findViewById(R.id.edt_pwd);
        etConfirmPwd = (EditText) findViewById(R.id.edt_confirm_pwd);
        tvRegister = (TextView) findViewById(R.id.btn_register);
        baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
        BaffleView baffleView = new BaffleView(this);
        baffleLay.addView(baffleView, Helper.fillparent);
    }

    private void initEvent() {
        tvRegister.setOnClickListener(new RegisterClickListener());
    }

    private class RegisterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // The keyboard is hidden for every field before the input is read.
            Helper.hideInputMethod(RegInfoActivity.this,etName);
            Helper.hideInputMethod(RegInfoActivity.this,etCompany);
            Helper.hideInputMethod(RegInfoActivity.this,etPost);
            Helper.hideInputMethod(RegInfoActivity.this,etPwd);
            Helper.hideInputMethod(RegInfoActivity.this,etConfirmPwd);
            // All inputs are trimmed, so whitespace-only counts as empty, and "abc " matches "abc"
            // as a password.
            name = etName.getText().toString().trim();
            company = etCompany.getText().toString().trim();
            post = etPost.getText().toString().trim();
            pwd = etPwd.getText().toString().trim();
            String confirmPwd = etConfirmPwd.getText().toString().trim();
            // Checks run in order and stop at the first failure. Example: with name and company
            // filled but post blank, only "请输入职位" shows and the passwords are not checked.
            if (StringUtil.isEmpty(name)) {
                T.showShort(RegInfoActivity.this, "请输入姓名");
                return;
            }
            if (StringUtil.isEmpty(company)) {
                T.showShort(RegInfoActivity.this, "请输入单位名称");
                return;
            }
            if (StringUtil.isEmpty(post)) {
                T.showShort(RegInfoActivity.this, "请输入职位");
                return;
            }
            if (StringUtil.isEmpty(pwd)) {
                T.showShort(RegInfoActivity.this, "请输入登录密码");
                return;
            }
            if (StringUtil.isEmpty(confirmPwd)) {
                T.showShort(RegInfoActivity.this, "请输入确认登录密码");
                return;
            }
            // Compares the trimmed passwords; a mismatch stops before any request.
            if (!pwd.equals(confirmPwd)) {
                T.showShort(RegInfoActivity.this, "两次密码输入不一致，请重新输入");
                return;
            }
            doRegister();
        }
    }

    /**
     * 提交注册
     */
    private void doRegister() {
        // The cover stays visible until registerHandler hides it.
        baffleLay.setVisibility(View.VISIBLE);
        new RegisterExperienceTask(RegInfoActivity.this, registerHandler, null)
                .exe(phone, code, name, company, post, pwd);
    }

    private Handler registerHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            // Hidden first, then shown again on success, so the cover stays up across the
            // follow-up MobileTask request.
            baffleLay.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    baffleLay.setVisibility(View.VISIBLE);
                    // After registering, the account data is queried to decide where the user goes
                    // next.
                    new MobileTask(RegInfoActivity.this, mobileHandler, null).query();
                    break;
                // 101 shows msg.obj as a long toast; the form stays filled so the user can correct
                // it and retry.
                case 101:
                    T.showLong(RegInfoActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * 根据返回结果跳转至隐私协议、强制修改密码或主页面
     */
    private Handler mobileHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            baffleLay.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    // For a what of 0 the task's result object is taken to be a MobileRoot.
                    MobileRoot mobile = (MobileRoot) msg.obj;
                    // A non-empty privacy URL wins over the force-password flag. That flag is
                    // passed to PrivacyActivity, which opens the password-change screen only after
                    // acceptance.
                    if (StringUtil.isNotEmpty(mobile.privacyurl)) {
                        Intent privacyIntent = new Intent(RegInfoActivity.this, PrivacyActivity.class);
                        privacyIntent.putExtra(PrivacyActivity.PRIVACY_URL, mobile.privacyurl);
                        // No HIDE_BOTTOM or notification extra is set, so PrivacyActivity shows
                        // its buttons, loads this URL and uses redirectType 0.
                        privacyIntent.putExtra(PrivacyActivity.FORCE_MODIFY_PWD, mobile.isforcealterpwd);
                        startActivity(privacyIntent);
                        // Collected activities are finished only after the next screen has been
                        // started.
                        ActivityCollector.finishall();
                    } else if (mobile.isforcealterpwd) {
                        // Reached only when no privacy URL came back but a password change is
                        // required.
                        Intent forceModifyPwdIntent = new Intent(RegInfoActivity.this, ForceModifyPwdActivity.class);
                        startActivity(forceModifyPwdIntent);
                        ActivityCollector.finishall();
                    } else {
                        Intent blIntent = new Intent(RegInfoActivity.this, BLActivity.class);
                        blIntent.putExtra("from_splash", true);
                        startActivity(blIntent);
                        ActivityCollector.finishall();
                    }
                    break;
                case 101:
                    // Uses the application instance for the toast, not this activity.
                    T.showLong(BLApp.getInstance(), (String) msg.obj);
                    break;
            }
            // Returning true marks the message as handled by this callback.
            return true;
        }
    });
}
