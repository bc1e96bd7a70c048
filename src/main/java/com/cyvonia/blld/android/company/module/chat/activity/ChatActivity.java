/*
 * Runs the one-to-one chat screen for a conversation identified by a project id and a user id. It
 * pages stored messages into a list and sends text, emoji, voice, photo, video, file and bill-card
 * messages. It also updates rows as send-state, upload-progress and incoming-message broadcasts
 * arrive. Each message composed here takes the same path: a ChatUtils builder creates a ChatBean,
 * which is appended to chatList, saved through SaveMsgTask, counted in offset and announced
 * through sendRecent; it is then either sent at once with ChatSendUtil or handed to an upload
 * service whose broadcasts later fill in its content. chatList, adapter, offset and conversation
 * are shared by the click handlers, Handlers and receivers, all of which run on the main thread.
 * On first start, loading history, marking messages read and accepting incoming broadcasts all
 * wait until the storage-permission callback sets hasPermission.
 */
package com.cyvonia.blld.android.company.module.chat.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.dialog.CornerDialog;
import com.cyvonia.blld.android.company.file.activity.FileActivity;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.service.FileUploadService;
import com.cyvonia.blld.android.company.file.service.VoiceUploadService;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.adapter.ChatAdapter;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.company.module.chat.db.MsgRecordDbHelper;
import com.cyvonia.blld.android.company.module.chat.listener.FaceListenner;
import com.cyvonia.blld.android.company.module.chat.listener.ToolListenner;
import com.cyvonia.blld.android.company.module.chat.task.ClearMsgRedTask;
import com.cyvonia.blld.android.company.module.chat.task.GetAllNoReadCountTask;
import com.cyvonia.blld.android.company.module.chat.task.GetNoReadCountTask;
import com.cyvonia.blld.android.company.module.chat.task.GetUserInfoTask;
import com.cyvonia.blld.android.company.module.chat.task.ReadChatTask;
import com.cyvonia.blld.android.company.module.chat.task.SaveMsgTask;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.chat.utils.VoiceUtil;
import com.cyvonia.blld.android.company.module.chat.view.ChatFaceView;
import com.cyvonia.blld.android.company.module.chat.view.ChatToolView;
import com.cyvonia.blld.android.company.module.chat.view.MsgListView;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.picture.task.NewCompressTask;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.LiteCompressTask;
import com.cyvonia.blld.android.company.utils.ChatBeanCache;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.NewPhotoUitl;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.ysbing.ypermission.MobileSettingUtil;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public class ChatActivity extends BaseWatcherActivity implements
        View.OnTouchListener, View.OnClickListener, MsgListView.IXListViewListener, ConstantField,
        JsonConst {
    /**
     * Rows behind the adapter. New messages are appended at the end and older pages are inserted
     * at the front, so the newest row is last and moveToLast can scroll to it. Every send path,
     * receiver and refresh mutates this one list and then calls notifyDataSetChanged.
     */
    private ArrayList<ChatBean> chatList;

    /**
     * Identifies the chat by projectId and userId. It comes from the "data" extra, is restored
     * from saved state when that extra is missing, and is replaced by onNewIntent; setTitle may
     * fill in its projectName later.
     */
    private Conversation conversation;

    private RelativeLayout chatBodyLay;

    private MsgListView listView;

    private ChatAdapter adapter;

    private LinearLayout bottomBar;

    private ImageButton faceBtn;

    private ImageButton addBtn;

    private EditText inputEdit;

    private ImageButton speakBtn;

    private Button speakPressBtn;

    private LinearLayout sendBtnLay;

    private Button sendBtn;

    private FrameLayout panelLayout;

    private GridView panel;

    private LinearLayout faceLay;

    private LinearLayout toolLay;

    private ChatToolView toolView;

    private ChatFaceView faceView;

    /**
     * Overlay inflated in initView and added to chatBodyLay. It is shown while the hold-to-talk
     * button is pressed and hidden again on release, cancel or a recorder stop message.
     */
    private View recordingContainer;

    private ImageView micImage;

    private ImageView micVolumeImage;

    private TextView recordingHint;

    private LayoutProportion lp;

    private BLApp app;

    private MsgRecordDbHelper msgDbHelper;

    private UserBean self;

    private VoiceUtil voiceUtil;

    private RepairBean repair;

    private PurchaseBean purchase;

    /**
     * Pixel width of 190dp. All microphone image sizes in initParam and getLayoutParams are scaled
     * from it, so changing it resizes the whole recording overlay.
     */
    private int recordingContainerWidth;

    private RelativeLayout micContainer;

    private MessageReceiver receiver;

    /**
     * True when the screen was opened from a push. The first incoming kind-0 broadcast uses it to
     * skip messages already loaded from the database, then clears it so later broadcasts are not
     * filtered.
     */
    private boolean isPush;

    private PicUploadReceiver picReceiver;

    private FileUploadReceiver fileReceiver;

    private FileDownReceiver fileDownReceiver;

    private VoiceUploadReceiver voiceReceiver;

    private WindowManager.LayoutParams params;

    private StaffReceiver staffReceiver;

    /**
     * Number of rows this screen already holds, used as the skip count when asking msgDbHelper for
     * the next older page. Every locally added or received message raises it by one so that a
     * later pull-to-refresh does not return a row that is already shown.
     */
    private int offset;

    /**
     * Request code for FileActivity. Its result list of FileBean objects is turned into file
     * messages in onActivityResult.
     */
    public static final int ACTIVITY_FOR_RESULT_FILE = 2;

    /**
     * Request code for PhotoActivity when the album tool is chosen. The picked PicInfo list is
     * compressed before it is sent.
     */
    public static final int PHOTO_PICKED_WITH_DATA = 3025;

    /**
     * Request code for VideoCameraActivity. Its result carries "type" 0 for a photo and any other
     * value for a video.
     */
    public static final int CAMERA_WITH_DATA = 3023;

    /**
     * Request codes for the system settings screen opened from the two denial dialogs. On return,
     * onActivityResult re-runs the matching permission check whatever the result code is.
     */
    private final int FORRESULT_RECORD_PERMISSION = 1023;
    private final int FORRESULT_PERMISSION = 1024;

    /**
     * Set only by the storage-permission grant callback. MessageReceiver drops every broadcast
     * while it is false, because the list and adapter are not loaded until that grant.
     */
    private boolean hasPermission;

    public RelativeLayout titleLayout = null;

    public RelativeLayout backLayout = null;

    public TextView title = null;

    public ImageView backIcon = null;

    private ImageView moreIcon = null;

    public FrameLayout container = null;

    // 拍照
    protected void doTakePhoto() {
        // Starts VideoCameraActivity with a file name built from the current millisecond time plus
        // ".cam", for example 123456.cam, and tags the call with function "chat". The picture or
        // video comes back through onActivityResult under CAMERA_WITH_DATA. Any exception while
        // starting the activity shows a toast instead of crashing.
        try {
            // Launch camera to take photo
            String fileName = String.valueOf(System.currentTimeMillis())
                    + ".cam";
            try {
                String version = Build.MODEL;
            } catch (Throwable t) {
            }
            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, VideoCameraActivity.class);
            intent.putExtra("picname", fileName);
            intent.putExtra("function", "chat");
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (Exception e) {
            T.showShort(ChatActivity.this, "未找到系统相机程序");
        }
    }

    /**
     * The status-bar colour and light style are set before super.onCreate. Views are looked up
     * before listeners and sizes are applied, because initEvent and initParam dereference fields
     * that initView assigns. The receivers are registered before the permission check, but
     * MessageReceiver ignores broadcasts until the grant arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBarColor(this, R.color.color_chat_bg);
        CheckHitUtil.setLightStatusBar(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        this.params = getWindow().getAttributes();
        app = BLApp.getInstance();
        self = app.getSelfUser();
        lp = app.getProportion();
        chatList = new ArrayList<ChatBean>();
        msgDbHelper = app.getMsgRecordDbHelper();
        // The recorder reports volume levels, remaining seconds and an automatic stop through
        // micImageHandler, so that handler must exist before this call. It does, because it is a
        // field initializer.
        voiceUtil = new VoiceUtil(this, micImageHandler);
        conversation = (Conversation) getIntent().getSerializableExtra("data");
        // When the system recreates the activity, the launching intent may lack "data". The copy
        // written by onSaveInstanceState is then used so that the conversation is not null in
        // initView.
        if (conversation == null && savedInstanceState != null) {
            // 系统杀后台时，导致恢复不了，即传入参数为空，此时恢复
            conversation = (Conversation) savedInstanceState
                    .getSerializable("data");
        }
        // Optional repair and purchase objects passed by the caller. sendBill turns each one into
        // a card message after the storage permission is granted.
        repair = (RepairBean) getIntent().getSerializableExtra("repairbean");
        purchase = (PurchaseBean) getIntent().getSerializableExtra(
                "purchasebean");
        isPush = getIntent().getBooleanExtra("ispush", false);

        // setTitle runs inside initView and already needs conversation, which is why the extras
        // are read first.
        initView();
        initEvent();
        initParam();
        // 注册文字聊天接收广播
        registerReceiver();
        registerPicReceiver();
        registerFileReceiver();
        registerFileDownReceiver();
        registerVoiceReceiver();
        registerStaffReceiver();

        // The first page of history, the read receipt and any bill cards are all started from this
        // check's grant callback rather than from onCreate itself.
        checkStorangePerm();
        //增加数字水印
        Watermark.getInstance().show(this,container, Helper.getWaterMarkText());
    }

    /**
     * Reuses this instance for another conversation. A missing conversation, or one with an empty
     * projectId or userId, closes the screen. Otherwise the title, message list and unread state
     * are rebuilt from the new conversation. repair, purchase and isPush are not re-read from the
     * new intent, so no bill card is sent here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        conversation = (Conversation) intent
                .getSerializableExtra("data");
        if (conversation == null
                || StringUtil.isEmpty(conversation.projectId)
                || StringUtil.isEmpty(conversation.userId)) {
            finish();
            return;
        }
        setTitle();
        initListView();
        readMsg();
    }

    //为解决系统杀后台时，恢复不了参数的问题。
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the current conversation under "data", the key onCreate falls back to when the
        // relaunch intent lacks it.
        outState.putSerializable("data", conversation);
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives the unread-count map from GetNoReadCountTask, keyed by
     * ChatUtils.buildConversationKey. Only what == 0 is handled. A missing key counts as 0, and
     * only a positive count for this conversation triggers doReadMsg.
     */
    private Handler getNoReadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // 获得未读消息
                HashMap<String, Integer> noReadCountMap = (HashMap<String, Integer>) msg.obj;
                if (noReadCountMap != null && noReadCountMap.size() > 0) {
                    String key = ChatUtils.buildConversationKey(
                            conversation.projectId, conversation.userId);
                    int noReadCount = noReadCountMap.get(key) == null ? 0
                            : noReadCountMap.get(key);
                    // 大于0则表示有未读消息
                    if (noReadCount > 0) {
                        doReadMsg();
                    }
                }

            }
        }

    };

    /**
     * Asks for the unread count of this one conversation. The answer arrives asynchronously in
     * getNoReadHandler, which marks messages read only if some are unread, so opening a fully read
     * chat sends no read receipt.
     */
    private void readMsg() {
        ArrayList<Conversation> bl = new ArrayList<Conversation>();
        bl.add(conversation);
        GetNoReadCountTask gnrc = new GetNoReadCountTask(getNoReadHandler);
        gnrc.getNoReadCount(bl);
    }

    /**
     * Marking read has three steps: clear the local red dot for this project and user, recount
     * unread messages across all conversations for the outer list, and tell the server through
     * ReadChatTask.
     */
    private void doReadMsg() {
        // 清除本地记录
        ClearMsgRedTask cmrt = new ClearMsgRedTask(null);
        cmrt.exe(conversation.projectId, conversation.userId);
        // 更新外层会话消息
        GetAllNoReadCountTask gt = new GetAllNoReadCountTask();
        gt.exe();
        // 向服务器发消息
        ReadChatTask rt = new ReadChatTask(this, null, null);
        rt.read(conversation.projectId, conversation.userId);
    }

    /**
     * Sends the repair card and then the purchase card when each extra was supplied; both are sent
     * if both are present. Each card goes through the same steps as a typed message: add to the
     * list, save, bump offset, scroll, send to conversation.userId and announce through
     * sendRecent.
     */
    private void sendBill() {
        if (repair != null) {
            ChatBean bean = ChatUtils.getChatRepair(repair, conversation);
            chatList.add(bean);
            adapter.notifyDataSetChanged();
            SaveMsgTask smt = new SaveMsgTask(null);
            smt.saveMsg(bean);
            offset++;
            moveToLast();
            // 发送信息
            ChatSendUtil.send(conversation.userId,
                    JSONParseHelper.toChatJSON(bean), null);
            ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
            beans.add(bean);
            sendRecent(beans);
        }
        if (purchase != null) {
            ChatBean bean = ChatUtils.getChatPurchase(purchase, conversation);
            chatList.add(bean);
            adapter.notifyDataSetChanged();
            SaveMsgTask smt = new SaveMsgTask(null);
            smt.saveMsg(bean);
            offset++;
            moveToLast();
            // 发送信息
            ChatSendUtil.send(conversation.userId,
                    JSONParseHelper.toChatJSON(bean), null);
            ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
            beans.add(bean);
            sendRecent(beans);
        }
    }

    /**
     * Type 0 asks ChatUtils for the storage-related permissions. A grant sets hasPermission and
     * loads the first page, marks messages read and sends any bill cards.
     */
    private void checkStorangePerm() {
        ChatUtils.chatPermission(ChatActivity.this, 0, new PermissionManager.PermissionsListener(){
            @Override
            public void onPermissionGranted() {
                hasPermission = true;
                initListView();
                readMsg();
                sendBill();
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> deniedList) {
                super.onPermissionDenied(deniedList);

                // Builds the names of the denied permissions joined by "、". For example, a denied
                // read-storage and record-audio permission gives "读取SD卡、录音". Permissions not
                // listed in the switch add nothing to the text.
                StringBuilder sb = new StringBuilder();
                for (PermissionManager.NoPermission denied : deniedList) {
                    switch (denied.permission) {
                        case "android.permission.READ_EXTERNAL_STORAGE":
                            if (!TextUtils.isEmpty(sb.toString()))
                                sb.append("、");
                            sb.append("读取SD卡");
                            break;
                        case "android.permission.WRITE_EXTERNAL_STORAGE":
                            if (!TextUtils.isEmpty(sb.toString()))
                                sb.append("、");
                            sb.append("写入SD卡");
                            break;
                        case "android.permission.RECORD_AUDIO":
                            if (!TextUtils.isEmpty(sb.toString()))
                                sb.append("、");
                            sb.append("录音");
                            break;
                    }
                }
                final CornerDialog mDialog = new CornerDialog(ChatActivity.this);
                mDialog.setCanceledOnTouchOutside(true);
                String content = "已禁用了" + sb.toString() + "权限，是否进行设置？";
                mDialog.setTitle("提示");
                mDialog.setTextContent(content);
                mDialog.setCancelable(false);
                mDialog.setPositiveButton("去设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobileSettingUtil.gotoPermissionSettings(ChatActivity.this, FORRESULT_PERMISSION);
                        mDialog.dismiss();
                    }
                });
                // Refusing to open settings closes the chat, because without the grant the list is
                // never loaded.
                mDialog.setNegativeButton("否", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatActivity.this.finish();
                    }
                });
                mDialog.showDialog();
            }
        });
    }

    /**
     * Type 1 asks for the record-audio permission. A grant toggles the input bar between the
     * hold-to-talk button and the text box, and closes the face and tool panels. A denial offers
     * the settings screen, and its "否" button only dismisses the dialog, so the chat stays open.
     */
    private void checkRecordAudioPerm() {
        ChatUtils.chatPermission(ChatActivity.this, 1, new PermissionManager.PermissionsListener(){
            @Override
            public void onPermissionGranted() {
                if (speakPressBtn.getVisibility() == View.GONE) {// 按住说话隐藏时，切换为按住说话
                    changeVoice2Keyboard();
                } else {// 按住说话显示时，切换为常规键盘
                    changeKeyboard2Voice(true);
                }

                resetFaceBtn();
                showChatToolLayout(false);
                showFaceLayout(false);
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> deniedList) {
                super.onPermissionDenied(deniedList);

                StringBuilder sb = new StringBuilder();
                for (PermissionManager.NoPermission denied : deniedList) {
                    switch (denied.permission) {
                        case "android.permission.RECORD_AUDIO":
                            if (!TextUtils.isEmpty(sb.toString()))
                                sb.append("、");
                            sb.append("录音");
                            break;
                    }
                }
                final CornerDialog mDialog = new CornerDialog(ChatActivity.this);
                mDialog.setCanceledOnTouchOutside(true);
                String content = "已禁用了" + sb.toString() + "权限，是否进行设置？";
                mDialog.setTitle("提示");
                mDialog.setTextContent(content);
                mDialog.setCancelable(false);
                mDialog.setPositiveButton("去设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobileSettingUtil.gotoPermissionSettings(ChatActivity.this, FORRESULT_RECORD_PERMISSION);
                        mDialog.dismiss();
                    }
                });
                mDialog.setNegativeButton("否", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
                mDialog.showDialog();
            }
        });
    }

    /**
     * Wires the title buttons, the input bar and the two panels. Must run after initView, because
     * every listener target here is assigned there.
     */
    private void initEvent() {
        backLayout.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        inputEdit.setOnTouchListener(this);
        inputEdit.setOnClickListener(this);
        faceBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        speakBtn.setOnClickListener(this);
        // Swaps the add button for the send button whenever the box holds any text. Clearing the
        // box after a send therefore brings the add button back through afterTextChanged.
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    showSendBtn(true);
                } else {
                    showSendBtn(false);
                }
            }
        });
        speakPressBtn.setOnTouchListener(new PressToSpeakListen());
        faceView.setListenner(new FaceListenner() {

            @Override
            public void faceClick(int f) {
                // A cell index equal to ChatUtils.NUM is the delete key, so face cells on a page
                // use indices 0 to NUM-1.
                if (f == ChatUtils.NUM) {
                    // "/DEL"
                    int cursor = inputEdit.getSelectionStart();
                    String text = inputEdit.getText().toString();
                    // Deletes the whole emoji key when the character before the cursor is ']'. For
                    // example, with text "ab[x]" and the cursor at 5, frontStr is "]",
                    // lastIndexOf("[") is 2, and the range 2 to 5 is removed. Otherwise one
                    // character is removed, and nothing happens at cursor 0.
                    if (cursor > 0) {
                        String frontStr = text.substring(cursor - 1, cursor);
                        String leftStr = text.substring(0, cursor);
                        if ("]".equals(frontStr)) {
                            int posStart = leftStr.lastIndexOf("[");
                            int end = cursor;
                            // A ']' without a '[' before it is removed alone.
                            inputEdit.getText().delete(posStart >= 0 ? posStart : cursor - 1, end);
                        } else {
                            inputEdit.getText().delete(cursor - 1, cursor);
                        }
                    }
                } else {

                    // Converts the page-local cell to a global face index. For example, cell 3 on
                    // page 2 gives 2 * NUM + 3. Indices beyond the number of faces in faceMap are
                    // ignored.
                    int position = faceView.currentPage * ChatUtils.NUM + f;
                    if (position < ChatUtils.faceMap.values().size()) {
                        int num = (Integer) ChatUtils.faceMap.values()
                                .toArray()[position];
                        Bitmap bitmap = ChatUtils.faceDrawableMap.get(num);
                        if (bitmap != null) {
                            int rawHeigh = bitmap.getHeight();
                            int rawWidth = bitmap.getWidth();
                            // Shrinks the face bitmap to 99/112 of its size with integer division.
                            // For example, a 56 px side becomes 5544 / 112 = 49 px, a scale of
                            // 0.875.
                            int newHeight = rawHeigh * 99 / 112;
                            int newWidth = rawWidth * 99 / 112;
                            // 计算缩放因子
                            float heightScale = ((float) newHeight) / rawHeigh;
                            float widthScale = ((float) newWidth) / rawWidth;
                            // 新建立矩阵
                            Matrix matrix = new Matrix();
                            matrix.postScale(widthScale, heightScale);
                            // 设置图片缩放
                            Bitmap newSize = Bitmap.createBitmap(bitmap, 0, 0,
                                    rawWidth, rawHeigh, matrix, true);
                            ImageSpan span = new ImageSpan(ChatActivity.this,
                                    newSize);
                            // The span covers the bracketed part of the key, so the box shows the
                            // picture while its Editable still holds the key text. That key text
                            // is what the send button transmits. The span is appended at the end
                            // of the text, not at the cursor.
                            String key = ChatUtils.keys.get(position);
                            SpannableString ss = new SpannableString(key);
                            ss.setSpan(span, key.indexOf('['),
                                    key.indexOf(']') + 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            inputEdit.append(ss);
                        } else {
                            // Without a bitmap, the key text is inserted at the cursor and the
                            // cursor is moved to just after it.
                            String original = inputEdit.getText().toString();
                            int cursor = inputEdit.getSelectionStart();// 获取光标所在位置
                            StringBuilder sb = new StringBuilder(original);
                            sb.insert(cursor, ChatUtils.keys.get(position));
                            inputEdit.setText(sb.toString());
                            inputEdit.setSelection(cursor
                                    + ChatUtils.keys.get(position).length());// 将光标移至新增文字结尾
                        }

                    }

                }
            }
        });
        toolView.setListenner(new ToolListenner() {

            @Override
            public void toolClick(int index) {
                // Tool indices: 0 opens the album with at most 9 picks scoped to this project, 1
                // takes a photo or video, and 2 opens the file picker with at most 9 files.
                switch (index) {
                    case 0:// 相册
                        try {
                            Intent intent = new Intent();
                            intent.setClass(ChatActivity.this,
                                    PhotoActivity.class);
                            intent.putExtra("max_num", 9);
                            intent.putExtra("function", "chat");
                            intent.putExtra(PhotoActivity.SHOW_LIBRARY, true);
                            intent.putExtra("projectid", conversation.projectId);
                            startActivityForResult(intent,
                                    PHOTO_PICKED_WITH_DATA);
                        } catch (ActivityNotFoundException e) {
                            T.showShort(ChatActivity.this, "没有找到相册程序");
                        }
                        break;
                    case 1:// 拍照
                        doPickPhotoAction();
                        break;
                    case 2:// 文件
                        Intent intent = new Intent(ChatActivity.this,
                                FileActivity.class);
                        intent.putExtra("max_num", 9);
                        intent.putExtra(FileActivity.SHOW_LIBRARY, true);
                        intent.putExtra("projectid", conversation.projectId);
                        startActivityForResult(intent,
                                ACTIVITY_FOR_RESULT_FILE);
                        overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                        break;

                }
            }

        });
    }

    // 拍照
    private void doPickPhotoAction() {
        // The camera is only offered when external storage is mounted. Its permission is then
        // checked by NewPhotoUitl, and doTakePhoto runs only on a grant.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            NewPhotoUitl.cameraIsCanUse(this, new PermissionManager.PermissionsListener() {
                @Override
                public void onPermissionGranted() {
                    doTakePhoto();
                }

                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> deniedList) {
                    super.onPermissionDenied(deniedList);
                    T.showShort(ChatActivity.this, "未开启拍照权限");
                }
            });
        } else {
            T.showShort(this, "没有可用的存储卡");
        }
    }

    /**
     * Sizes the title and input bar from the app's LayoutProportion and fixed dp values. It then
     * derives the microphone overlay sizes from recordingContainerWidth.
     */
    private void initParam() {
        titleLayout.getLayoutParams().height = lp.titleH;
        backIcon.getLayoutParams().height = lp.title_backH;
        backIcon.getLayoutParams().width = lp.title_backW;
        bottomBar.setMinimumHeight((int) (lp.titleH * 0.8));
        inputEdit.setMinHeight(DensityUtil.dip2px(this, 35));

        speakPressBtn.getLayoutParams().height = DensityUtil.dip2px(this, 35);

        int btnWH = DensityUtil.dip2px(this, 30);

        Helper.setHeightAndWidth(speakBtn, btnWH, btnWH);
        Helper.setHeightAndWidth(faceBtn, btnWH, btnWH);
        Helper.setHeightAndWidth(addBtn, btnWH, btnWH);

        // On a density-2 screen this is 380 px. That gives rl = 380 * 197 * 100 / 60160 = 124, rw
        // = 380 * 197 / 376 = 199, and vl = 380 * 197 * 36 / 45872 = 58, with vw also 199. All the
        // products stay far below the int limit for ordinary screen sizes.
        this.recordingContainerWidth = DensityUtil.dip2px(this, 190);

        int rl = recordingContainerWidth * 197 * 100 / 60160;

        int rw = recordingContainerWidth * 197 / 376;

        int vl = recordingContainerWidth * 197 * 36 / 45872;

        int vw = recordingContainerWidth * 197 / 376;

        Helper.setHeightAndWidth(sendBtn, DensityUtil.dip2px(this, 30),
                DensityUtil.dip2px(this, 60));

        Helper.setHeightAndWidth(micContainer, recordingContainerWidth,
                recordingContainerWidth);
        // rw and rl are the same pair that getLayoutParams(false) later passes as height and
        // width, so the recording state keeps the image size set here.
        Helper.setHeightAndWidth(micImage, rw, rl);
        Helper.setHeightAndWidth(micVolumeImage, vw, vl);
    }

    /**
     * Looks up every view this screen uses and builds the recording overlay and the two panels in
     * code. It also sets the title, so conversation must already be known.
     */
    private void initView() {
        this.titleLayout = (RelativeLayout) this
                .findViewById(R.id.chat_title_layout);
        this.backLayout = (RelativeLayout) this
                .findViewById(R.id.chat_back_layout);
        this.title = (TextView) this.findViewById(R.id.chat_title);
        this.backIcon = (ImageView) this.findViewById(R.id.chat_back_icon);
        this.moreIcon = (ImageView) this.findViewById(R.id.title_right_icon);
        this.container = (FrameLayout) this.findViewById(R.id.container);
        chatBodyLay = (RelativeLayout) this
                .findViewById(R.id.chat_body_layout);

        listView = (MsgListView) this.findViewById(R.id.listview);
        bottomBar = (LinearLayout) this.findViewById(R.id.inputBar);
        faceBtn = (ImageButton) this.findViewById(R.id.face_btn);
        addBtn = (ImageButton) this.findViewById(R.id.other_add_btn);
        inputEdit = (EditText) this.findViewById(R.id.msg_et);
        speakBtn = (ImageButton) this.findViewById(R.id.speak_btn);
        speakPressBtn = (Button) this.findViewById(R.id.chat_press_speak_btn);

        sendBtnLay = (LinearLayout) this.findViewById(R.id.send_layout);
        sendBtn = (Button) this.findViewById(R.id.send_btn);

        panelLayout = (FrameLayout) this.findViewById(R.id.panelLayout);
        panel = (GridView) this.findViewById(R.id.panel);
        faceLay = (LinearLayout) this.findViewById(R.id.face_ll);
        toolLay = (LinearLayout) this.findViewById(R.id.chat_tool_ll);
        LayoutInflater inflater = LayoutInflater.from(this);

        // 声音录制容器
        this.recordingContainer = (RelativeLayout) inflater.inflate(
                R.layout.chat_voice_mic_container, null);

        this.micContainer = (RelativeLayout) recordingContainer
                .findViewById(R.id.chat_recording_container);

        this.chatBodyLay.addView(recordingContainer);

        this.recordingContainer.setVisibility(View.GONE);

        this.micImage = (ImageView) recordingContainer
                .findViewById(R.id.chat_mic_image);
        this.micVolumeImage = (ImageView) recordingContainer
                .findViewById(R.id.chat_mic_volume);
        this.recordingHint = (TextView) recordingContainer
                .findViewById(R.id.chat_recording_hint);

        faceView = new ChatFaceView(this);
        faceLay.addView(faceView);
        toolView = new ChatToolView(this);
        toolLay.addView(toolView);
        setTitle();
    }

    /**
     * Uses the conversation's projectName, then the project cached in BLApp, and caches the name
     * found there. As a last resort it asks GetUserInfoTask for the project, and projectHandler
     * sets the title when that task finishes.
     */
    private void setTitle() {
        if (conversation != null) {
            if (StringUtil.isNotEmpty(conversation.projectName)) {
                title.setText(conversation.projectName);
            } else {
                // 找出项目名称
                ProjectBean bean = BLApp.getInstance()
                        .getProjectMap().get(conversation.projectId);
                if (bean != null) {
                    conversation.projectName = bean.projectname;
                    title.setText(conversation.projectName);
                } else {
                    //没有找到项目名称

                    ArrayList<String> projectids = new ArrayList<String>();
                    projectids.add(conversation.projectId);
                    GetUserInfoTask userInfoTask = new GetUserInfoTask(
                            ChatActivity.this, projectHandler, null);
                    userInfoTask.exe(null, projectids);
                }
            }
        }
    }

    /**
     * Pull-down refresh loads older pages through onRefresh, and pull-up loading stays off. The
     * list is cleared and offset reset before the first page of limit rows is read from the
     * database, after which offset equals the number of rows loaded. A new adapter is built on
     * each call, which happens on the permission grant and in onNewIntent.
     */
    private void initListView() {
        listView.setCacheColorHint(0);
        listView.setFadingEdgeLength(0);
        listView.setOnTouchListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setDividerHeight(0);

        chatList.clear();
        offset = 0;
        List<ChatBean> originalList = msgDbHelper.getMsg(
                conversation.projectId, conversation.userId, offset, limit);
        chatList.addAll(originalList);
        offset = chatList.size();
        adapter = new ChatAdapter(this, chatList, listView);
        listView.setAdapter(adapter);
        moveToLast();
    }

    /**
     * Touching the list hides the keyboard and both panels. Touching the input box shows the
     * keyboard and restores the text layout. Returning false lets the list still scroll and the
     * box still place its cursor.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.listview:// 列表以拉动
                resetFaceBtn();
                Helper.hideInputMethod(this, inputEdit);// 隐藏键盘
                showChatToolLayout(false);
                showFaceLayout(false);
                break;
            case R.id.msg_et:

                resetFaceBtn();

                Helper.showInputMethod(this, inputEdit);

                showChatToolLayout(false);
                showFaceLayout(false);

                changeKeyboard2Voice(true);
                break;
        }
        return false;
    }

    /**
     * Central click handler for the title bar and input bar. The face and add buttons toggle their
     * panel, hide the keyboard, and switch the bar back to text mode without forcing the keyboard
     * up.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_back_layout:
                finish();
                break;
            case R.id.title_right_icon:
                Intent intent = new Intent();
                intent.setClass(this, ChatMoreActivity.class);
                intent.putExtra("userid", conversation.userId);
                intent.putExtra("usertype", conversation.userType);
                intent.putExtra("projectid", conversation.projectId);
                startActivity(intent);
                break;
            case R.id.speak_btn:// 语音和键盘的切换
                // The actual switch between typing and hold-to-talk happens in the grant callback
                // of checkRecordAudioPerm, so nothing changes until the permission is confirmed.
                checkRecordAudioPerm();

                break;
            case R.id.msg_et:// 点击聊天输入框时
                resetFaceBtn();
                showChatToolLayout(false);
                showFaceLayout(false);
                changeKeyboard2Voice(true);
                break;
            case R.id.face_btn:// 表情
                // Opening the face panel closes the keyboard and the tool panel and turns the face
                // button into a keyboard icon. Closing it restores the icon, focuses the box and
                // shows the keyboard again. The UI thread pauses for 80 ms between hiding the
                // keyboard and showing the panel.
                if (faceLay.getVisibility() == View.GONE) {// 未显示表情界面时
                    Helper.hideInputMethod(this, inputEdit);

                    changeKeyboard2Voice(false);

                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    showChatToolLayout(false);
                    showFaceLayout(true);
                    faceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn_n);
                } else {// 显示表情键盘时
                    inputEdit.requestFocus();
                    faceBtn.setBackgroundResource(R.drawable.chat_bottombar_icon_face);
                    inputEdit.requestFocus();// 键盘输入
                    inputEdit.setFocusable(true);

                    Helper.showInputMethod(this, inputEdit);

                    showFaceLayout(false);

                    changeKeyboard2Voice(true);
                }

                break;
            // Mirrors the face button for the tool panel. It always resets the face icon first, so
            // the two panels never show the keyboard icon at the same time.
            case R.id.other_add_btn:
                inputEdit.requestFocus();
                resetFaceBtn();
                if (toolLay.getVisibility() == View.GONE) {// 未显示加号界面时
                    changeKeyboard2Voice(false);

                    Helper.hideInputMethod(this, inputEdit);

                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    showFaceLayout(false);
                    showChatToolLayout(true);
                } else {// 显示加号时
                    showChatToolLayout(false);

                    changeKeyboard2Voice(true);
                }
                break;
            case R.id.send_btn:
                // The text is trimmed, and a message that is empty or only spaces is refused with
                // a toast. The trimmed text is then saved, announced and sent to
                // conversation.userId.
                String value = inputEdit.getText().toString().trim();
                if (value == null || value.equals("")) {
                    T.showShort(this, "消息不能为空");
                    return;
                }
                // 发送文字
                ChatBean chatBean = ChatUtils.getChatText(value, conversation);
                chatList.add(chatBean);
                // 列表中增加一条
                offset++;
                adapter.notifyDataSetChanged();
                moveToLast();
                // 存储到数据库
                SaveMsgTask smt = new SaveMsgTask(null);
                smt.saveMsg(chatBean);
                ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
                beans.add(chatBean);
                sendRecent(beans);

                // Clearing the box triggers the TextWatcher, which hides the send button and shows
                // the add button again.
                inputEdit.setText("");
                // 发送信息
                ChatSendUtil.send(conversation.userId,
                        JSONParseHelper.toChatJSON(chatBean), null);
                break;
        }

    }

    /**
     * Sends an already built bean to the conversation's user without adding it to the list or the
     * database.
     */
    public void sendMsg(ChatBean chatBean) {
        ChatSendUtil.send(conversation.userId,
                JSONParseHelper.toChatJSON(chatBean), null);
    }

    /**
     * Tells the conversation list, through the "intent_filter_chat_receive" broadcast with kind
     * 1001, which messages were just added. The beans themselves stay in ChatBeanCache under a
     * random UUID key, and only that key travels in the intent. This activity's own
     * MessageReceiver has no branch for kind 1001, so it ignores this broadcast.
     */
    public void sendRecent(ArrayList<ChatBean> chatList) {
        Intent intent = new Intent("intent_filter_chat_receive");
        intent.putExtra("chat_receive_kind", 1001);
        intent.putExtra("projectid", conversation.projectId);
        intent.putExtra("userid", conversation.userId);
        String mapkey = UUID.randomUUID().toString();
        ChatBeanCache.getInstance().addCache(mapkey, chatList);
        intent.putExtra("chat_message_list_key", mapkey);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two settings request codes are checked before the result code, because the settings
        // screen does not return RESULT_OK. The permission is simply asked for again.
        if (FORRESULT_PERMISSION == requestCode) {
            checkStorangePerm();
        }
        if (FORRESULT_RECORD_PERMISSION == requestCode) {
            checkRecordAudioPerm();
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_PICKED_WITH_DATA:// 相册
                    if (data != null) {
                        // Album picks are compressed off the UI thread. NewCompressTask then posts
                        // what == 0 with the PicInfo list to compressFinishHandler, which creates
                        // the messages.
                        ArrayList<PicInfo> paths = (ArrayList<PicInfo>) data.getSerializableExtra(PhotoActivity.PATHS);
                        new NewCompressTask(compressFinishHandler, false, paths, true).execute();
                    } else {
                        Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CAMERA_WITH_DATA:
                    // Type 0 is a photo, compressed by LiteCompressTask, which reports back with a
                    // Bundle. Any other type is a video that is added and uploaded right away.
                    int type = data.getIntExtra("type", 0);
                    if (type == 0) {// 照片
                        String path = data.getStringExtra("picpath");
                        // 启动后台任务，压缩彻底原图
                        new LiteCompressTask(compressFinishHandler).execute(path);
                    } else {// 视频

                        PicInfo videoinfo = (PicInfo) data.getSerializableExtra("picinfo");

                        ChatBean chatBean = ChatUtils.getChatMedia(videoinfo,
                                conversation);
                        ArrayList<PicInfo> infos = new ArrayList<PicInfo>();
                        // Linking the PicInfo to the message id lets PicUploadReceiver find this
                        // row when the upload service reports progress under that record id.
                        videoinfo.recordId = chatBean.id;
                        videoinfo.function = "chat";
                        infos.add(videoinfo);
                        chatBean.picInfo = videoinfo;
                        // 录入到列表和数据库
                        chatList.add(chatBean);
                        adapter.notifyDataSetChanged();
                        SaveMsgTask smt = new SaveMsgTask(null);
                        smt.saveMsg(chatBean);
                        offset++;
                        moveToLast();
                        // 更新外层会话消息
                        ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
                        beans.add(chatBean);
                        ChatUtils.chatMap.put(chatBean.id, chatBean);
                        sendRecent(beans);
                        // 启动图片上传服务
                        Intent uploadPicIntent = new Intent();
                        uploadPicIntent.setClass(ChatActivity.this,
                                UploadPicService.class);
                        uploadPicIntent.putExtra("function", "chat");
                        uploadPicIntent.putExtra("files", infos);
                        startService(uploadPicIntent);
                    }
                    break;
                // Each chosen file becomes its own message. Files that already have a cloud id are
                // sent at once; the rest are gathered for a single FileUploadService start.
                case ACTIVITY_FOR_RESULT_FILE:
                    if (data != null) {
                        ArrayList<FileBean> fileList = (ArrayList<FileBean>) data
                                .getSerializableExtra("extra_file_list");
                        ArrayList<FileBean> willUploadList = new ArrayList<FileBean>();
                        ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
                        if (fileList != null) {
                            for (FileBean file : fileList) {
                                ChatBean chatBean = ChatUtils.getChatFile(file,
                                        conversation);
                                // One random UUID serves as both the file's id and its runnable
                                // id, and the message id is stored as its record id.
                                // FileUploadReceiver matches progress broadcasts back to this row
                                // through that record id.
                                String runnableid = UUID.randomUUID().toString();
                                file.setId(runnableid);
                                file.setRunnableId(runnableid);
                                chatBean.file = file;
                                file.setRecordId(chatBean.id);
                                chatList.add(chatBean);
                                beans.add(chatBean);
                                // A non-empty cloud id means the file needs no upload. Its content
                                // JSON with fileid, name, size and path is built at once and the
                                // message is sent to chatBean.to.
                                if (StringUtil.isNotEmpty(file.getOssid())) {
                                    // 已在云端的文件
                                    JSONObject jso = new JSONObject();
                                    jso.put("fileid", file.getOssid());
                                    jso.put("name", file.getName());
                                    jso.put("size", Long.valueOf(file.getSize()));
                                    jso.put("path",
                                            chatBean.file.getPath());
                                    chatBean.content = jso.toJSONString();
                                    // 存储到数据库
                                    SaveMsgTask smt = new SaveMsgTask(null);
                                    smt.saveMsg(chatBean);
                                    ChatSendUtil.send(chatBean.to,
                                            JSONParseHelper.toChatJSON(chatBean),
                                            null);
                                } else {
                                    // Files still to upload are saved without content and
                                    // registered in ChatUtils.chatMap by message id. Their content
                                    // is filled in later by FileUploadReceiver on status 2.
                                    willUploadList.add(file);
                                    // 处理当前任务集合
                                    ChatUtils.chatMap.put(chatBean.id, chatBean);
                                    // 存储到数据库
                                    SaveMsgTask smt = new SaveMsgTask(null);
                                    smt.saveMsg(chatBean);
                                }
                                offset++;
                            }
                            adapter.notifyDataSetChanged();
                            moveToLast();
                            // 刷新与我的会话界面
                            sendRecent(beans);
                            // The service is started only when at least one file needs uploading,
                            // so a pick of already-uploaded files starts nothing.
                            if (willUploadList.size() > 0) {
                                // 启动文件上传服务
                                Intent uploadPicIntent = new Intent();
                                uploadPicIntent.setClass(ChatActivity.this,
                                        FileUploadService.class);
                                uploadPicIntent.putExtra("function", "chat");
                                uploadPicIntent.putExtra("files",
                                        willUploadList);
                                startService(uploadPicIntent);
                            }
                        }

                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 图片压缩完成后处理
    private Handler compressFinishHandler = new Handler() {

        // Receives the result of both compress tasks. what == 0 carries either a PicInfo list from
        // the album or a Bundle from the camera, and what == 1 means the image could not be
        // stored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    ArrayList<PicInfo> infos = null;
                    // The object type tells the two sources apart: anything that is not a Bundle
                    // is taken as the album list, so a Bundle always takes the camera branch.
                    if (!(msg.obj instanceof Bundle)) {
                        infos = (ArrayList<PicInfo>) msg.obj;
                    }
                    if (infos != null) {// 相册选取的照片
                        ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
                        ArrayList<PicInfo> willuplist = new ArrayList<PicInfo>();
                        for (PicInfo info : infos) {
                            ChatBean chatBean = ChatUtils.getChatMedia(info,
                                    conversation);
                            chatBean.picInfo = info;
                            info.recordId = chatBean.id;
                            info.function = "chat";
                            // 录入到列表和数据库
                            chatList.add(chatBean);

                            beans.add(chatBean);

                            // An empty local path marks media already in the cloud. Its content
                            // JSON is built now and the message is sent straight away. Only items
                            // with a local path go to UploadPicService.
                            if (StringUtil.isEmpty(info.getPath())) {// 没有本机地址时，表示该图片已经上传到云端，无需重复上传

                                // mediaType 0 is an image and needs only fileid and path. Anything
                                // else is a video, whose content holds the thumbnail id, video id,
                                // length, path and thumbnail path.
                                if(info.mediaType == 0){
                                    //图片
                                    JSONObject pjson = new JSONObject();
                                    pjson.put("fileid", info.getFileId());
                                    pjson.put("path", chatBean.picInfo.getPath());
                                    chatBean.content = pjson.toJSONString();
                                }else{
                                    //视频
                                    JSONObject pjson = new JSONObject();
                                    pjson.put("fileid", chatBean.picInfo.thumbId);
                                    pjson.put("videoid", chatBean.picInfo.getFileId());
                                    pjson.put("length", Long.valueOf(chatBean.picInfo.duration));
                                    pjson.put("path", chatBean.picInfo.getPath());
                                    pjson.put("thumbpath", chatBean.picInfo.thumbPath);
                                    chatBean.content = pjson.toJSONString();
                                }

                                // 存储到数据库
                                SaveMsgTask smt = new SaveMsgTask(null);
                                smt.saveMsg(chatBean);

                                ChatSendUtil.send(chatBean.to,
                                        JSONParseHelper.toChatJSON(chatBean),
                                        null);
                            } else {
                                // Pending uploads are registered in ChatUtils.chatMap by message
                                // id and saved without content. PicUploadReceiver writes their
                                // content once the upload reports 100.
                                willuplist.add(info);
                                // 处理正在上传的任务集合
                                ChatUtils.chatMap.put(chatBean.id, chatBean);
                                // 存储到数据库
                                SaveMsgTask smt = new SaveMsgTask(null);
                                smt.saveMsg(chatBean);
                            }

                            offset++;

                        }
                        // moveToLast scrolls after a 100 ms delay, so the notifyDataSetChanged
                        // further down still reaches the adapter before the list scrolls.
                        moveToLast();
                        // 发送recent
                        sendRecent(beans);
                        // 启动图片上传服务,用来做图片上传
                        if (willuplist.size() > 0) {
                            Intent uploadPicIntent = new Intent();
                            uploadPicIntent.setClass(ChatActivity.this,
                                    UploadPicService.class);
                            uploadPicIntent.putExtra("function", "chat");
                            uploadPicIntent.putExtra("files",
                                    willuplist);
                            startService(uploadPicIntent);
                        }

                        adapter.notifyDataSetChanged();

                    } else {// 直接拍照的照片
                        // The camera photo arrives as a path and a name. A PicInfo is built here
                        // because, unlike the album path, the camera path supplies no PicInfo.
                        Bundle b = (Bundle) msg.obj;
                        String picPath = b.getString("extra_path");
                        String picName = b.getString("extra_file_name");
                        ChatBean chatBean = ChatUtils.getChatPic(picPath,
                                conversation);

                        ArrayList<PicInfo> myuplist = new ArrayList<PicInfo>();

                        PicInfo pic = new PicInfo();
                        pic.setPath(picPath);

                        pic.recordId = chatBean.id;
                        pic.mediaType = 0;
                        pic.function = "chat";
                        // The MD5 of a random UUID acts as a temporary file id. The upload service
                        // reports progress under it, and PicUploadReceiver replaces it with the
                        // returned newid once the upload reaches 100.
                        pic.setFileId(MD5.encode(UUID.randomUUID().toString()));
                        pic.setPicName(picName + ".cam");

                        myuplist.add(pic);

                        chatBean.picInfo = pic;

                        // 录入到列表和数据库
                        chatList.add(chatBean);

                        adapter.notifyDataSetChanged();

                        SaveMsgTask smt = new SaveMsgTask(null);
                        smt.saveMsg(chatBean);
                        offset++;
                        moveToLast();
                        // 更新外层会话消息
                        ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
                        beans.add(chatBean);
                        // 更新chatMap
                        ChatUtils.chatMap.put(chatBean.id, chatBean);
                        sendRecent(beans);

                        // 启动图片上传服务
                        Intent uploadPicIntent = new Intent();
                        uploadPicIntent.setClass(ChatActivity.this,
                                UploadPicService.class);
                        uploadPicIntent.putExtra("function", "chat");
                        uploadPicIntent.putExtra("files", myuplist);
                        startService(uploadPicIntent);
                    }

                    break;
                // Compression failure: the user is told to check storage space, and no message is
                // created.
                case 1:

                    if (ChatActivity.this != null) {
                        T.showShort(ChatActivity.this,
                                "图片存储失败，请检查存储空间是否正常");
                    }

                    break;
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Page size for every read from msgDbHelper, both the first load and each pull-to-refresh.
     */
    private int limit = 20;

    /**
     * Loads the page of older messages that follows the offset rows already shown and puts it at
     * the front. For example, with 20 rows shown and 15 older found, the list becomes 35 rows,
     * offset becomes 35, and selecting index 15 keeps the previous top row in view.
     */
    @Override
    public void onRefresh() {
        List<ChatBean> originalList = msgDbHelper.getMsg(
                conversation.projectId, conversation.userId, offset, limit);
        if (originalList.size() > 0) {
            chatList.addAll(0, originalList);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            adapter.notifyDataSetChanged();

            offset = chatList.size();

            if (adapter != null && listView != null) {
                listView.setSelection(originalList.size());
            }
        }
        // The refresh indicator is stopped even when no older rows exist, otherwise the header
        // would keep spinning.
        listView.stopRefresh();
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Each receiver registered in onCreate is unregistered here. A receiver whose field was never
     * assigned is skipped by the null checks.
     */
    @Override
    protected void onDestroy() {
        this.unRegisterReceiver();
        this.unRegisterPicReceiver();
        this.unRegisterFileReceiver();
        this.unRegisterVoiceReceiver();
        this.unRegisterFileDownReceiver();
        this.unRegisterStaffReceiver();
        super.onDestroy();
    }

    /**
     * From API 33 the receivers are registered as not exported, so broadcasts sent by other apps
     * are not delivered to them. Older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver br, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(br, filter);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("intent_filter_chat_receive");
        receiver = new MessageReceiver();
        registerAppReceiver(receiver, filter);
    }

    private void unRegisterReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Handles the chat broadcasts sent by the messaging layer. The extra "chat_receive_kind"
     * selects the branch. Nothing is processed before the storage permission is granted.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!hasPermission) {
                //没有授权时过来的消息都不再处理
                return;
            }
            // A missing kind falls into branch 0, and a missing send state defaults to 1.
            int kind = intent.getIntExtra("chat_receive_kind", 0);
            int sendState = intent.getIntExtra("sendstate", 1);
            String pid = intent.getStringExtra("projectid");
            String uid = intent.getStringExtra("userid");
            String msgid = intent.getStringExtra("msgid");
            ArrayList<String> list = (ArrayList<String>) intent
                    .getSerializableExtra("chat_msgid_list");
            switch (kind) {
                // Kind 0 delivers new messages. They are read from ChatBeanCache by the key in the
                // intent, and only those for this project and user are used.
                case 0:
                    HashMap<String, ChatBean> originMap = new HashMap<String, ChatBean>();// 前台显示的聊天id与内容

                    // On the first broadcast after a push launch, the ids already in the list are
                    // remembered so that messages already loaded from the database are not added
                    // twice.
                    if (isPush) {
                        if (chatList.size() > 0) {
                            for(ChatBean bean : chatList){
                                originMap.put(bean.id, bean);
                            }
                        }
                        //如果是推送消息过来的，则先加入列表中的数据
                        isPush = false;

                    }

                    if (StringUtil.isNotEmpty(pid) && pid.equals(conversation.projectId) && uid.equals(conversation.userId)) {
                        String key = intent
                                .getStringExtra("chat_message_list_key");
                        ArrayList<ChatBean> tempList = ChatBeanCache
                                .getInstance().getCache(key);
                        if (tempList != null && tempList.size() > 0) {
                            HashMap<String, UserBean> userMap = app.getUserMap();
                            int before = chatList.size();

                            // Incoming rows get the sender's current name and avatar when they
                            // come from the other party and that user is in the app's user map.
                            // The loop goes backwards, but the order does not matter because the
                            // whole list is sorted ascending afterwards.
                            for (int index = tempList.size() - 1; index >= 0; index--) {
                                ChatBean chatBean = tempList.get(index);

                                if (ChatUtils.isChatTo(chatBean.from)
                                        && userMap.containsKey(chatBean.from)) {
                                    // 对方存在时，补齐名称和头像
                                    UserBean user = userMap.get(chatBean.from);
                                    chatBean.userName = user.name;
                                    chatBean.userHeadFileId = user.headerfileid;

                                }

                                if (originMap.size() > 0) {
                                    if (!originMap.containsKey(chatBean.id)) {//是否被顶替过来的消息包含住
                                        chatList.add(chatBean);
                                    }
                                } else {
                                        chatList.add(chatBean);
                                }

                            }

                            originMap.clear();

                            // Offset grows by the number of rows actually added. For example, 20
                            // rows before and 3 incoming with one already shown gives 22 rows and
                            // raises offset by 2.
                            offset += chatList.size() - before;
                            // 重新排序
                            ChatUtils.sortChatBeansAsc(chatList);
                            adapter.notifyDataSetChanged();
                            moveToLast();
                            // 清除项目红点
                            doReadMsg();
                        }
                    }

                    break;
                // Kind 1000 applies one send state to every listed message id that is present in
                // chatList. The ids are put into a map first so that each row is checked with a
                // single lookup.
                case 1000:
                    if (list != null && list.size() > 0) {
                        HashMap<String, String> msgTemp = new HashMap<String, String>();
                        for (String mid : list) {
                            msgTemp.put(mid, mid);
                        }
                        for (ChatBean chatBean : chatList) {
                            if (msgTemp.containsKey(chatBean.id)) {// 发现列表中有一样的对象则更新之
                                chatBean.sendState = sendState;

                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Kind 4 marks one voice message as listened once its id is found. It needs a
                // non-empty project id and message id that match this conversation.
                case 4:
                    // 语音已听
                    if (StringUtil.isNotEmpty(pid) && StringUtil.isNotEmpty(msgid)
                            && conversation.projectId.equals(pid)
                            && conversation.userId.equals(uid)) {

                        for (ChatBean chatbean : chatList) {
                            if (chatbean.id.equals(msgid)) {
                                chatbean.listen = true;
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Kind 999 reports an error. Code 300 opens the log-in dialog. Any other code
                // shows a long toast with the message and code, and only when a message text
                // exists.
                case 999:
                    // 错误码
                    int errorCode = intent.getIntExtra("chat_error_code", 0);
                    String errorMsg = intent.getStringExtra("chat_error_msg");
                    if (errorCode == 300) {
                        Helper.showGoLoginDialog(ChatActivity.this, errorMsg);
                    } else {
                        if (StringUtil.isNotEmpty(errorMsg)) {
                            T.showLong(BLApp.getInstance(),
                                    errorMsg + "错误码:" + errorCode);
                        }

                    }
                    break;
                // Kind 3 says the current user left this project's customer-service role. The
                // dialog has only a confirm button, and confirming closes the chat.
                case 3://客服离项目
                    if(StringUtil.isNotEmpty(pid) &&conversation.projectId.equals(pid)){
                        //收到本项目的客服离项目的消息
                        final CornerDialog cdg = new CornerDialog(ChatActivity.this);
                        cdg.setCanceledOnTouchOutside(true);
                        cdg.setTitle("提示");
                        cdg.setTextContent("您已不是当前项目的客服，无法继续会话");
                        cdg.setCancelable(false);
                        cdg.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cdg.dismiss();
                                //并退出
                                finish();
                            }
                        });
                        cdg.hideNegativeButton();
                        cdg.showDialog();

                    }
                    break;
            }
        }

    }

    private void registerPicReceiver() {
        IntentFilter filter = new IntentFilter("pic_update_progress_filter");
        picReceiver = new PicUploadReceiver();
        registerAppReceiver(picReceiver, filter);
    }

    private void unRegisterPicReceiver() {
        if (picReceiver != null) {
            unregisterReceiver(picReceiver);
        }
    }

    /**
     * Updates photo and video rows as UploadPicService reports progress. Progress 100 with a new
     * id replaces the temporary id and local path. Progress 101, which is also the default when
     * the extra is missing, marks the message failed with send state 2.
     */
    private class PicUploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 刷新上传进度
            int progress = intent.getIntExtra("progress", 101);
            String recordid = intent.getStringExtra("recordid");
            String picid = intent.getStringExtra("id");
            String newid = intent.getStringExtra("newid");
            boolean thumbReady = false;
            boolean isVideoThumb = intent.getBooleanExtra("isvideothumb", false);

            // A broadcast without a record id cannot be matched to a row and is ignored.
            if (StringUtil.isEmpty(recordid)) {
                return;
            }

            boolean needUpdate = true;

            // Searches from the newest row backwards and stops at the first row with the record
            // id, because a record id identifies a single message.
            for (int i = chatList.size() - 1; i >= 0; i--) {
                ChatBean bean = chatList.get(i);
                if (bean.id.equals(recordid)) {
                    // A finished video thumbnail stores its new id and local path. thumbReady is
                    // set only when the video itself had already reached 100, so the content can
                    // be written now.
                    if (isVideoThumb && bean.picInfo != null
                            && progress == 100 && !StringUtil.isEmpty(newid)) {//如果是缩略图上传成功同时返回了新的缩略图的fileid，则修改
                        bean.picInfo.videoThumbProgress = 100;

                        bean.picInfo.thumbId = newid;
                        bean.picInfo.thumbPath = FileUtils.getImagePath() + File.separator + ImageUtils.getCamSuffixPicName(newid);
                        if(bean.picInfo.getUpload_progress() == 100){//此时视频已经传成功了
                            thumbReady = true;
                        }
                    }

                    // The main branch runs when the broadcast's id matches the file id currently
                    // stored on the row.
                    if (bean.picInfo != null && picid.equals(bean.picInfo.getFileId())) {
                        bean.picInfo.setUpload_progress(progress);

                        // For an image, the new id also yields a ".cam" name and path. For a
                        // video, only the path changes, to an MP4 name, and the content waits
                        // while the thumbnail is not yet at 100.
                        if (progress == 100 && !StringUtil.isEmpty(newid)) {//如果是上传成功同时返回了新的fileid，则修改
                            bean.picInfo.setFileId(newid);
                            if(bean.picInfo.mediaType == 0){
                                //只有图片需要构建这个，视频原有的无效了
                                bean.picInfo.setPicName(ImageUtils.getCamSuffixPicName(newid));
                                bean.picInfo.setPath(FileUtils.getImagePath() + File.separator +ImageUtils.getCamSuffixPicName(newid));
                            }else{
                                bean.picInfo.setPath(FileUtils.getImagePath() + File.separator + ImageUtils.getMP4SuffixPicName(newid));
                                if(bean.picInfo.videoThumbProgress != 100){//缩略图未成功时，取决于缩略图是否刚刚完成
                                    needUpdate = thumbReady;
                                }
                            }
                        } else {
                            // Without progress 100 and a new id, content is written only if the
                            // thumbnail just completed in this same broadcast.
                            needUpdate = thumbReady;
                        }
                        // An image's content is just the new id. A video's content is JSON with
                        // the thumbnail id, video id and length. If nothing is ready and progress
                        // is 101, the row is marked failed.
                        if (needUpdate) {
                            if(bean.picInfo.mediaType == 0){
                                //图片
                                bean.content = newid;
                            }else{
                                //视频
                                JSONObject mjson = new JSONObject();
                                mjson.put("fileid", bean.picInfo.thumbId);
                                mjson.put("videoid", bean.picInfo.getFileId());
                                mjson.put("length", Long.valueOf(bean.picInfo.duration));
                                bean.content = mjson.toJSONString();
                            }
                        } else if (progress == 101) {
                            // 上传失败
                            bean.sendState = 2;
                        }
                        adapter.notifyDataSetChanged();

                    }

                    break;
                }
            }

        }
    }

    private void registerFileReceiver() {
        IntentFilter filter = new IntentFilter(
                "file_upload_progress_intent_filter");
        fileReceiver = new FileUploadReceiver();
        registerAppReceiver(fileReceiver, filter);
    }

    private void unRegisterFileReceiver() {
        if (fileReceiver != null) {
            unregisterReceiver(fileReceiver);
        }
    }

    /**
     * Matches FileUploadService broadcasts to a row by the record id set in onActivityResult.
     * Status 2 writes the content JSON from the cloud id, name, size and local path, which
     * completes the file message.
     */
    private class FileUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileBean file = (FileBean) intent
                    .getSerializableExtra("extra_file_bean");
            for (int index = chatList.size() - 1; index >= 0; index--) {
                ChatBean chat = chatList.get(index);
                if (file.getRecordId().equals(chat.id)) {
                    // 刷新界面
                    chat.file.setStatus(file.getStatus());
                    if (file.getStatus() == 1) {// 是进度
                        chat.file.setProgress(file.getProgress());
                    } else if (file.getStatus() == 3
                            || file.getStatus() == 7) {// 状态为失败和无校验通过时
                        chat.sendState = 2;
                    } else if (file.getStatus() == 2) {// 成功上传
                        JSONObject fileJson = new JSONObject();
                        fileJson.put("fileid", file.getOssid());
                        fileJson.put("name", file.getName());
                        fileJson.put("size", Long.valueOf(file.getSize()));
                        fileJson.put("path", chat.file.getPath());
                        chat.content = fileJson.toJSONString();
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

        }

    }

    private void registerFileDownReceiver() {
        IntentFilter filter = new IntentFilter(
                "file_download_progress_intent_filter");
        fileDownReceiver = new FileDownReceiver();
        registerAppReceiver(fileDownReceiver, filter);
    }

    private void unRegisterFileDownReceiver() {
        if (fileDownReceiver != null) {
            unregisterReceiver(fileDownReceiver);
        }
    }

    /**
     * Replaces a row's FileBean with the one broadcast for a download, found by record id, so the
     * row shows the downloaded file's latest state.
     */
    private class FileDownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            FileBean fileBean = (FileBean) intent
                    .getSerializableExtra("extra_file_bean");
            for (int index = chatList.size() - 1; index >= 0; index--) {
                ChatBean bean = chatList.get(index);
                if (bean.id.equals(fileBean.getRecordId())) {
                    bean.file = fileBean;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

    }

    private void registerVoiceReceiver() {
        IntentFilter filter = new IntentFilter(
                "voice_upload_progress_intent_filter");
        voiceReceiver = new VoiceUploadReceiver();
        registerAppReceiver(voiceReceiver, filter);
    }

    private void unRegisterVoiceReceiver() {
        if (voiceReceiver != null) {
            unregisterReceiver(voiceReceiver);
        }

    }

    /**
     * Matches VoiceUploadService broadcasts by record id. Status 3 marks the message failed.
     * Status 2 writes content JSON with the cloud file id, length in the form the recorder
     * reported it, and local path.
     */
    private class VoiceUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            VoiceBean voice = (VoiceBean) intent
                    .getSerializableExtra("extra_file_bean");
            for (int index = chatList.size() - 1; index >= 0; index--) {
                ChatBean chat = chatList.get(index);
                if (voice.recordId.equals(chat.id)) {
                    // 刷新界面
                    chat.voice.status = voice.status;
                    if (voice.status == 3) {// 状态为失败时
                        chat.sendState = 2;
                    } else if (voice.status == 2) {// 成功上传
                        JSONObject fileJson = new JSONObject();
                        fileJson.put("fileid", voice.fileId);
                        fileJson.put("length", Integer.valueOf(voice.length));
                        fileJson.put("path", chat.voice.path);
                        chat.content = fileJson.toJSONString();
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

        }

    }

    private void registerStaffReceiver() {
        IntentFilter filter = new IntentFilter(
                "intent_filter_project_user");
        staffReceiver = new StaffReceiver();
        registerAppReceiver(staffReceiver, filter);

    }

    private void unRegisterStaffReceiver() {
        if (staffReceiver != null) {
            unregisterReceiver(staffReceiver);
        }

    }

    /**
     * When the project's user list changes, the name and avatar are refreshed on every row sent by
     * the other party that appears in the updated user map.
     */
    private class StaffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取最新的用户缓存
            HashMap<String, UserBean> userMap = app.getUserMap();
            // 循环遍历
            for (ChatBean chatBean : chatList) {
                if (ChatUtils.isChatTo(chatBean.from)
                        && userMap.containsKey(chatBean.from)) {
                    // 对方存在时，补齐名称和头像
                    UserBean usbean = userMap.get(chatBean.from);
                    chatBean.userName = usbean.name;
                    chatBean.userHeadFileId = usbean.headerfileid;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a voice message from the finished recording. Protocal.genFingerPrint gives a
     * temporary file id, and VoiceUploadService uploads the file. VoiceUploadReceiver later fills
     * in the content through the record id linked here.
     */
    private void sendVoice(int length) {

        VoiceBean bean = new VoiceBean();
        bean.fileId = Protocal.genFingerPrint();// 临时ID
        bean.length = length;
        bean.path = voiceUtil.voiceRecorder.getVoiceFilePath();
        // The name is everything after the last '/', so "/a/b/v1.amr" gives "v1.amr". A path
        // without '/' keeps the whole string.
        bean.name = bean.path.substring(bean.path.lastIndexOf("/") + 1);

        ChatBean chatBean = ChatUtils.getChatVoice(bean, conversation);

        bean.recordId = chatBean.id;
        chatBean.voice = bean;

        chatList.add(chatBean);
        SaveMsgTask smt = new SaveMsgTask(null);
        smt.saveMsg(chatBean);
        offset++;
        adapter.notifyDataSetChanged();
        moveToLast();

        // 更新外层会话消息
        ArrayList<ChatBean> beans = new ArrayList<ChatBean>();
        beans.add(chatBean);
        sendRecent(beans);

        // Registered by message id alongside the other pending uploads before the service is
        // started.
        ChatUtils.chatMap.put(chatBean.id, chatBean);

        ArrayList<VoiceBean> files = new ArrayList<VoiceBean>();
        files.add(bean);

        Intent uploadPicIntent = new Intent();
        uploadPicIntent.setClass(ChatActivity.this, VoiceUploadService.class);
        uploadPicIntent.putExtra("function", "chat");
        uploadPicIntent.putExtra("files", files);
        startService(uploadPicIntent);

    }

    /**
     * Called when GetUserInfoTask, started from setTitle, finishes. On what == 0 it reads the
     * project map again and, if the project is now present, stores and shows its name.
     */
    private Handler projectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ProjectBean pb = BLApp.getInstance().getProjectMap()
                        .get(conversation.projectId);
                if (pb != null) {
                    conversation.projectName = pb.projectname;
                    title.setText(conversation.projectName);
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Receives recorder callbacks. arg1 1 shows the remaining seconds from arg2 unless the user is
     * sliding to cancel. arg1 2 stops a recording on the recorder's side and sends it. Otherwise
     * msg.what from 0 to 7 selects the volume image.
     */
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1 || msg.arg1 == 2) {// arg1为1时显示剩余秒数，为2时停止录音
                if (msg.arg1 == 1) {
                    if (recordingHint != null
                            && voiceUtil.voiceRecorder != null
                            && !voiceUtil.voiceRecorder.isPrepareStop()) {
                        recordingHint.setText("还可以说" + String.valueOf(msg.arg2)
                                + "秒");
                    }
                } else if (msg.arg1 == 2) {
                    if (recordingHint != null) {
                        recordingHint.setText("停止录音");
                    }
                    speakPressBtn.setText("按住 说话");
                    speakPressBtn.setPressed(false);
                    // 停止录音框消失
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceUtil.wakeLock.isHeld()) {
                        voiceUtil.wakeLock.release();
                    }
                    try {
                        // stopRecoding returns the length. A value of 0 or less is treated as too
                        // short and nothing is sent.
                        int length = voiceUtil.voiceRecorder.stopRecoding();
                        if (length > 0) {
                            sendVoice(length);
                        } else {
                            T.showShort(BLApp.getInstance(), "录音时间太短");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (micVolumeImage != null && msg.what >= 0 && msg.what <= 7) {
                    micVolumeImage
                            .setImageDrawable(voiceUtil.micImages[msg.what]);
                }
            }
        }
    };

    /**
     * Drives hold-to-talk. Pressing starts recording and keeps the screen awake, sliding up past
     * 200 px arms the cancel, and releasing either sends or discards the recording.
     */
    private class PressToSpeakListen implements android.view.View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Recording needs usable storage. Returning false here means this listener
                    // receives no further events for the gesture.
                    if (!FileUtils.isCanUseSD()) {
                        T.showShort(ChatActivity.this, "请检查内存是否正常");
                        return false;
                    }
                    // If starting fails, everything acquired so far is undone: the pressed state,
                    // the wake lock, the partial recording and the overlay.
                    try {
                        v.setPressed(true);
                        voiceUtil.wakeLock.acquire();
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText("向上滑动取消发送");
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceUtil.voiceRecorder.startRecording(null,
                                BLApp.getInstance());
                    } catch (Exception e) {
                        v.setPressed(false);
                        if (voiceUtil.wakeLock.isHeld()) {
                            voiceUtil.wakeLock.release();
                        }
                        if (voiceUtil.voiceRecorder != null) {
                            voiceUtil.voiceRecorder.discardRecording();
                        }
                        recordingContainer.setVisibility(View.INVISIBLE);
                        T.showShort(ChatActivity.this, "录音失败");
                        return false;
                    }
                    // Returning true claims the gesture, so the move and up events below reach
                    // this listener.
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    if (voiceUtil.voiceRecorder != null
                            && voiceUtil.voiceRecorder.isRecording()) {
                        // getY is relative to the button's top, so a value below -200 means the
                        // finger is more than 200 px above it. Moving back below that line clears
                        // the cancel flag.
                        if (event.getY() < -200) {// 需要取消录音
                            voiceUtil.voiceRecorder.setPrepareStop(true);

                            makeMicImageCancel();

                            micVolumeImage.setVisibility(View.GONE);
                            speakPressBtn.setText("松开手指，取消发送");
                            recordingHint.setText("松开手指，取消发送");
                            recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                        } else {// 需要显示录音
                            voiceUtil.voiceRecorder.setPrepareStop(false);
                            makeMicImageRecording();
                            micVolumeImage.setVisibility(View.VISIBLE);
                            speakPressBtn.setText("松开 结束");
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);

                            // The hint switches to a seconds countdown once the recorder reports
                            // it is nearing its maximum length.
                            if (!voiceUtil.voiceRecorder.hasTowardsMax()) {
                                recordingHint.setText("手指上滑，取消发送");
                            } else {
                                recordingHint.setText("还可以说"
                                        + String.valueOf(voiceUtil.voiceRecorder
                                        .getRestSeconds()) + "秒");
                            }
                        }

                    } else {
                        speakPressBtn.setText("按住 说话");
                    }
                    return true;
                }
                // Extra fingers are consumed and otherwise ignored, so they neither cancel nor
                // stop the recording.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_2_UP:
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // Release and cancel both hide the overlay and release the wake lock first. A
                // release more than 200 px above the button discards the recording; otherwise a
                // running recording is stopped and sent when its length is positive.
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    speakPressBtn.setText("按住 说话");
                    // 停止录音框消失
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceUtil.wakeLock.isHeld()) {
                        voiceUtil.wakeLock.release();
                    }
                    if (event.getY() < -200) {// 需要取消录音
                        voiceUtil.voiceRecorder.discardRecording();
                    } else {
                        if (voiceUtil.voiceRecorder.isRecording()) {
                            try {
                                int length = voiceUtil.voiceRecorder
                                        .stopRecoding();
                                if (length > 0) {
                                    sendVoice(length);
                                } else {
                                    T.showShort(BLApp.getInstance(),
                                            "录音时间太短");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return true;
                // Any other action hides the overlay and discards the recording.
                default:
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceUtil.voiceRecorder != null) {
                        voiceUtil.voiceRecorder.discardRecording();
                    }
                    return false;
            }
        }
    }

    /**
     * Restores the face icon after the face button has shown the keyboard icon while its panel was
     * open.
     */
    private void resetFaceBtn() {
        if (faceBtn != null) {
            faceBtn.setBackgroundResource(R.drawable.chat_bottombar_icon_face);
        }
    }

    private void showChatToolLayout(boolean show) {
        if (toolLay != null) {
            if (show) {
                toolLay.setVisibility(View.VISIBLE);
            } else {
                toolLay.setVisibility(View.GONE);
            }
        }
    }

    private void showFaceLayout(boolean show) {

        if (faceLay != null) {
            if (show) {
                faceLay.setVisibility(View.VISIBLE);
            } else {
                faceLay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The send and add buttons share one slot, and exactly one of them is visible.
     */
    private void showSendBtn(boolean canSend) {
        if (canSend) {
            sendBtnLay.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.GONE);
        } else {
            sendBtnLay.setVisibility(View.GONE);
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls after 100 ms on the main looper so that rows from a just-issued notifyDataSetChanged
     * are counted. The adapter and list are rechecked when the post runs.
     */
    private void moveToLast() {
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && listView != null) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        }, 100);
    }

    /**
     * Same delayed scroll as moveToLast, but to a given position.
     */
    private void moveIndex(final int index) {
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && listView != null) {
                    listView.setSelection(index);
                }
            }
        }, 100);
    }

    /**
     * Turns the bar into hold-to-talk mode. It hides the text box and send button, shows the press
     * button and add button, and closes the keyboard and both panels. Errors from hiding them are
     * swallowed.
     */
    private void changeVoice2Keyboard() {// 常规键盘变换为按住说话
        speakBtn.setBackgroundResource(R.drawable.chat_keyboard_btn_n);

        sendBtnLay.setVisibility(View.GONE);
        inputEdit.setVisibility(View.GONE);
        speakPressBtn.setVisibility(View.VISIBLE);

        addBtn.setVisibility(View.VISIBLE);

        try {
            Helper.hideInputMethod(this, inputEdit);
            showChatToolLayout(false);
            showFaceLayout(false);
        } catch (Throwable t) {

        }

    }

    /**
     * Turns the bar back into text mode and picks the add or send button by whether the box is
     * empty. The keyboard is raised only when showKb is true, which lets the panel toggles switch
     * modes without opening it.
     */
    private void changeKeyboard2Voice(boolean showKb) {// 按住说话变换为常规键盘

        speakBtn.setBackgroundResource(R.drawable.chat_voice_btn_n);

        inputEdit.setVisibility(View.VISIBLE);
        speakPressBtn.setVisibility(View.GONE);

        if (StringUtil.isEmpty(inputEdit.getText().toString())) {
            //没文字时，显示加号按钮
            addBtn.setVisibility(View.VISIBLE);
            sendBtnLay.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.GONE);
            sendBtnLay.setVisibility(View.VISIBLE);
        }

        speakPressBtn.setVisibility(View.GONE);

        if (showKb) {
            inputEdit.requestFocus();
            inputEdit.setFocusable(true);
            Helper.showInputMethod(this, inputEdit);
        }

    }

    /**
     * Cancel state uses the cancel drawable and the wider, horizontally centred size from
     * getLayoutParams(true).
     */
    private void makeMicImageCancel() {
        micImage.setImageResource(R.drawable.voice_mic_cancel);
        micImage.setLayoutParams(getLayoutParams(true));
    }

    private void makeMicImageRecording() {
        micImage.setImageResource(R.drawable.voice_mic);
        micImage.setLayoutParams(getLayoutParams(false));
    }

    /**
     * Width l and height w follow recordingContainerWidth. At 380 px, the cancel state is 380 *
     * 197 * 141 / 60160 = 175 wide and the recording state 124 wide, both 380 * 197 / 376 = 199
     * tall. Only the cancel state adds the horizontal centring rule.
     */
    private RelativeLayout.LayoutParams getLayoutParams(boolean isCancel) {
        if (isCancel) {
            int l = recordingContainerWidth * 197 * 141 / 60160;
            int w = recordingContainerWidth * 197 / 376;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    l, w);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            return params;
        } else {
            int l = recordingContainerWidth * 197 * 100 / 60160;
            int w = recordingContainerWidth * 197 / 376;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    l, w);
            return params;
        }
    }

    /**
     * Back first closes the open tool panel or face panel, restoring text mode without the
     * keyboard, and leaves the chat only when neither panel is open.
     */
    private void goback() {
        if (toolLay.getVisibility() == View.VISIBLE) {
            showChatToolLayout(false);
            changeKeyboard2Voice(false);
        } else if (faceLay.getVisibility() == View.VISIBLE) {
            faceBtn.setBackgroundResource(R.drawable.chat_bottombar_icon_face);
            showFaceLayout(false);
            changeKeyboard2Voice(false);
        } else {
            finish();
        }
    }

    /**
     * Only the first back key-down is handled, with repeat count 0, so holding the key does not
     * close panels and then the screen in one press. The event is consumed so the default back
     * handling does not also run.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            goback();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Left empty: this screen does nothing when asked to update a bottom area.
     */
    @Override
    public void updateBottom(boolean show) {

    }

}
