/*
 * Provides static helpers for the chat module: emoji tables loaded when the class initialises,
 * builders for outgoing messages, display formatting, sorting and background notifications. The
 * static block fills faceMap first, then derives the bitmap cache and the key list from it, so all
 * three share one order. Each getChat* builder stamps a new fingerprint id and the server time,
 * fills the recipient from the Conversation and the sender from the signed-in user, and stores the
 * payload in content. That payload is raw text in getChatText and a JSON object in the others.
 * showChatNotification turns a received ChatBean into a notification whose tap opens ChatActivity
 * through getChatIntent, using the manager and channel that getNMInstance creates lazily.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.module.chat.view.JazzyViewPager;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.ysbing.ypermission.PermissionManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.json.JSONObject;

/**
 * @Description 聊天工具类
 */
public class ChatUtils implements ConstantField {
    /**
     * Type codes accepted by chatPermission: 0 asks for storage read and write, 1 asks for audio
     * recording.
     */
    public static final int EXTERNAL_STORAGE = 0;
    public static final int RECORD_AUDIO = 1;


    public static final int PAGER_LIMIT = 20;

    public static final int NUM_PAGE = 6;


    public static final int CHAT_TOOL_NUM_PAGE = 1;


    public static int NUM = 20;
    /**
     * Evaluated once at class load from CHAT_TOOL_NUM_PAGE, giving 4. It is not final, so any code
     * that reassigns it changes it for every caller.
     */
    public static int CHAT_TOOL_NUM = CHAT_TOOL_NUM_PAGE * 4;


    /**
     * Static, so it lives for the whole process and is shared by every caller; nothing in this
     * class reads or writes it.
     */
    public static Map<String, ChatBean> chatMap = new HashMap<>();
    /**
     * Insertion order matters: initKeySet and initFaceDrawable both read this map, so the key list
     * and the icon order follow the f000 to f119 order in which it is filled.
     */
    public static Map<String, Integer> faceMap = new LinkedHashMap<>();// 表情图片
    /**
     * Keyed by drawable resource id, the values of faceMap, not by the bracketed text. A lookup
     * therefore goes from text to id through faceMap, then from id to bitmap here.
     */
    public static HashMap<Integer, Bitmap> faceDrawableMap = new HashMap<>();// 表情bitmap
    /**
     * Also kept in insertion order, so the tools come out in the order initChatToolMap adds them.
     */
    public static Map<String, Integer> chatToolMap = new LinkedHashMap<>();// 聊天工具


    public static final int VOICE_MAX_DURATION_SECOND = 60;// 语音最大时长 S
    /**
     * Matches one bracketed run of non-space characters, lazily. "[微笑][大哭]" therefore yields two
     * matches, "[微笑]" and "[大哭]", rather than one match spanning both; group 1 is the text inside
     * the brackets. The keys of faceMap have this same bracketed form.
     */
    public static final Pattern EMOTION_URL = Pattern
            .compile("\\[(\\S+?)\\]");
    /**
     * Filled once by initKeySet, so position i in this list is the i-th face added to faceMap.
     */
    public static List<String> keys;

    static {
        // The order is required: initFaceDrawable and initKeySet both read faceMap, and if it were
        // not filled first they would leave the cache and the key list empty. Because this runs at
        // class load, BLApp.getInstance() must already return the application when this class is
        // first touched, since initFaceDrawable reads resources through it.
        initFaceMap();
        initFaceDrawable();
        initChatToolMap();
        initKeySet();
    }

    /**
     * Registers 120 faces, each mapping a bracketed name to a drawable resource. Adding a face
     * needs only a new put here, because the key list and the bitmap cache are derived from this
     * map.
     */
    private static void initFaceMap() {
        faceMap.put("[流汗]", R.drawable.f000);
        faceMap.put("[奸笑]", R.drawable.f001);
        faceMap.put("[惆怅]", R.drawable.f002);
        faceMap.put("[呲牙]", R.drawable.f003);
        faceMap.put("[挤眼]", R.drawable.f004);
        faceMap.put("[恐怖]", R.drawable.f005);
        faceMap.put("[亲亲]", R.drawable.f006);
        faceMap.put("[赖皮]", R.drawable.f007);
        faceMap.put("[思考]", R.drawable.f008);
        faceMap.put("[衰]", R.drawable.f009);
        faceMap.put("[感冒]", R.drawable.f010);
        faceMap.put("[发呆]", R.drawable.f011);
        faceMap.put("[无视]", R.drawable.f012);
        faceMap.put("[冷汗]", R.drawable.f013);
        faceMap.put("[混乱]", R.drawable.f014);
        faceMap.put("[大哭]", R.drawable.f015);
        faceMap.put("[调皮]", R.drawable.f016);
        faceMap.put("[飞吻]", R.drawable.f017);
        faceMap.put("[发怒]", R.drawable.f018);
        faceMap.put("[害羞]", R.drawable.f019);
        faceMap.put("[微笑]", R.drawable.f020);
        faceMap.put("[笑抽]", R.drawable.f021);
        faceMap.put("[傻笑]", R.drawable.f022);
        faceMap.put("[开心]", R.drawable.f023);
        faceMap.put("[调侃]", R.drawable.f024);
        faceMap.put("[哎呀]", R.drawable.f025);
        faceMap.put("[晕]", R.drawable.f026);
        faceMap.put("[可爱]", R.drawable.f027);
        faceMap.put("[嘿嘿]", R.drawable.f028);
        faceMap.put("[色]", R.drawable.f029);
        faceMap.put("[得意]", R.drawable.f030);
        faceMap.put("[汗]", R.drawable.f031);
        faceMap.put("[傲慢]", R.drawable.f032);
        faceMap.put("[伤心]", R.drawable.f033);
        faceMap.put("[生气]", R.drawable.f034);
        faceMap.put("[烦恼]", R.drawable.f035);
        faceMap.put("[打喷嚏]", R.drawable.f036);
        faceMap.put("[悲愤]", R.drawable.f037);
        faceMap.put("[瞌睡]", R.drawable.f038);
        faceMap.put("[抓狂]", R.drawable.f039);
        faceMap.put("[无感]", R.drawable.f040);
        faceMap.put("[茫然]", R.drawable.f041);
        faceMap.put("[睡觉]", R.drawable.f042);
        faceMap.put("[反对]", R.drawable.f043);
        faceMap.put("[不错]", R.drawable.f044);
        faceMap.put("[崩溃]", R.drawable.f045);
        faceMap.put("[魔鬼]", R.drawable.f046);
        faceMap.put("[邪恶]", R.drawable.f047);
        faceMap.put("[炸弹]", R.drawable.f048);
        faceMap.put("[便便]", R.drawable.f049);
        faceMap.put("[青筋]", R.drawable.f050);
        faceMap.put("[嘴]", R.drawable.f051);
        faceMap.put("[喜欢]", R.drawable.f052);
        faceMap.put("[心碎]", R.drawable.f053);
        faceMap.put("[蝴蝶结]", R.drawable.f054);
        faceMap.put("[礼花]", R.drawable.f055);
        faceMap.put("[玫瑰]", R.drawable.f056);
        faceMap.put("[向日葵]", R.drawable.f057);
        faceMap.put("[钻戒]", R.drawable.f058);
        faceMap.put("[足球]", R.drawable.f059);
        faceMap.put("[气球]", R.drawable.f060);
        faceMap.put("[钱]", R.drawable.f061);
        faceMap.put("[喷气]", R.drawable.f062);
        faceMap.put("[水滴]", R.drawable.f063);
        faceMap.put("[枪]", R.drawable.f064);
        faceMap.put("[麦克风]", R.drawable.f065);
        faceMap.put("[音乐]", R.drawable.f066);
        faceMap.put("[眼睛]", R.drawable.f067);
        faceMap.put("[拜佛]", R.drawable.f068);
        faceMap.put("[鼻子]", R.drawable.f069);
        faceMap.put("[鄙视]", R.drawable.f070);
        faceMap.put("[出拳]", R.drawable.f071);
        faceMap.put("[第一]", R.drawable.f072);
        faceMap.put("[耳朵]", R.drawable.f073);
        faceMap.put("[鼓掌]", R.drawable.f074);
        faceMap.put("[好]", R.drawable.f075);
        faceMap.put("[肌肉]", R.drawable.f076);
        faceMap.put("[强]", R.drawable.f077);
        faceMap.put("[拳头]", R.drawable.f078);
        faceMap.put("[胜利]", R.drawable.f079);
        faceMap.put("[停]", R.drawable.f080);
        faceMap.put("[向上]", R.drawable.f081);
        faceMap.put("[向下]", R.drawable.f082);
        faceMap.put("[向右]", R.drawable.f083);
        faceMap.put("[向左]", R.drawable.f084);
        faceMap.put("[猪]", R.drawable.f085);
        faceMap.put("[海豚]", R.drawable.f086);
        faceMap.put("[猴]", R.drawable.f087);
        faceMap.put("[考拉]", R.drawable.f088);
        faceMap.put("[骷髅]", R.drawable.f089);
        faceMap.put("[老虎]", R.drawable.f090);
        faceMap.put("[老鼠]", R.drawable.f091);
        faceMap.put("[牛]", R.drawable.f092);
        faceMap.put("[企鹅]", R.drawable.f093);
        faceMap.put("[小狗]", R.drawable.f094);
        faceMap.put("[小鸡]", R.drawable.f095);
        faceMap.put("[雪人]", R.drawable.f096);
        faceMap.put("[幽灵]", R.drawable.f097);
        faceMap.put("[章鱼]", R.drawable.f098);
        faceMap.put("[药丸]", R.drawable.f099);
        faceMap.put("[棒棒糖]", R.drawable.f100);
        faceMap.put("[冰淇淋]", R.drawable.f101);
        faceMap.put("[蛋糕]", R.drawable.f102);
        faceMap.put("[汉堡]", R.drawable.f103);
        faceMap.put("[咖啡]", R.drawable.f104);
        faceMap.put("[米饭]", R.drawable.f105);
        faceMap.put("[面包]", R.drawable.f106);
        faceMap.put("[面条]", R.drawable.f107);
        faceMap.put("[碰杯]", R.drawable.f108);
        faceMap.put("[啤酒]", R.drawable.f109);
        faceMap.put("[薯条]", R.drawable.f110);
        faceMap.put("[云]", R.drawable.f111);
        faceMap.put("[火]", R.drawable.f112);
        faceMap.put("[闪电]", R.drawable.f113);
        faceMap.put("[太阳]", R.drawable.f114);
        faceMap.put("[下雨]", R.drawable.f115);
        faceMap.put("[星星]", R.drawable.f116);
        faceMap.put("[雪花]", R.drawable.f117);
        faceMap.put("[月亮]", R.drawable.f118);
        faceMap.put("[阴天]", R.drawable.f119);
    }

    /**
     * Public and repeatable: calling it again re-puts the same three keys, so the map does not
     * grow.
     */
    public static void initChatToolMap() {
        chatToolMap.put("相册", R.drawable.chat_photo_bg);
        chatToolMap.put("拍照", R.drawable.chat_camera_bg);
        chatToolMap.put("文件", R.drawable.chat_file_bg);
    }

    /**
     * An instance method over the static map. It returns null only when the map is empty, which
     * after class initialisation happens only if a caller clears it.
     */
    public Map<String, Integer> getChatToolMap() {
        if (!chatToolMap.isEmpty()) {
            return chatToolMap;
        }
        return null;
    }

    /**
     * Copies the keys into a new list so they can be reached by index; later changes to faceMap do
     * not show up here.
     */
    private static void initKeySet() {
        Set<String> keySet = faceMap.keySet();
        keys = new ArrayList<String>();
        keys.addAll(keySet);
    }

    // 初始化显示 聊天图标
    private static void initFaceDrawable() {
        // Resource ids come out in faceMap order. Each must point to a bitmap drawable, because
        // the cast below throws ClassCastException for any other drawable type, and that would
        // fail class initialisation.
        Integer[] icons = faceMap.values().toArray(new Integer[0]);
        synchronized (icons) {
            for (int i = 0; i < icons.length; i++) {
                Bitmap bitmap = ((BitmapDrawable) BLApp.getInstance()
                        .getResources().getDrawable(icons[i])).getBitmap();
                faceDrawableMap.put(icons[i], bitmap);
            }
        }

    }

    /**
     * 文件名过长时只保留首尾各8个字符，中间用省略号代替
     *
     * @return 处理之后的文件名
     */
    public static String getChatFileName(String str) {
        // Empty input, as StringUtil.isEmpty judges it, yields "" rather than null.
        if (StringUtil.isEmpty(str)) {
            return "";
        }
        // Names of up to 16 characters need no shortening. For example, the 20-character name
        // "abcdefghijklmnopqrst" becomes "abcdefgh...mnopqrst", which is 8 + 3 + 8 = 19
        // characters.
        if (str.length() <= 16) {
            return str;
        }
        String fileName = str;
        try {
            fileName = str.substring(0, 8) + "..." + str.substring(str.length() - 8);
        } catch (Exception e) {
        }
        return fileName;
    }

    /**
     * Picks the largest unit that keeps the value below 1024, stepping by 1024. For example, 1536
     * bytes fails the first check, gives 1536 / 1024 = 1.5 and returns "1.5KB", while 500 returns
     * "500B" with no decimal. Sizes of 1024 GB or more return "error".
     */
    public static String getDataSize(long size) {
        // The pattern always prints one fractional digit, so 2048 bytes gives "2.0KB". Rounding at
        // that digit can lift a value to 1024.0 in the lower unit: 1048575 bytes gives "1024.0KB".
        DecimalFormat decimalFormat = new DecimalFormat("###.0");
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            float d = (float) size / 1024;
            return decimalFormat.format(d) + "KB";
        }
        // 1024 * 1024 * 1024 still fits in an int, but the next bound needs 1024L so that the
        // product is computed as a long instead of overflowing.
        if (size < 1024 * 1024 * 1024) {
            float d = (float) size / 1024 / 1024;
            return decimalFormat.format(d) + "MB";
        }
        if (size < 1024L * 1024 * 1024 * 1024) {
            float d = (float) size / 1024 / 1024 / 1024;
            return decimalFormat.format(d) + "GB";
        }
        return "error";
    }

    /**
     * 自适应内容宽
     *
     * @param contentView
     */
    public static ViewGroup.LayoutParams getToContentLayoutParams(
            View contentView) {
        // The existing params are mutated in place, whatever the parent.
        ViewGroup.LayoutParams layoutParams = contentView
                .getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }

    /**
     * 根据比例获取语音的显示宽度
     *
     * @param length
     * @return
     */
    public static LinearLayout.LayoutParams getVoiceViewWidth(Context context,
                                                              View contentView,
                                                              int length) {
        // The cast requires contentView to sit in a LinearLayout; layout params of any other
        // parent type throw ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentView
                .getLayoutParams();

        // Space reserved beside the voice bubble; it is subtracted from the screen width to get
        // the widest bubble.
        int size = 150; // 预留的间距 dp
        int maxWidth = DensityUtil.getScreenWidth(context)
                - DensityUtil.dip2px(context, size);// 显示的最大语音屏幕的宽度
        int minWidth = DensityUtil.dip2px(context, 40); // 语音最小宽度基数 40dp
        int diffWidth = maxWidth - minWidth;// 最大宽度与最小宽度差值

        // When the screen is no wider than 190 dp (150 dp reserved plus the 40 dp minimum), no
        // room is left between the bounds, and the bubble falls back to twice the minimum, 80 dp,
        // whatever the length.
        if (diffWidth > 0) {
            // Clips longer than 60 s are clamped to the widest bubble. Exactly 60 s reaches the
            // same width through the formula below.
            if (length > VOICE_MAX_DURATION_SECOND) {
                layoutParams.width = maxWidth;
            } else {
                // Worked example: screen 1080 px at density 3 gives maxWidth = 1080 - 450 = 630,
                // minWidth = 120 and diffWidth = 510. A 30 s clip gives 120 + 510 * 30 / 60
                // = 375. Multiplying before dividing keeps the integer result from dropping to
                // zero for short clips.
                layoutParams.width = minWidth
                        + (diffWidth * length / VOICE_MAX_DURATION_SECOND);
            }
        } else {
            layoutParams.width = minWidth + minWidth;
        }
        return layoutParams;
    }

    /**
     * 聊天权限
     *
     * @param type
     */
    public static void chatPermission(Context context, int type, PermissionManager.PermissionsListener listener) {
        // Any type other than 0 or 1 leaves this null, and null is then passed on to
        // Helper.getPermission.
        String[] permissions = null;
        switch (type) {
            case EXTERNAL_STORAGE:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                break;

            case RECORD_AUDIO:
                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                break;
        }
        Helper.getPermission(context.getApplicationContext(), permissions, listener);
    }

    /**
     * 是否是聊天接收人
     *
     * @return
     */
    public static boolean isChatTo(String from) {
        // Returns false for a null or empty sender and for messages the signed-in user sent; it is
        // true only when someone else sent the message. It needs getSelfUser() to be non-null.
        return StringUtil.isNotEmpty(from) && !from.equals(BLApp.getInstance().getSelfUser().id);
    }

    /**
     * 仿造服务端数据封装成ChatBean
     *
     * @param msg
     * @param conversation
     * @return
     */
    public static ChatBean getChatText(String msg, Conversation conversation) {
        // Builds an outgoing text message. Unlike the other builders, its content is the raw text
        // rather than JSON, and type 0 is the type that getContent shows as the text itself.
        ChatBean chatBean = new ChatBean();
        // Each builder generates a new fingerprint for the message id, so two calls with the same
        // input produce two distinct messages.
        chatBean.id = Protocal.genFingerPrint();
        chatBean.createTime = Helper.getServerTime();
        chatBean.content = msg;
        chatBean.type = 0;
        // Every builder in this class sets come to 0 and fills from with the signed-in user's id.
        chatBean.come = 0;

        // The recipient and project come from the conversation. A null conversation or a null self
        // user throws here, and unlike the other builders this one does not catch the exception.
        chatBean.to = conversation.userId;
        chatBean.toType = conversation.userType;
        chatBean.projectId = conversation.projectId;

        UserBean selfUser = BLApp.getInstance().getSelfUser();
        chatBean.from = selfUser.id;
        chatBean.fromType = selfUser.usertype;
        return chatBean;
    }

    public static ChatBean getChatMedia(PicInfo picInfo, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();

            // fileid reuses the message id, so the file and its message share one identifier.
            JSONObject json = new JSONObject();
            json.put("fileid", chatBean.id);
            json.put("path", picInfo.getPath());

            // mediaType 1 is sent as type 2, which getContent shows as "[视频]"; it carries its own
            // separate fingerprint as videoid, plus the thumbnail path and the duration. Any other
            // mediaType is sent as type 1, shown as "[图片]", with only fileid and path.
            if (picInfo.mediaType == 1) {
                chatBean.type = 2;
                json.put("videoid", Protocal.genFingerPrint());
                json.put("thumbpath", picInfo.thumbPath);
                json.put("length", picInfo.duration);
            } else {
                chatBean.type = 1;
            }

            chatBean.content = json.toString();
            chatBean.come = 0;

            chatBean.projectId = conversation.projectId;

            chatBean.to = conversation.userId;
            chatBean.toType = conversation.userType;

            UserBean selfUser = BLApp.getInstance().getSelfUser();
            chatBean.from = selfUser.id;
            chatBean.fromType = selfUser.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same shape as the picture branch of getChatMedia, but it takes a plain path instead of a
     * PicInfo.
     */
    public static ChatBean getChatPic(String picPath, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 1;

            JSONObject json = new JSONObject();
            json.put("fileid", chatBean.id);
            json.put("path", picPath);

            chatBean.content = json.toString();
            chatBean.come = 0;

            chatBean.projectId = conversation.projectId;

            chatBean.to = conversation.userId;
            chatBean.toType = conversation.userType;

            UserBean selfUser = BLApp.getInstance().getSelfUser();
            chatBean.from = selfUser.id;
            chatBean.fromType = selfUser.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    public static ChatBean getChatFile(FileBean fileBean, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            // The type 4 payload carries the file's name, size and path alongside fileid.
            chatBean.type = 4;

            JSONObject json = new JSONObject();
            json.put("fileid", chatBean.id);
            json.put("name", fileBean.getName());
            json.put("size", fileBean.getSize());
            json.put("path", fileBean.getPath());

            chatBean.content = json.toString();
            chatBean.come = 0;

            chatBean.projectId = conversation.projectId;

            chatBean.to = conversation.userId;
            chatBean.toType = conversation.userType;

            UserBean selfUser = BLApp.getInstance().getSelfUser();
            chatBean.from = selfUser.id;
            chatBean.fromType = selfUser.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    public static ChatBean getChatVoice(VoiceBean voiceBean, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 3;

            JSONObject json = new JSONObject();
            // Unlike the other media builders, fileid here comes from the VoiceBean rather than
            // from the new message id.
            json.put("fileid", voiceBean.fileId);
            json.put("length", voiceBean.length);
            json.put("path", voiceBean.path);

            chatBean.content = json.toString();
            chatBean.come = 0;

            chatBean.projectId = conversation.projectId;

            chatBean.to = conversation.userId;
            chatBean.toType = conversation.userType;

            UserBean selfUser = BLApp.getInstance().getSelfUser();
            chatBean.from = selfUser.id;
            chatBean.fromType = selfUser.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Repair and purchase records share message type 5. The JSON "type" field tells them apart: 0
     * here and 1 in getChatPurchase.
     */
    public static ChatBean getChatRepair(RepairBean repairBean, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 5;

            JSONObject json = new JSONObject();
            json.put("type", 0);
            json.put("recordid", repairBean.id);
            json.put("code", repairBean.code);
            json.put("name", repairBean.name);
            json.put("time", repairBean.time);

            chatBean.content = json.toString();
            chatBean.come = 0;

            chatBean.projectId = conversation.projectId;

            chatBean.to = conversation.userId;
            chatBean.toType = conversation.userType;

            UserBean selfUser = BLApp.getInstance().getSelfUser();
            chatBean.from = selfUser.id;
            chatBean.fromType = selfUser.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    public static ChatBean getChatPurchase(PurchaseBean purchaseBean, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 5;

            JSONObject json = new JSONObject();
            // 1 marks a purchase record, against 0 for a repair record in getChatRepair; the
            // remaining field names are the same in both.
            json.put("type", 1);
            json.put("recordid", purchaseBean.id);
            json.put("code", purchaseBean.code);
            json.put("name", purchaseBean.name);
            json.put("time", purchaseBean.time);

            chatBean.content = json.toString();
            chatBean.come = 0;

            chatBean.projectId = conversation.projectId;

            chatBean.to = conversation.userId;
            chatBean.toType = conversation.userType;

            UserBean selfUser = BLApp.getInstance().getSelfUser();
            chatBean.from = selfUser.id;
            chatBean.fromType = selfUser.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a minimal UserBean holding only an id and a type, taken from the ChatBean's getUserId
     * and getUserType.
     */
    public static UserBean buildUserBean(ChatBean chatBean) {
        UserBean userBean = new UserBean();
        userBean.id = chatBean.getUserId();
        userBean.usertype = chatBean.getUserType();
        return userBean;
    }

    public static UserBean buildUserBean(String id, String userType) {
        UserBean userBean = new UserBean();
        userBean.id = id;
        userBean.usertype = userType;
        return userBean;
    }

    /**
     * 按创建时间对ChatBean排序
     * 正序
     */
    public static void sortChatBeansAsc(ArrayList<ChatBean> chatBeans) {


        /**
         * ChatCompartor <br>
         * @Description 根据创建时间升序比较
         */
        class ChatCompartor implements Comparator<ChatBean> {

            /**
             * A null on either side counts as equal to anything. Collections.sort is stable, so
             * messages with the same creation time keep their existing relative order.
             */
            public int compare(ChatBean c1, ChatBean c2) {
                if (c1 == null || c2 == null) {
                    return 0;
                }
                int result = 0;
                Long l1 = Long.valueOf(c1.createTime);
                Long l2 = Long.valueOf(c2.createTime);
                int temp = l1.compareTo(l2);
                if (temp < 0) {
                    result = -1;
                } else if (temp > 0) {
                    result = 1;
                }
                return result;
            }
        }
        // Sorts the given list in place, oldest first.
        Collections.sort(chatBeans, new ChatCompartor());
    }


    /**
     * 按创建时间对会话排序
     * 倒序
     *
     * @param conversations
     */
    public static void sortConversationsDesc(ArrayList<Conversation> conversations) {
        /**
         * ChatCompartor <br>
         * @Description 根据创建时间降序比较
         */
        class ChatCompartor implements Comparator<Conversation> {

            /**
             * Mirrors the ascending comparator with the signs swapped, so the newest conversation
             * comes first. Ties keep their order because Collections.sort is stable.
             */
            public int compare(Conversation c1, Conversation c2) {
                if (c1 == null || c2 == null) {
                    return 0;
                }
                int result = 0;
                Long l1 = Long.valueOf(c1.createTime);
                Long l2 = Long.valueOf(c2.createTime);
                int temp = l1.compareTo(l2);
                if (temp < 0) {
                    result = 1;
                } else if (temp > 0) {
                    result = -1;
                }
                return result;
            }
        }
        Collections.sort(conversations, new ChatCompartor());
    }


    public static String playMsgId;


    /**
     * 构建会话唯一键
     */
    public static String buildConversationKey(String oid, String to) {
        // Joins the project id and the user id with an underscore: ("p1", "u9") gives "p1_u9".
        // Keys built elsewhere must use the same argument order to match.
        return oid + "_" + to;
    }


    /**
     * Cached by the first call to getNMInstance and reused after that; nothing in this class
     * resets it.
     */
    private static NotificationManager nm = null;

    /**
     * Creates the manager, and on Android 8.0 and later the chat channel, on the first call only.
     * Later calls return the cached instance without checking the channel again.
     */
    private static NotificationManager getNMInstance() {
        if (nm == null) {
            nm = (NotificationManager) BLApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created once, lazily, on Android 8.0 and later. Its id must match
                // the id passed to NotificationCompat.Builder in showChatNotification, or
                // notifications on those versions have no channel. It is not the update download's
                // low-importance channel: chat notifications sound and vibrate.
                NotificationChannel prioritychannel = nm.getNotificationChannel("blldcom_chat_channelid");
                if (prioritychannel == null) {
                    prioritychannel = new NotificationChannel("blldcom_chat_channelid", "blldcom_chat_channelname",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    nm.createNotificationChannel(prioritychannel);
                }
            }
        }
        return nm;
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an activity. The Conversation built here carries only the project, the
     * sender id and the sender type; ChatActivity receives it under "data", with "ispush" set to
     * true.
     */
    private static Intent getChatIntent(String oid, String from, String fromType) {
        Intent popenChatView = new Intent();
        popenChatView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        popenChatView.setClass(BLApp.getInstance(), ChatActivity.class);
        Conversation conversation = new Conversation();
        conversation.projectId = oid;
        conversation.userId = from;
        conversation.userType = fromType;
        popenChatView.putExtra("data", conversation);
        popenChatView.putExtra("ispush", true);
        return popenChatView;
    }


    /**
     * Shows a text message as its content and a media or record message as a bracketed label. Any
     * type outside 0 to 5 falls back to a generic phrase, so an unknown type still gives readable
     * notification text.
     */
    private static String getContent(ChatBean chatBean) {
        switch (chatBean.type) {
            case 0:
                return chatBean.content;
            case 1:
                return "[图片]";
            case 2:
                return "[视频]";
            case 3:
                return "[语音]";
            case 4:
                return "[文件]";
            case 5:
                return "[单据]";
            default:
                return "发来一条消息";
        }
    }

    /**
     * Looks up the sender in the app's user map. It falls back to the fixed label "客户" when the
     * user is unknown or has an empty name.
     */
    private static String getUserName(String from) {
        UserBean userBean = BLApp.getInstance().getUserMap().get(from);
        if (userBean != null && StringUtil.isNotEmpty(userBean.name)) {
            return userBean.name;
        }
        return "客户";
    }


    /**
     * Shows a notification only while the app is in the background (isInBg). It skips a null bean
     * and any message whose user id is the signed-in user's own.
     */
    public static void showChatNotification(ChatBean chatBean) {
        BLApp instance = BLApp.getInstance();
        if (instance.isInBg) {
            if (chatBean != null && !chatBean.getUserId().equals(instance.getSelfUser().id)) {
                NotificationCompat.Builder currMessageNotification = new NotificationCompat.Builder(instance, "blldcom_chat_channelid");
                currMessageNotification.setSmallIcon(R.drawable.ic_launcher);
                // The request code is the sender id's hashCode with FLAG_UPDATE_CURRENT, so each
                // sender has its own PendingIntent, and its extras are replaced by the conversation
                // of that sender's most recent message.
                PendingIntent contentIntent = PendingIntent.getActivity(instance, chatBean.getUserId().hashCode(), getChatIntent(chatBean.projectId, chatBean.getUserId(), chatBean.getUserType()), PendingIntent.FLAG_UPDATE_CURRENT);
                String content = getContent(chatBean);
                currMessageNotification.setTicker(content);
                currMessageNotification.setContentIntent(contentIntent);
                currMessageNotification.setContentTitle(getUserName(chatBean.getUserId()));
                currMessageNotification.setContentText(content);


                // The notification id is the sender id's hashCode, the same value as the request
                // code above. A new message from one sender therefore replaces that sender's
                // earlier notification instead of stacking beside it.
                Notification notif = currMessageNotification.build();
                // The assignment replaces any flags that build() set with auto-cancel alone, so
                // the notification disappears when it is tapped.
                notif.flags = Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND;//设置提示音
                notif.defaults |= Notification.DEFAULT_VIBRATE;//设置震动
                getNMInstance().notify(chatBean.getUserId().hashCode(), notif);
            }
        }
    }


    /**
     * Maps numeric file-transfer states to labels. 7 and 8 share "已取消", and any other value, such
     * as 0, 1 or 6, gives "".
     */
    public static String getFileStatus(int status) {
        switch (status) {
            case 2:
                return "已发送";

            case 3:
                return "发送失败";

            case 4:
                return "已下载";

            case 5:
                return "未下载";

            case 7:
            case 8:
                return "已取消";
        }
        return "";
    }


    /**
     * Twelve transition effects in a public, mutable static array, so a caller can pick one by an
     * index from 0 to 11.
     */
    public static JazzyViewPager.TransitionEffect[] mEffects = {
            JazzyViewPager.TransitionEffect.Standard, JazzyViewPager.TransitionEffect.Tablet,
            JazzyViewPager.TransitionEffect.CubeIn, JazzyViewPager.TransitionEffect.CubeOut,
            JazzyViewPager.TransitionEffect.FlipVertical, JazzyViewPager.TransitionEffect.FlipHorizontal,
            JazzyViewPager.TransitionEffect.Stack, JazzyViewPager.TransitionEffect.ZoomIn,
            JazzyViewPager.TransitionEffect.ZoomOut, JazzyViewPager.TransitionEffect.RotateUp,
            JazzyViewPager.TransitionEffect.RotateDown, JazzyViewPager.TransitionEffect.Accordion
    };
}
