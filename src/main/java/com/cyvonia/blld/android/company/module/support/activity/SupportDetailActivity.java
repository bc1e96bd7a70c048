/*
 * Shows one after-sales service form read-only. The form arrives as a SupportBean in the launching
 * intent, and a SupportDetailTask then fetches its full detail by id, or by recordId and type.
 * detailHandler receives the result on the main thread and setData copies it into form widgets
 * that initView built earlier in body. A broadcast receiver forwards file download progress to the
 * file list while the screen is alive. Tapping the record row opens the linked repair or purchase
 * detail screen, chosen by type.
 */
package com.cyvonia.blld.android.company.module.support.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.module.support.task.SupportDetailTask;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FileView;
import com.cyvonia.blld.android.company.widget.FormEnterView;
import com.cyvonia.blld.android.company.widget.FormPicVideoView;
import com.cyvonia.blld.android.company.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.List;

/**
 * @Description:售后服务单(申报单)单据明细
 */
public class SupportDetailActivity extends NavigationBaseActivity implements JsonConst, ConstantField {
    /**
     * onCreate reads id, recordId and type from the bean stored under this key before any view is
     * built.
     */
    public static final String SUPPROT_BEAN = "SUPPROT_BEAN";//传递的Key
    private int titleWidth;
    private BLApp app;
    private LayoutProportion lp;
    private FormEnterView recordView;//报修单号/申购意向单
    private FormTextView nameTv;//提交人
    private FormTextView timeTv;//提交时间
    private FormTextView companyTv;//客户
    private FormTextView booknumTv;//作业令号
    private FormTextView projectTv;//项目
    private FormTextView summaryTv;//售后总结
    private FormPicVideoView picVideoView;//图片/视频
    private FileView fileView;//文件内容
    private FormPicVideoView billPicView;//签单图片
    private UpdataFileReceiver fileReceiver;
    private SupportBean supportBean;//申报(售后服务)单bean
    private String id;
    private String recordId;//报修单号/申购意向单号
    /**
     * Besides choosing the record label in initView, this value picks the target screen in
     * RecordDetailListner; a value other than 0 or 1 gets the purchase label, but a click on the
     * row then opens nothing.
     */
    private int type;//0是报修 1是申购
    /**
     * These storage permissions are requested in setData, once a detail result has been shown.
     */
    private String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = BLApp.getInstance();
        lp = app.getProportion();
        supportBean = (SupportBean) this.getIntent().getSerializableExtra(SUPPROT_BEAN);
        id = supportBean.id;
        recordId = supportBean.recordId;
        // type must be set before initView runs, because the record row's label is fixed from it
        // at creation.
        type = supportBean.type;
        initTitle();
        initView();
        initEvent();
        // The receiver is registered for this action here and unregistered in onDestroy, so
        // progress updates only reach fileView while the activity exists.
        IntentFilter filter = new IntentFilter("file_download_progress_intent_filter");
        fileReceiver = new UpdataFileReceiver();
        Helper.registerAppReceiver(this, fileReceiver, filter);
        // The request is sent last, after initView has created the widgets, because the handler's
        // success path calls setData, which writes into them.
        doGetDetail();
    }

    private void doGetDetail() {
        SupportDetailTask task = new SupportDetailTask(this,
                detailHandler, null);
        // A non-empty id takes precedence, and recordId with type is used only when id is empty.
        // If both are empty, no request is sent and the screen stays uncovered.
        if (StringUtil.isNotEmpty(id) || StringUtil.isNotEmpty(recordId)) baffleLayer.setVisibility(View.VISIBLE);
        if (StringUtil.isNotEmpty(id)) {
            task.exe(id);
        } else if (StringUtil.isNotEmpty(recordId)) {
            task.exe(recordId, type);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileReceiver != null) {
            unregisterReceiver(fileReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called only from detailHandler's success case, after supportBean has been replaced with the
     * fetched bean.
     */
    private void setData() {
        //设置报修单号/申购意向单
        recordView.setContent(supportBean.code);
        //设置提交人
        nameTv.setContent(supportBean.name);
        //设置提交时间
        timeTv.setContent(supportBean.time);
        //设置客户
        companyTv.setContent(supportBean.company);
        //设置作业令号
        booknumTv.setContent(supportBean.booknumber);
        //设置项目
        projectTv.setContent(supportBean.project);
        //设置总结
        summaryTv.setContent(supportBean.summary);
        //图片/视频
        picVideoView.setGridView(supportBean.media, false);
        //设置文件内容
        fileView.setFiles(supportBean.documents);
        //设置签单图片
        billPicView.setGridView(supportBean.recordmedia, false);
        // The permission check runs after the content is filled in. Granting does nothing further,
        // and a denial opens a dialog that points the user to the system settings.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermissions) {
                super.onPermissionDenied(deniedPermissions);
                Helper.showGoSettingDlg(SupportDetailActivity.this, deniedPermissions);
            }
        });
    }

    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // The same listener type serves both the row's button and a click on the row itself, so
        // either one opens the same linked record.
        recordView.setFirstBtnClick(new RecordDetailListner());
        recordView.setClick(new RecordDetailListner());
    }

    /**
     * It reads recordId and type at click time. The handler overwrites both with the fetched
     * values, so after loading, the link follows the server's data, not the intent's.
     */
    private class RecordDetailListner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            //0是报修 1是申购
            switch (type) {
                case 0:
                    Intent intent = new Intent(SupportDetailActivity.this, RepairDetailActivity.class);
                    intent.putExtra("id", recordId);
                    intent.putExtra("function", "repair");
                    startActivity(intent);
                    break;
                case 1:
                    Intent intent1 = new Intent(SupportDetailActivity.this, PurchaseDetailActivity.class);
                    intent1.putExtra("id", recordId);
                    intent1.putExtra("function", "purchase");
                    startActivity(intent1);
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the back key is consumed and closes the screen; the matching
        // ACTION_UP and all other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                goBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void goBack() {
        finish();
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        title.setText("售后服务单");
    }

    private void initView() {
        // 85 dp converted to pixels; every labelled row shares this width so their labels line up.
        titleWidth = DensityUtil.dip2px(this, 85);
        // Type 0 gives the repair label, and any other value gives the purchase-intent label. The
        // label is not redrawn if the handler later changes type.
        String code = (type == 0) ? "报修单号" : "申购意向单号";
        recordView = new FormEnterView(this, code, titleWidth);
        nameTv = new FormTextView(this, "提交人", titleWidth, false, true);
        timeTv = new FormTextView(this, "提交时间", titleWidth, false, true);
        companyTv = new FormTextView(this, "客户", titleWidth, false, true);
        booknumTv = new FormTextView(this, "作业令号", titleWidth, false, true);
        projectTv = new FormTextView(this, "项目", titleWidth, false, true);
        summaryTv = new FormTextView(this, "售后总结", titleWidth, false, true);
        picVideoView = new FormPicVideoView(this, "图片视频", titleWidth);
        fileView = new FileView(this, "售后服务单", titleWidth, false, true);
        // Unlike the other rows, the signed-bill picture view is built with only the context, so
        // it gets no label or title width.
        billPicView = new FormPicVideoView(this);
        // Rows are added to body in this order, which is the order they appear in the form.
        body.addView(recordView);
        body.addView(nameTv);
        body.addView(timeTv);
        body.addView(companyTv);
        body.addView(booknumTv);
        body.addView(projectTv);
        body.addView(summaryTv);
        body.addView(picVideoView);
        body.addView(fileView);
        body.addView(billPicView);
    }

    /**
     * Created during field initialisation without a Looper, so it binds to the main thread's
     * looper. The overlay is hidden for every message, including what codes this switch does not
     * handle.
     */
    private Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            baffleLayer.setVisibility(View.GONE);
            super.handleMessage(msg);
            switch (msg.what) {
                // what 0 carries the fetched SupportBean in obj.
                case 0:
                    supportBean = (SupportBean) msg.obj;
                    // id is not updated here, only recordId and type, which the record link uses.
                    recordId = supportBean.recordId;
                    type = supportBean.type;
                    setData();
                    break;
                // what 101 carries an error text in obj, which is shown as a toast; the form stays
                // empty.
                case 101:
                    T.show(SupportDetailActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    private class UpdataFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // The FileBean under "extra_file_bean" is handed to fileView, which updates the
            // matching file's download state. The null check covers a broadcast that arrives
            // before initView has run.
            FileBean fileBean = (FileBean) data.getSerializableExtra("extra_file_bean");
            if (fileView != null) {
                fileView.updataFile(fileBean);
            }

        }
    }
}
