/*
 * Static helpers shared by the screens. They read request results by retcode, name denied
 * permissions and offer the settings screen, and handle an expired login. They also do small view
 * and keyboard tasks, build date ranges from the server-adjusted clock, and store user settings
 * through PropertiesConfig. The config getters and setters pair up by key, so a value written by a
 * setter is read back by its getter.
 */
package com.cyvonia.blld.android.company.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.config.PropertiesConfig;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.dialog.CornerDialog;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.ysbing.ypermission.MobileSettingUtil;
import com.ysbing.ypermission.PermissionManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 通用工具
 */
public class Helper implements ConstantField {
    /**
     * Request code passed to the settings screen, so its result can be matched in
     * onActivityResult.
     */
    public static final int FORRESULT_SETTING = 1024;

    /**
     * One shared instance, so changing it changes it for every view that uses it.
     */
    public static ViewGroup.LayoutParams fillparent = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /*======================== 请求结果 ========================*/
    public static boolean check(JSONObject obj) {
        // A missing retcode reads as -1 before the comparison with SUCCESS.
        return obj != null && obj.optInt("retcode", -1) == SUCCESS;
    }

    public static int getErrCode(JSONObject obj) {
        return obj == null ? -1 : obj.optInt("retcode", -1);
    }

    public static String getErrReason(JSONObject obj) {
        // optString gives an empty string when msg is absent.
        return obj == null ? "" : obj.optString("msg");
    }

    /*======================== 权限 ========================*/
    public static void getPermission(Context context, String[] permissions, PermissionManager.PermissionsListener listener) {
        PermissionManager.requestPermission(context, permissions, listener);
    }

    public static String getNoPermissionString(List<PermissionManager.NoPermission> list) {
        List<String> names = new ArrayList<>();
        for (PermissionManager.NoPermission p : list) {
            String name = permissionName(p.permission);
            // Both location permissions map to 定位, so that name is listed only once.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        // For CAMERA and RECORD_AUDIO this gives 已禁用了相机、录音权限.
        return "已禁用了" + android.text.TextUtils.join("、", names) + "权限";
    }

    private static String permissionName(String permission) {
        switch (permission) {
            case "android.permission.READ_EXTERNAL_STORAGE":
                return "读取SD卡";
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return "写入SD卡";
            case "android.permission.CAMERA":
                return "相机";
            case "android.permission.RECORD_AUDIO":
                return "录音";
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_FINE_LOCATION":
                return "定位";
            case "android.permission.READ_PHONE_STATE":
                return "读取手机状态";
            default:
                // Unknown permissions show their last segment, so android.permission.SEND_SMS
                // becomes SEND_SMS.
                return permission.substring(permission.lastIndexOf('.') + 1);
        }
    }

    public static void showGoSettingDlg(final Activity activity, List<PermissionManager.NoPermission> list) {
        final CornerDialog dialog = new CornerDialog(activity);
        dialog.setTitle("提示");
        dialog.setTextContent(getNoPermissionString(list) + "，是否进行设置？");
        dialog.setPositiveButton("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MobileSettingUtil.gotoPermissionSettings(activity, FORRESULT_SETTING);
            }
        });
        dialog.setNegativeButton("否", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.showDialog();
    }

    /** 登录失效：清除 token，确定后回主界面（主界面再转到登录） */
    public static void showGoLoginDialog(final Activity activity, String msg) {
        // The token is cleared at once, before the user taps the button.
        HttpJson.setToekn("");
        final CornerDialog dialog = new CornerDialog(activity);
        dialog.setTitle("提示");
        dialog.hideNegativeButton();
        dialog.setTextContent(StringUtil.isEmpty(msg) ? "登录已失效，请重新登录" : msg);
        // The dialog can't be cancelled, so the only way out is the button that leaves this
        // screen.
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(activity, BLActivity.class);
                // CLEAR_TOP drops the activities above an existing BLActivity, and finish() closes
                // this one too.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("from_splash", true);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        dialog.showDialog();
    }

    /*======================== 界面 ========================*/
    public static void setHeightAndWidth(View view, int height, int width) {
        // The view must already have layout params, or lp is null.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        lp.width = width;
        view.setLayoutParams(lp);
    }

    public static void hideInputMethod(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showInputMethod(Context context, EditText editText) {
        // Focus comes first so the keyboard attaches to this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // 关闭等待遮罩
    public static void waitingOff(RelativeLayout baffle) {
        baffle.setVisibility(View.GONE);
    }

    /*======================== 其他 ========================*/
    /** For the app's own broadcasts: from API 33 on the receiver is not exported, so other apps can't reach it. */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the two-argument overload is used.
            context.registerReceiver(receiver, filter);
        }
    }

    public static boolean isMobileNO(String mobile) {
        // The number must be eleven digits, starting with 1 and then 3 to 9: 13812345678 passes,
        // while 12812345678 and 1381234567 fail.
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 按 DateRangeEnum 的类型给出 {开始, 结束} 毫秒，-1 表示不限
     */
    public static long[] getTimeRangeByType(int type) {
        // months[i] is a boundary in months; type t runs from months[t] ago up to months[t-1] ago.
        int[] months = {0, 1, 3, 6, 12};// 各区间的起止月数
        long now = getServerTime();
        // Types outside 1 to 5 mean no range at all.
        if (type <= 0 || type > 5) {
            return new long[]{-1, -1};
        }
        if (type == 5) {
            // Type 5 is open at the start, so it covers everything older than twelve months.
            return new long[]{-1, monthsAgo(now, 12)};
        }
        // Type 2 gives {3 months ago, 1 month ago}, and type 1 gives {1 month ago, now}.
        return new long[]{monthsAgo(now, months[type]), monthsAgo(now, months[type - 1])};
    }

    private static long monthsAgo(long now, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Calendar keeps the day valid: going back one month from the 31st lands on the last day
        // of a 30-day month.
        c.add(Calendar.MONTH, -months);
        return c.getTimeInMillis();
    }

    /** 以服务器时间为准的当前时间 */
    public static long getServerTime() {
        // This is the device clock shifted by BLApp's deltatime; with a deltatime of 2000 the
        // result is two seconds ahead.
        return System.currentTimeMillis() + BLApp.getInstance().deltatime;
    }

    // 毫秒时间戳与时区无关
    public static long getGMT8Time() {
        return System.currentTimeMillis();
    }

    /** 水印：用户名 + 手机尾号 */
    public static String getWaterMarkText() {
        UserBean user = BLApp.getInstance().getSelfUser();
        if (user == null) {
            return "";
        }
        // Uses the name plus the last four phone digits, so phone 13812345678 gives name 5678. A
        // phone of four or fewer digits is used whole, and trim drops the trailing space when the
        // phone is empty.
        String phone = StringUtil.trim(user.phone);
        return (user.name + " " + (phone.length() > 4 ? phone.substring(phone.length() - 4) : phone)).trim();
    }

    /*======================== 配置 ========================*/
    public static UserBean getUserInConfig(Context context) {
        String json = new PropertiesConfig().loadConfig(context).getProperty(USERBEAN);
        // An empty entry gives null; otherwise fastjson rebuilds the UserBean.
        return StringUtil.isEmpty(json) ? null : JSON.parseObject(json, UserBean.class);
    }

    public static void setUserInConfig(Context context, UserBean user) {
        // A null user is stored as an empty string, which getUserInConfig reads back as null.
        new PropertiesConfig().saveProperty(context, USERBEAN, user == null ? "" : JSON.toJSONString(user));
    }

    public static boolean getPrivacyInConfig(Context context) {
        // Boolean.valueOf is true only for the text true in any case, so a missing key counts as
        // not agreed.
        return Boolean.valueOf(new PropertiesConfig().loadConfig(context).getProperty(AGREEPRIVACY));
    }

    public static void setPrivacyInConfig(Context context, boolean agree) {
        new PropertiesConfig().saveProperty(context, AGREEPRIVACY, agree + "");
    }

    /** 该用户是否首次在本机登录（首次需拉取全部最近会话） */
    public static boolean getNewInstallAppInConfig(Context context, String uid) {
        // Stored per uid, and a missing key defaults to true, so a user never seen on this device
        // counts as new.
        return Boolean.valueOf(new PropertiesConfig().loadConfig(context)
                .getProperty(NEW_INSTALL_APP + "_" + uid, "true"));
    }

    public static void setNewInstallAppConfig(Context context, String uid, boolean isNew) {
        // Saved as the text true or false, the form the getter parses.
        new PropertiesConfig().saveProperty(context, NEW_INSTALL_APP + "_" + uid, isNew + "");
    }
}
