/*
 * Shows an after-sales service form for one repair or purchase-intent record, which arrives as a
 * serialized SupportBean, and submits it after any new pictures, videos and files have uploaded.
 * The submit button runs check, which validates the form, shows the baffle layer, and then either
 * starts UploadPicService and FileUploadService or submits at once. Two broadcast receivers pass
 * upload progress into the picture and file views. When all three views report success while
 * isUploading is set and isSubmitting is not, a receiver calls doSubmit. submitHandler takes the
 * SubmitSupportTask result, clears both flags and hides the layer, and isUploading blocks back
 * navigation meanwhile.
 */
package com.cyvonia.blld.android.company.module.support.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.adapter.FileAdapter;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.service.FileUploadService;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.module.support.task.SubmitSupportTask;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FileView;
import com.cyvonia.blld.android.company.widget.FormBtnView;
import com.cyvonia.blld.android.company.widget.FormEnterView;
import com.cyvonia.blld.android.company.widget.FormPicVideoView;
import com.cyvonia.blld.android.company.widget.FormTextView;

import java.util.ArrayList;

public class EditSupportActivity extends NavigationBaseActivity implements JsonConst,
        ConstantField {

    /**
     * Passed to the FormPicVideoView constructor that builds billPicView, the bill picture view
     * that is separate from picVideoView.
     */
    private static final int BILL_PIC_VIEW_INDEX = 2;
    private FormEnterView recordView;
    private FormTextView companyTv;
    private FormTextView booknumTv;
    private FormTextView projectTv;
    private FormTextView summaryEt;
    private FormBtnView submitBtnView;
    /**
     * Extra key under which the caller must put the SupportBean that onCreate reads.
     */
    public static final String SUPPROT_BEAN = "SUPPROT_BEAN";
    private LayoutProportion lp;
    private BLApp app;
    private FormPicVideoView picVideoView;
    private FormPicVideoView billPicView;
    private FileView fileView;
    private SupportBean supportBean;
    /**
     * Copied from the bean; 0 gives the repair-order labels and detail screen, and any other value
     * gives the purchase-intent labels in check and initView.
     */
    private int type;
    private String recordId;

    private int titleWidth;
    /**
     * Set in check once validation passes and cleared by submitHandler or by an upload-failure
     * broadcast; while true, goBack returns without finishing.
     */
    private boolean isUploading = false;
    // True from doSubmit until the submit handler replies.
    private boolean isSubmitting = false;
    @SuppressLint("HandlerLeak")
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isUploading = false;
            isSubmitting = false;
            baffleLayer.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    T.show(EditSupportActivity.this, "提交成功");
                    Intent intent = new Intent("refresh_fragment_intent_filter");
                    sendBroadcast(intent);
                    // Finishes every activity registered with ActivityCollector, including this
                    // one, which onCreate registered.
                    ActivityCollector.finishall();

                    break;
                case 101:
                    T.show(EditSupportActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        app = BLApp.getInstance();
        lp = app.getProportion();
        Intent intent = getIntent();
        // The intent must carry a SupportBean under SUPPROT_BEAN, because its recordId and type
        // are read on the next lines.
        supportBean = (SupportBean) intent.getSerializableExtra(SUPPROT_BEAN);
        recordId = supportBean.recordId;
        type = supportBean.type;
        // Order matters: initView needs type for its labels, initEvent needs the views and
        // recordId, and setData fills views that initView created.
        initTitle();
        initView();
        initEvent();
        setData();
        // 图片上传广播
        IntentFilter picUploadFilter = new
                IntentFilter("pic_update_progress_filter");
        // Receivers are registered only after the views exist, because their callbacks update
        // picVideoView, billPicView and fileView.
        Helper.registerAppReceiver(this, PicUploadReceiver, picUploadFilter);
        // 文件上传广播
        IntentFilter filter = new IntentFilter("file_upload_progress_intent_filter");
        Helper.registerAppReceiver(this, FileUploadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that an exception here cannot break destruction.
        try {
            unregisterReceiver(PicUploadReceiver);
            unregisterReceiver(FileUploadReceiver);
        } catch (Throwable tr) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request codes 6046, 6048 and 6050 drive billPicView, and the FormPicVideoView constants
        // drive picVideoView. Each case forwards the result as a message to that view's notify
        // handler or calls takeVideoBack.
        switch (requestCode) {
            case FileView.FOR_SELECT_ATTACHMENT:// 附件
                ArrayList<FileBean> chooseFileBeans =
                        (ArrayList<FileBean>) data.getSerializableExtra("extra_file_list");
                if (this.fileView != null)
                    this.fileView.addFiles(chooseFileBeans);
                break;
            case 6046://拍照，图片和视频
                // A missing "type" extra defaults to 0, so it is handled as a picture, not a
                // video.
                if (data.getIntExtra("type", 0) == 0) {
                    //图片
                    billPicView.getNotifyChangePhoto().sendEmptyMessage(
                            FormPicVideoView.CAMERA_WITH_DATA);
                } else {
                    //视频
                    PicInfo mPicInfo = (PicInfo) data.getSerializableExtra("picinfo");
                    if (mPicInfo != null) {
                        billPicView.takeVideoBack(mPicInfo);
                    }
                }

                break;
            case 6048://看大图
                ArrayList<PicInfo> list1 = (ArrayList<PicInfo>) data
                        .getSerializableExtra("list");
                Message message2 = new Message();
                message2.what = FormPicVideoView.SHOW_BIG_PHOTO;
                message2.obj = list1;
                billPicView.getNotifyChangePhoto().sendMessage(message2);
                break;
            case FormPicVideoView.CAMERA_WITH_DATA:
                //相机回调
                if (data.getIntExtra("type", 0) == 0) {
                    //图片
                    picVideoView.getNotifyChangePhoto().sendEmptyMessage(
                            FormPicVideoView.CAMERA_WITH_DATA);
                } else {
                    //视频
                    PicInfo mPicInfo = (PicInfo) data.getSerializableExtra("picinfo");
                    if (mPicInfo != null) {
                        picVideoView.takeVideoBack(mPicInfo);
                    }
                }
                break;
            case FormPicVideoView.SHOW_BIG_PHOTO:
                //看大图
                ArrayList<PicInfo> picInfos = (ArrayList<PicInfo>) data
                        .getSerializableExtra("list");
                Message message1 = new Message();
                message1.what = FormPicVideoView.SHOW_BIG_PHOTO;
                message1.obj = picInfos;
                picVideoView.getNotifyChangePhoto().sendMessage(message1);
                break;
            case FormPicVideoView.PHOTO_PICKED_WITH_DATA:
                if (data != null) {
                    // The layer covers the form while the picked paths are handed to the view.
                    baffleLayer.setVisibility(View.VISIBLE);
                    ArrayList<String> urls = (ArrayList<String>) data
                            .getSerializableExtra(PhotoActivity.PATHS);
                    Message message11 = new Message();
                    message11.what = FormPicVideoView.PHOTO_PICKED_WITH_DATA;
                    message11.obj = urls;
                    picVideoView.getNotifyChangePhoto().sendMessage(message11);
                } else {
                    Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case 6050://选择图片
                if (data != null) {
                    baffleLayer.setVisibility(View.VISIBLE);
                    ArrayList<String> urls = (ArrayList<String>) data
                            .getSerializableExtra(PhotoActivity.PATHS);
                    Message message3 = new Message();
                    message3.what = FormPicVideoView.PHOTO_PICKED_WITH_DATA;
                    message3.obj = urls;
                    billPicView.getNotifyChangePhoto().sendMessage(message3);
                } else {
                    Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置默认数据
     *
     */
    private void setData() {
        // Only the read-only record fields are filled; the summary starts empty and the user must
        // enter it.
        recordView.setContent(supportBean.code);
        companyTv.setContent(supportBean.company);
        booknumTv.setContent(supportBean.booknumber);
        projectTv.setContent(supportBean.project);
    }

    /**
     * Runs either straight from check or from a receiver once every upload has succeeded. The flag
     * is raised first so that later progress broadcasts do not start a second submission before
     * submitHandler replies.
     */
    private void doSubmit() {
        isSubmitting = true;
        // 提交
        SubmitSupportTask task = new SubmitSupportTask(
                EditSupportActivity.this, submitHandler, null);
        // Sends the trimmed summary, both views' full picture and video lists, and the file list;
        // the task reports back only through submitHandler.
        task.exe(recordId, type, summaryEt.getText().trim(), picVideoView
                .getAllPicVideos(), fileView.getFileList(), billPicView
                .getAllPicVideos());
    }

    /**
     * Stops at the first failing rule with a long toast. The rules are a record id, a non-blank
     * summary, and at least one file or one bill picture. For example, no files plus one bill
     * picture passes, while pictures only in picVideoView do not.
     */
    private void check() {
        if (StringUtil.isEmpty(recordId)) {
            T.showLong(this,
                    type == 0 ? "未选择报修单" : "未选择申购意向单");
            return;
        }
        if (StringUtil.isEmpty(summaryEt.getText().trim())) {
            T.showLong(this, "请填写售后总结");
            return;
        }
        if (fileView.getFileList().size() <= 0 && billPicView.getAllPicVideos().size() <= 0) {
            T.showLong(this, "请上传售后服务单附件或图片");
            return;
        }
        baffleLayer.setVisibility(View.VISIBLE);
        isUploading = true;
        // When uploads are pending, nothing is submitted here; submission is left to the
        // receivers, which call doSubmit after the last success.
        if (isNeedUpload()) {
            ArrayList<PicInfo> list = new ArrayList<>();
            // Only a view whose uploads are not all successful is resent, and then with its whole
            // new list. So three new pictures with one failure sends all three again.
            if (picVideoView.getNewPicInfoList().size() > 0) {
                if (!picVideoView.isAllSuccess())
                    list.addAll(picVideoView.getNewPicInfoList());
            }
            if (billPicView.getNewPicInfoList().size() > 0) {
                if (!billPicView.isAllSuccess())
                    list.addAll(billPicView.getNewPicInfoList());
            }
            if (list.size() > 0) {
                Intent uploadPic = new Intent();
                uploadPic.setClass(EditSupportActivity.this, UploadPicService.class);
                uploadPic.putExtra("files", list);
                uploadPic.putExtra("function",
                        "service");
                startService(uploadPic);
            }

            // Files go to a separate service but use the same "function" value as the pictures.
            if (fileView.getNewFileBeans().size() > 0) {
                if (!fileView.isAllSuccess()) {
                    Intent uploadIntent = new Intent();
                    uploadIntent.setClass(this, FileUploadService.class);
                    uploadIntent
                            .putExtra("function", "service");
                    uploadIntent.putExtra("files", fileView.getNewFileBeans());
                    startService(uploadIntent);
                }
            }
        } else {
            doSubmit();
        }
    }

    /**
     * && binds tighter than ||, so each line is one view's test: it has new items and not all of
     * them are uploaded yet.
     */
    private boolean isNeedUpload() {
        return picVideoView.getNewPicInfoList().size() > 0 && !picVideoView.isAllSuccess()
                || fileView.getNewFileBeans().size() > 0 && !fileView.isAllSuccess()
                || billPicView.getNewPicInfoList().size() > 0 && !billPicView.isAllSuccess();
    }

    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        submitBtnView.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });

        // Both the row and its first button open the detail screen for the recordId captured at
        // this point.
        recordView.setFirstBtnClick(new RecordDetailListner(recordId));
        recordView.setClick(new RecordDetailListner(recordId));
    }

    /**
     * Keeps its own copy of the record id but reads the activity's type when clicked: 0 opens the
     * repair detail and 1 opens the purchase detail, while any other type opens nothing.
     */
    private class RecordDetailListner implements android.view.View.OnClickListener {


        private String recordId;

        public RecordDetailListner(String recordId) {
            this.recordId = recordId;
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (type) {
                case 0:
                    intent = new Intent(EditSupportActivity.this, RepairDetailActivity.class);
                    intent.putExtra("id", recordId);
                    intent.putExtra("function", "repair");
                    startActivity(intent);
                    break;
                case 1:
                intent = new Intent(EditSupportActivity.this, PurchaseDetailActivity.class);
                intent.putExtra("id", recordId);
                intent.putExtra("function", "purchase");
                startActivity(intent);
                break;
            }
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of BACK is consumed and routed through goBack, so the back key is also
        // ignored while uploading; every other event goes to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 退出
     */
    private void goBack() {
        // Leaving is blocked while uploads run; the flag is cleared on failure or when
        // submitHandler replies.
        if (isUploading)
            return;
        finish();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        title.setText("售后服务单");
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Label column width, 85 dp converted to pixels for the current screen density and shared
        // by every form row.
        titleWidth = DensityUtil.dip2px(this, 85);
        String recordTxt = type == 0 ? "报修单号" : "申购意向单号";
        recordView = new FormEnterView(this, recordTxt, titleWidth);
        companyTv = new FormTextView(this, "客户", titleWidth, false, true);
        booknumTv = new FormTextView(this, "作业令号", titleWidth, false, true);
        projectTv = new FormTextView(this, "项目", titleWidth, false, true);
        summaryEt = new FormTextView(this, "售后总结", "请输入售后总结", titleWidth, true);
        picVideoView = new FormPicVideoView(this, "service", "图片视频", titleWidth);
        fileView = new FileView(this, "售后服务单", titleWidth, true, true);
        // A single-file retry sends a one-item list with the same extras that check uses, so
        // FileUploadReceiver handles its progress the same way.
        fileView.setReUploadCallback(new FileAdapter.CallBack() {
            @Override
            public void reUpload(FileBean file) {
                Intent uploadIntent = new Intent();
                uploadIntent.setClass(EditSupportActivity.this, FileUploadService.class);
                ArrayList<FileBean> files = new ArrayList<>();
                files.add(file);
                uploadIntent.putExtra("function", "service");
                uploadIntent.putExtra("files", files);
                startService(uploadIntent);
            }
        });
        billPicView = new FormPicVideoView(this, BILL_PIC_VIEW_INDEX, "service");
        submitBtnView = new FormBtnView(this, "提交", true);
        // The order of addView calls sets the top-to-bottom order of the form rows.
        body.addView(recordView);
        body.addView(companyTv);
        body.addView(booknumTv);
        body.addView(projectTv);
        body.addView(summaryEt);
        body.addView(picVideoView);
        body.addView(fileView);
        body.addView(billPicView);
        body.addView(submitBtnView);
    }


    /**
     * Each progress broadcast is passed to both picture views with its id, its new id and the
     * video-thumbnail flag.
     */
    private BroadcastReceiver PicUploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 101 表示上传失败
            int progress = intent.getIntExtra("progress",
                    101);
            String id = intent.getStringExtra("id");
            String newId = intent.getStringExtra("newid");
            boolean isvideothumb = intent.getBooleanExtra("isvideothumb", false);
            if (picVideoView != null) {
                picVideoView.updateStatus(isvideothumb, id, progress, newId);
            }
            if (billPicView != null) {
                billPicView.updateStatus(isvideothumb, id, progress, newId);
            }
            // On failure the user sees a toast, regains back navigation and must press submit
            // again, which runs check and resends the items that are not yet uploaded.
            if (progress == 101) {
                isUploading = false;
                if (baffleLayer != null)
                    baffleLayer.setVisibility(View.GONE);
                T.showLong(BLApp.getInstance(), "上传失败，请重新提交");
            } else {
                // Submits only when the user has started a submit, none is in flight, and every
                // view reports all its uploads successful, so the last upload to finish, whether
                // picture or file, triggers it.
                if (isUploading && !isSubmitting && picVideoView != null && picVideoView.isAllSuccess() &&
                        billPicView != null && billPicView.isAllSuccess()
                        && fileView != null && fileView.isAllSuccess()) {
                    doSubmit();
                }
            }
        }
    };

    /**
     * Updates the file list from each file-upload broadcast and, like PicUploadReceiver, either
     * reports failure or submits once everything has succeeded.
     */
    private BroadcastReceiver FileUploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            FileBean file = (FileBean) intent
                    .getSerializableExtra("extra_file_bean");
            // A non-empty "fileid" selects the update that also takes this older id; otherwise the
            // file is updated from the bean alone.
            String oldFieldId = intent.getStringExtra("fileid");
            if (StringUtil.isEmpty(oldFieldId)) {
                fileView.updataFile(file);
            } else {
                fileView.updataFile(file, oldFieldId);
            }
            // 状态 3、7 表示上传失败
            if (file.getStatus() == 3 ||
                    file.getStatus() == 7) {
                isUploading = false;
                if (baffleLayer != null)
                    baffleLayer.setVisibility(View.GONE);
                T.showLong(BLApp.getInstance(), "上传失败，请重新提交");
            } else {
                // The same all-views-successful test as in PicUploadReceiver, so submission waits
                // for both pictures and files, whichever finishes last.
                if (isUploading && !isSubmitting && picVideoView != null && picVideoView.isAllSuccess() &&
                        billPicView != null && billPicView.isAllSuccess() &&
                        fileView != null && fileView.isAllSuccess()) {
                    doSubmit();
                }
            }
        }
    };

}
