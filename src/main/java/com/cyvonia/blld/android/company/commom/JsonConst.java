/*
 * Names the string keys used for JSON fields and other keyed data across the app, plus one dotted
 * action string. As interface fields they are compile-time constants inlined by callers, so
 * renaming a field affects only source, while changing a value changes the key each caller reads
 * or writes once rebuilt. Several names hold the same string, so two constants can address one
 * key.
 */
package com.cyvonia.blld.android.company.commom;

/**
 * JSON字段Constant
 */
public interface JsonConst {
  String USERNAME = "username";
  /**
   * Distinct from the "pwd" of PWD; keys match exactly, so one cannot stand in for the other.
   */
  String PASSWORD = "password";
  String PWD = "pwd";
  String VERIFYCODE = "verifycode";
  String RETCODE = "retcode";
  String MSG = "msg";
  String MSGID = "msgid";
  String PROJECTS = "projects";
  String PROJECTID = "projectid";
  String SEARCH = "search";
  String COUNT = "count";
  String LIMIT = "limit";
  String OFFSET = "offset";
  String BILL = "bill";
  String BILLID = "billid";
  String BILLNUM = "billnum";
  String AVAILABLE_TIME = "available_time";
  String STATE = "state";
  String PROJECTNAME = "projectname";
  String FUNCCODE = "funccode";
  String APP = "app";
  String CODE = "code";
  String CUSTOMER = "customer";
  String PROJECTCODE = "projectcode";
  String PROJECT = "project";
  String LOCATION = "location";
  String LOCNUMBER = "locnumber";
  String LIST = "list";
  String DEVICEID = "deviceid";
  String SPOTMEDIA = "spotmedia";
  String SATISFACTION = "satisfaction";
    String METHOD = "method";
    /**
     * COUNTS is "counts", a different key from the "count" of COUNT.
     */
    String COUNTS = "counts";
    String DEVICENAME = "devicename";
    String QRCODE = "qrcode";
    String MANUFACTURER = "manufacturer";
    String MODEL = "model";
    String RECEPTIONTIME = "receptiontime";
    String PRODUCINGDATE = "producingdate";
    String SCRAPDATE = "scrapdate";
    String CONTACT = "contact";
    String PRODLINE = "prodline";
    String PRODLINEID = "prodlineid";
    /**
     * RedirctConst.ID has the same "id" value.
     */
    String ID = "id";
    String NAME = "name";
    String PHONE = "phone";
    String DEVICEINFO = "deviceinfo";
    String EXPLANATION = "explanation";
    String MAINTAINCYCLE = "maintaincycle";
    String MAINTAINDATE = "maintaindate";
    String WARRANTY = "warranty";
    String BOOKNUMBER = "booknumber";
    String PATH = "path";
    String THUMB = "thumb";
    /**
     * The value "thumbpath" differs from the "thumb" of THUMB, so the two name separate fields.
     */
    String THUMB_PATH = "thumbpath";
    /**
     * Same "type" string as JK_TYPE and RedirctConst.NOTIFICATION_TYPE.
     */
    String TYPE = "type";
    String THREADID = "threadid";
    String DEVICES = "devices";
    String PURCHASES = "purchases";
    String CUT = "cut";
    /**
     * Unlike its neighbours this is a dotted, namespaced string, shaped like a broadcast action
     * rather than a field key.
     */
    String ACTION = "com.cyvonia.action.broadcast";
    String ISPUSH = "ispush";
    /**
     * The value is camelCase "pushType"; keys are case-sensitive, so "pushtype" would not match.
     */
    String PUSH_TYPE = "pushType";
    String PROJECTIDS = "projectids";
    String PURCHASEBEAN = "purchasebean";
    String REPAIRBEAN = "repairbean";
    String IDS = "ids";
    String FLOWS = "flows";
    String LENGTH = "length";
    String DEVICE = "device";
    String SIZE = "size";
    String NEEDPRODLINE = "needprodline";
    String NEEDCOMPANY = "needcompany";
    String KIND = "kind";
    String TITLE = "title";
    String CONTENT = "content";
    String CHATMESSAGE = "chatmessage";
    String MESSAGES = "messages";
    String HASMORE = "hasmore";
    String TEXT = "text";
    String VOICE = "voice";
    String TIME = "time";
    /**
     * CREATE_TIME is "createtime", a separate key from the "time" of TIME.
     */
    String CREATE_TIME = "createtime";
    String DESC = "desc";
    String POS = "pos";
    String SEARCHSTR = "searchstr";
    String DEVICEIMGS = "deviceimgs";
    String TEXTURE = "texture";
    String BRAND = "brand";
    String THICKNESS = "thickness";
    String PICTURES = "pictures";
    String PICNAME = "picname";
    String SHARE = "share";
    /**
     * IS_SHARE is "isShare" while SHARE is "share"; the capital S matters.
     */
    String IS_SHARE = "isShare";
    String SELECT = "select";
    String FROM = "from";
    String TO = "to";
    String FILE = "file";
    String FILES = "files";
    /**
     * The value is "extra_file_bean", not "filebean".
     */
    String FILEBEAN = "extra_file_bean";
    String AUTH = "auth";
    String LISTEN = "listen";
    String HEIGHT = "height";
    String WIDTH = "width";
    String ISVIDEOTHUMB = "isvideothumb";
    /**
     * "company" and the "companyid" of COMPANYID are separate keys; COMPANYNAME and COMPANYADDRESS
     * add two more.
     */
    String COMPANY = "company";
    String CONFIG = "config";
    String PRIVACYURL = "privacyurl";
    String READ = "read";
    String USERTYPE = "usertype";
    String HASCOUNT = "hascount";
    String OLDPASSWORD = "oldpassword";
    String NICKNAME = "nickname";
    String DESCRIPTION = "description";
    String SUMMARY = "summary";
    String REMIND = "remind";
    String REMARK = "remark";
    String APPRAISE = "appraise";
    String CAPACITY = "capacity";
    String TECPARAM = "tecparam";
    String COMPANYNAME = "companyname";
    String COMPANYADDRESS = "companyaddress";
    String MAINTENANCEDAY = "maintenanceday";
    String MAINTENANCETITLE = "maintenancetitle";
    String MAINTENANCETIP = "maintenancetip";
    String USERS = "users";
    String USERID = "userid";
    String STARTTIME = "starttime";
    String ENDTIME = "endtime";
    String QUALITY = "quality";
    String VIDEOID = "videoid";
    String DIRECTION = "direction";
    String VIDEO = "video";
    String HEADS = "heads";
    String SUPERVISORS = "supervisors";
    String TYPES = "types";
    String PRODLINES = "prodlines";
    String HEADFILEID = "headfileid";
    String OPINION = "opinion";
    String URL = "url";
    /**
     * Both REQESTURL values carry an "s_" prefix that the plain URL key lacks.
     */
    String REQESTURL_IDENTITY = "s_identity";
    String REQESTURL_URL = "s_url";
    String SRVRECV = "srvrecv";
    String SRVSEND = "srvsend";
    String COMPANYID = "companyid";
    String IS_YUN = "isyun";
    String MEDIA = "media";
    String BODY = "body";
    String POSITION = "position";
    String TENANT = "tenant";
    String NEWID = "newid";
    String ISFORCEALTERPWD = "isforcealterpwd";
    String NEW = "new";
    String OLD = "old";
    String ISDEAL = "isdeal";
    String UNREADCOUNT = "unreadcount";
    String POST = "post";
    String IMMEDIATE = "immediate";
    /**
     * The value is "orifilename", distinct from the "filename" of FILE_NAME.
     */
    String ORI_NAME = "orifilename";
    String OSSID = "ossid";
    String FILE_ID = "fileid";
    /**
     * MD5_2 holds plain "md5"; the suffix is not part of the key.
     */
    String MD5_2 = "md5";
    String MUTE = "mute";
    /**
     * FILE_PROGRESS is "file_progress" while PROGRESS is plain "progress"; both exist as separate
     * keys.
     */
    String FILE_PROGRESS = "file_progress";
    String PROGRESS = "progress";
    /**
     * The key is "status", not "file_status" as the name might suggest.
     */
    String FILE_STATUS = "status";
    String SHOW_RIGHT_BTN = "show_right_btn";
    String UPLOAD_IMG_FLAG = "uploadImgFlag";
    String FILE_NAME = "filename";
    String LFIT = "lfit";
    String W = "w";
    String M = "m";
    /**
     * PIC_INDEX ("picIndex") and IS_FROM_MY_SHARE_ACTIVITY ("isFromMyShareFile") are camelCase,
     * and the value of the latter does not match its name.
     */
    String PIC_INDEX = "picIndex";
    String IS_FROM_MY_SHARE_ACTIVITY = "isFromMyShareFile";
    String H = "h";
    String IS_CUSTOM_CAMERA_FAILED = "is_custom_camera_failed";
    String DELETE_IMG = "deleteImg";
    String IS_RECENT = "isrecent";
    String FILL = "fill";
    String WORKSTATE = "workstate";
    String WORKTITLE = "worktitle";
    String WORKDAY = "workday";
    String WORKSHOP = "workshop";
    String WORKSHOPID = "workshopid";
    String RECORDMEDIA = "recordmedia";
    /**
     * The value is "show_del_btn", shaped like the "show_right_btn" of SHOW_RIGHT_BTN.
     */
    String SHOW_DEL = "show_del_btn";
    String DOCUMENTS = "documents";
    /**
     * Several JK_ keys repeat plain ones: JK_PICNAME, JK_UPLOADTIME, JK_RECORDID and JK_TYPE equal
     * PICNAME, UPLOADTIME, RECORDID and TYPE, and JK_FUNCTION equals ConstantField.FUNCTION.
     */
    String JK_PICNAME = "picname";
    String JK_UPLOADTIME = "uploadtime";
    /**
     * Maps to "msg", the same key as MSG, not to "explanation"; JSON_EXPLANATION and EXPLANATION
     * hold that one.
     */
    String JK_EXPLANATION = "msg";
    String JK_IMMOBILIZE = "immobilize";
    String JK_RECORDID = "recordid";
    String JK_STAFFID = "staffid";
    String JK_TENANTID = "tenantid";
    String JK_FUNCTION = "function";
    String JK_FACEIDENTIFY = "faceidentify";
    String JK_TYPE = "type";
    String JK_DW = "dw";
    String JK_DH = "dh";
    String RECORD = "record";
    String RECORDID = "recordid";
    String UPLOADTIME = "uploadtime";
    String HARDWARE = "hardware";
    String MOBILEOS = "mobileos";
    String ANDROIDVERSION = "androidversion";
    String VERSIONNO = "versionno";
    String VERSIONNAME = "versionname";
    String UPDATEURL = "updateurl";
    String JSON_EXPLANATION = "explanation";
    /**
     * A camelCase value, like IS_SHARE and WAIT_DOWNLOAD_FILE, unlike the mostly lowercase keys
     * around it.
     */
    String LAST_ACTIVITY = "lastActivity";
    String LAST_TENANT = "last_tenant";
    /**
     * Same "notification" string as RedirctConst.INTNET_NOTIFICATION.
     */
    String INTNET_NOTIFICATION = "notification";
    /**
     * One declaration defines three keys; VERSION_2 holds plain "version".
     */
    String
            CSTAFFID = "cstaffid",

    NEEDDELETE = "needdelete",

    VERSION_2 = "version";

    String DATA = "data";

    String MAINTENANCESTATE = "maintenancestate";
    String SELFID = "selfid";

    String WAIT_DOWNLOAD_FILE = "waitDownloadFile";

    /**
     * CLTSEND is a separate key from SRVSEND and SRVRECV, which are declared with the URL keys.
     */
    String CLTSEND = "cltsend";

    /**intent本地推送相关**/
    String BROADCAST_DIRECTION              = "broadcast_direction";

}
