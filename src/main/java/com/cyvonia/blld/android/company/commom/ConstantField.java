/*
 * Holds shared int and String constants: progress directions, file states, screen and
 * photo-capture codes, list filters, request results and settings keys. As interface fields they
 * are compile-time constants that callers inline, so a changed value reaches them only after
 * recompiling. Several screen codes share a value, such as MAIN and SCAN at 0, so a switch on the
 * number alone cannot tell those names apart.
 */
package com.cyvonia.blld.android.company.commom;

/**
 * 字段传递Constant
 */
public interface ConstantField {
    /**
     * 上传类型
     */
    int
            UPLOAD_SUCCESS = 100,
            UPLOAD_FAIL = 101;

    String
            UPLOAD_FAIL_STR = "上传失败",
            UPLOAD_CANCEL_STR = "取消上传";

    int UPLOAD_DIRECTION = 0; // 上传进度
    int DOWNLOAD_DIRECTION = 1; // 下载进度
    /*
       * 界面类型
       * */
    int
            LIMIT_DEFAULT = 20,
            MAIN = 0,
            SCAN = 0,
            PRODUCTION_LINE = 1,
            DEVICELIST = 1,
            PURCHASE = 5,
            MESSAGE = 2,
            MY = 3,
            MY_FAMILY = 2,
            SERVICE = 7,
            REPAIR = 4,
            CHAT = 6, // 聊天界面
            CREPAIR = 5, // 拍摄维修照片
            CPURCHASE = 7,// 拍摄采购照片
            CCHAT = 8,// 拍摄聊天照片
            MYPROJECT = 3,
            SCANREPAIR = 4,
            SCANPURCHASE = 6,
            RESETPWD = 8,
            STAFFMGR = 9,
            REPAIREDIT = 9,
            ROLEPER = 10,
            PURCHASEEDIT = 10;

    /**
     * Same value as REQUEST_SUCCES below, so either name matches a result of 0.
     */
    int

            SUCCESS = 0;//成功
    /*
   *消息类型
   * */
    int
            TYPE_MESSAGE_ALL = 0;
    int
            TYPE_MESSAGE_TODO = 1;
    /*
    *用品获取
    * */
    int
            TYPE_SUPPORT_ALL = 0,
            TYPE_SUPPORT_REPAIR = 1,
            TYPE_SUPPORT_PURCHASE = 2;
    /*
        *维修记录
        * */
    int
            TYPE_REPAIR_ALL = 0;
    /**
     * Together with TYPE_REPAIR_ALL these run from 0 through 4 without gaps, so they fit as
     * indices into a five-entry array or tab list.
     */
    int
            TYPE_REPAIR_TODO = 1,
            TYPE_REPAIR_HANDLING = 2,
            TYPE_REPAIR_HANDLED = 3,
            TYPE_REPAIR_NOT_APPRAISE = 4;

    /**
     * 1024 * 1024 * 10 is 10,485,760 bytes, well under the int limit of 2,147,483,647.
     */
    int
            FILE_LENGHT_10M = 1024 * 1024 * 10;// 10M
    /**
     * 100 is also UPLOAD_SUCCESS and FunctionConstant.SHOW_PIC, so a check on 100 matches all
     * three names.
     */
    int SHOW_PIC = 100;
    String
            SIMPLE_DATA = "simple_data";
    String
            CUSTOMRESETPWD = "customresetpwd";

    String NEW_INSTALL_APP = "new_install_app";

    /**
     * The values do not follow declaration order: voice is 0, keyboard 1 and send 2.
     */
    int
            KEYBOARD_BTN_STATUS = 1,
            VOICE_BTN_STATUS = 0,// 语言按钮
            SEND_BTN_STATUS = 2;// 发送按钮

    int
            SHOW_BAFFLE = 0,
            HIDE_BAFFLE = 1;

    // 30天提醒保养
    int MAINTEN_TIP_RANGE = 30;

    String IS_REQUEST_BADGE = "is_request_badge";

    /**
     * 小红点
     */
    int
            REDDOT_REPAIR = 0,
            REDDOT_PURCHASE = 1,
            REDDOT_MESSAGE = 2,
            REDDOT_CHAT = 3;

    /**
     * 文件上传状态
     */
    int
            FILE_UPLOAD_DEFAULT = 0,
            FILE_UPLOAD_INPROGRESS = 1,
            FILE_UPLOAD_SUCCESS = 2,
            FILE_UPLOAD_FAIL = 3,
            FILE_UPLOAD_CANCEL = 7, // 取消上传
            FILE_UPLOAD_WAITING = 6; // 处于等待上传的状态

    /**
     * 文件下载状态
     */
    int
            FILE_DOWNLOAD_SUCCESS = 4,
            FILE_DOWNLOAD_FAIL = 9,
            FILE_NOT_DOWNLOAD = 5,
            FILE_DOWNLOAD_CANCEL = 8, //取消下载
            FILE_DOWNLOAD_INPROGRESS = 12,// 正在下载
            FILE_DOWNLOAD_WAITING = 13; // 处于等待下载的状态

    /**
     * Upload states (0-3, 6, 7), download states (4, 5, 8, 9, 12, 13) and this 10 never collide,
     * so one status int can carry any of them.
     */
    int FILE_MD5_FAIL = 10; // 校验失败

    int
            TYPE_PICTURE = 0,
            TYPE_VIDEO = 1;

    /**
     * 请求返回
     */
    int
            REQUEST_SUCCES = 0,
            REQUEST_ERROR = 101,
            REQUEST_CANCEL = 102,
            REQUEST_NEED_BIND = 9702;

    /**
     * 项目管理员相关配置
     */
    int
            PROJSET = 11;

    /**
     * 配置信息相关字段
     * */
    String
            USERBEAN = "userbean",
            AUTODOWNLOAD = "autodownload",
            FUNCTION = "function",
            SYSTEMCONFIG = "systemconfig",
            TOKEN = "token",
            ISSCANADD = "isscanadd",
            ISFROMSCAN = "isfromscan",
            ISDEVICEBIND = "isdevicebind";
    /**
     * Here repair is 0 and purchase is 1, unlike TYPE_SUPPORT_REPAIR (1) and TYPE_SUPPORT_PURCHASE
     * (2), so the two sets are not interchangeable.
     */
    int
            BILL_TYPE_PURCHASE = 1,
            BILL_TYPE_REPAIR = 0;

    int NOTIFICATION_NO               = 0;

    /**系统配置信息相关字段*/
    String
            BLLDCOM_CHANNELID = "blldcom_channelid",
            BLLDCOM_CHANNELNAME = "blldcom_channelname",
            AGREEPRIVACY = "agreeprivacy",
            WATERMARKTEXT = "watermarktext";

}
