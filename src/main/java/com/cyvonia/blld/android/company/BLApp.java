/*
 * Acts as the process-wide application object. onCreate records the single instance and registers
 * a receiver for the "click_notice" broadcast. It then starts the IM client, the QbSdk web core,
 * CrashReport, the DCUniMPSDK mini-program runtime and a lifecycle monitor. Other code reaches
 * shared state through getInstance(), which returns null until onCreate has run. Most helpers
 * (request URLs, transfer controls, image workers and loaders, layout proportions, the signed-in
 * user) are built on first get and then reused. Database helpers are cached per id read from
 * getSelfUser(), and the user and project maps are filled from them when empty, so the clear
 * methods force fresh lookups.
 */
package com.cyvonia.blld.android.company;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.config.PropertiesConfig;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.core.IMClientManager;
import com.cyvonia.blld.android.company.module.chat.db.MsgRecentDbHelper;
import com.cyvonia.blld.android.company.module.chat.db.MsgRecordDbHelper;
import com.cyvonia.blld.android.company.module.chat.db.ProjectDbHelper;
import com.cyvonia.blld.android.company.module.chat.db.UserDbHelper;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.main.utils.LifecycleMonitor;
import com.cyvonia.blld.android.company.module.main.utils.RedDotUtil;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.picture.utils.CustfImageLoader;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.transfer.utils.DownFileRunnableControl;
import com.cyvonia.blld.android.company.transfer.utils.MultiFileUpControl;
import com.cyvonia.blld.android.company.transfer.utils.SimpleFileRunnableControl;
import com.cyvonia.blld.android.company.transfer.utils.SingleEsRunnableControl;
import com.cyvonia.blld.android.company.utils.ChatBeanCache;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Application类
 */
public class BLApp extends MultiDexApplication implements JsonConst {
	
	/**
	 * Set in onCreate and returned by getInstance(); it stays null until the framework has called
	 * onCreate.
	 */
	private static BLApp mApplication;
	public boolean isScreenOff;
	public boolean isPressHome;

    /**
     * Static cache of the signed-in user, filled from config on the first getSelfUser() call and
     * replaced and persisted by setSelfUser().
     */
    private static UserBean selfUser = null;
	/**
	 * Static cache built once by getProportion(); later calls return it without reading display
	 * metrics again.
	 */
	private static LayoutProportion proportion = null;
    /**
     * Starts as true because isHttps() returns true; setRequestBySSLClient can change it at run
     * time.
     */
    private boolean isRequestBySSLClient = isHttps();
    private long mExitTime = 0;
    /**当前视图*/
    private int currentViewIndex = -1;
    
    /**
     * Set to true only by NoticeClickReceiver; nothing in this class sets it back to false, so
     * after one notice click getIsClickNotice() keeps returning true for the rest of the process.
     */
    private boolean isClickNotice = false;
    public String pushId = null;//用来标识，是否从推送通知栏进入应用
    /**用来标识，被打开聊天的Id**/
    public String chatUserId = null;
    /**用来标识，被打开聊天的Type**/
    public String chatUserType = null;
    public long deltatime = 0;//手机时间和服务器时间差
    public boolean isDownloadingApk = false;
    /**用来标识应用是否前后台切换**/
    public boolean isInBg = false;

    /**
     * Built by RedDotUtil when the object is created; there is no setter, so getRedDotMap() always
     * hands out this same map and callers change it in place.
     */
    private HashMap<Integer, Integer> redDotMap = RedDotUtil.initRedDotMap();

    public static final String APP_NAME = "\u793a\u4f8b\u9502\u7535\u552e\u540e";

    /**
     * Public static switches, each starting as true; any code can flip them, and they return to
     * true only when the process starts again.
     */
    public static boolean  isResetPwd = true ,isScanQR = true, isChat = true , isService = true ,isDeviceList = true ,isMyProject = true ,isPurchase = true ,isRepair = true ,isMessage = true ,isPurchaseEdit = true , isRepairEdit = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the init calls below: initUniEnv passes BLApp.getInstance() to the SDK,
        // which would still be null without this assignment.
        mApplication = this;

		IntentFilter filter = new IntentFilter("click_notice");
		// Registers NoticeClickReceiver through Helper for the "click_notice" action, so that
		// broadcast is what marks isClickNotice.
		Helper.registerAppReceiver(this, new NoticeClickReceiver(), filter);

		//初始化IM SDK
        initIMSDK();
        initX5();

        //初始化错误收集器 腾讯云错误收集
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        initUniEnv();

        // Registers the lifecycle monitor last, after every SDK has been started.
        initWatchLifeCycle();
    }

    private void initUniEnv() {
        // Builds the config with the capsule button turned off for mini programs opened through
        // DCUniMPSDK.
        DCSDKInitConfig config = new DCSDKInitConfig
                .Builder()
                .setCapsule(false)
                .build();

        // The pre-init callback is empty, so onCreate neither waits for the result nor reacts to a
        // failed init.
        DCUniMPSDK.getInstance().initialize(BLApp.getInstance(), config, new DCUniMPSDK.IDCUNIMPPreInitCallback() {
            @Override
            public void onInitFinished(boolean result) {//初始化结果回调，一般情况下无需处理。
            }
        });
    }

    /**
     * 初始化即时通讯sdk
     */
    private void initIMSDK() {
        IMClientManager.getInstance(this).initMobileIMSDK();
    }

    public void initWatchLifeCycle(){
        LifecycleMonitor.getInstance().register(this);
    }

    public HashMap<Integer, Integer> getRedDotMap() {
        return redDotMap;
    }
    
    private void initX5() {
        // A null callback means the init result is not reported back to this class.
        QbSdk.initX5Environment(this, null);
        // 非wifi环境下也允许下载内核
        QbSdk.setDownloadWithoutWifi(true);
    }

    /**
     * Static, so the RequestURL built lazily by getRequestUrl() is shared and kept between calls.
     */
    private static RequestURL requestUrl = null;


    public RequestURL getRequestUrl() {
        // If the constructor throws, the stack trace is printed and null is returned; because the
        // field stays null, the next call tries to build it again.
        if (requestUrl == null) {
            try {
                requestUrl = new RequestURL();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return requestUrl;
    }

    // 单例模式中获取唯一的BLApp实例
    public static synchronized BLApp getInstance() {
        return mApplication;
    }

    public LayoutProportion getProportion() {
        if (proportion != null) {//不是第一次进入时，返回
            return proportion;
        }
        // On first use with a 1920x1080 screen and a 63-pixel status bar, this builds
        // LayoutProportion(1920, 1080, 63), height before width, and keeps it in the static field
        // for every later call.
        int mStatusHeight = getStatusHeight();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        setProportion(proportion = new LayoutProportion(dm.heightPixels, dm.widthPixels, mStatusHeight));
        return proportion;
    }

    public UserBean getSelfUser() {
        // Loaded from config through Helper only while the cache is null; if that load yields
        // null, the next call loads again.
        if (selfUser == null) {
            selfUser = Helper.getUserInConfig(this);
        }
        return selfUser;
    }

    // 保存对象
    public void setSelfUser(UserBean selfUser) {
        this.selfUser = selfUser;
        // Also writes the user to config, so a later process gets it back from getSelfUser().
        Helper.setUserInConfig(this, this.selfUser);
    }

    /*============================用户配置=======================*/
    @SuppressWarnings("deprecation")
    public void setAudoDownload(boolean audoDownload) {
        PropertiesConfig config = new PropertiesConfig();
        // Stored as the string "true" or "false" under the key that getAutoDownload() reads.
        config.saveProperty(this, "autodownload", audoDownload + "");
    }

    @SuppressWarnings("deprecation")
    public boolean getAutoDownload() {
        PropertiesConfig config = new PropertiesConfig();
        Properties pts = config.loadConfig(this);
        // Boolean.valueOf is true only for "true" in any letter case; a missing key gives null and
        // thus false, so auto-download is off until it is saved.
        return Boolean.valueOf(pts.getProperty("autodownload"));
    }

    /**
     * @return 状态栏高度，获取失败时为0
     * @Description:获取状态栏高度
     */
    public int getStatusHeight() {
        int statusHeight = 0;
        try {
            // Reads the internal status_bar_height dimension id by reflection on R$dimen, then
            // turns it into pixels; any failure on the way, such as the class or field not being
            // found, is swallowed and 0 is returned.
            Class<?> localClass = Class.forName("com.android.internal.R$dimen");
            Object localObject = localClass.newInstance();
            int resId = Integer.parseInt(localClass.getField("status_bar_height")
                    .get(localObject).toString());
            statusHeight = getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
        }
        return statusHeight;
    }

    public boolean getIsClickNotice() {
        return isClickNotice;
    }

    public long getmExitTime() {
        return mExitTime;
    }

    public void setmExitTime(long mExitTime) {
        this.mExitTime = mExitTime;
    }

    private DownFileRunnableControl mDownFileRunnableControl;

    /**
     * This and the three transfer controls below are each created on first request, and the same
     * instance is then returned; nothing here resets them.
     */
    public DownFileRunnableControl getDownFileRunnableControlInst() {
        if (mDownFileRunnableControl == null) {
            mDownFileRunnableControl = new DownFileRunnableControl();
        }
        return mDownFileRunnableControl;
    }

    private MultiFileUpControl mMultiFileUpControl;

    public MultiFileUpControl getMultiFileUpControlInst() {
        if (mMultiFileUpControl == null) {
            mMultiFileUpControl = new MultiFileUpControl();
        }
        return mMultiFileUpControl;
    }

    private SimpleFileRunnableControl mSimpleFileRunnableControl;

    public SimpleFileRunnableControl getSimpleFileRunnableControlInst() {
        if (mSimpleFileRunnableControl == null) {
            mSimpleFileRunnableControl = new SimpleFileRunnableControl();
        }

        return mSimpleFileRunnableControl;
    }

    private SingleEsRunnableControl mSingleEsRunnableControl;

    public SingleEsRunnableControl getSingleEsRunnableControlInst() {
        if (mSingleEsRunnableControl == null) {
            mSingleEsRunnableControl = new SingleEsRunnableControl();
        }

        return mSingleEsRunnableControl;
    }

    // 当前执行的异步任务
    private HashMap<String, Object> asyncTaskMap = new HashMap<String, Object>();

    /**
     * Replaces the whole map rather than merging, so getAsyncTaskMap() afterwards sees only the
     * caller's map.
     */
    public void setAsyncTaskMap(HashMap<String, Object> map) {
        asyncTaskMap = map;
    }

    public HashMap<String, Object> getAsyncTaskMap() {
        return asyncTaskMap;
    }

    public boolean isRequestBySSLClient() {
        return isRequestBySSLClient;
    }

    public void setRequestBySSLClient(boolean isRequestBySSLClient) {
        this.isRequestBySSLClient = isRequestBySSLClient;
    }

    private ImageWorker mImageWorker = null;
    public void setProportion(LayoutProportion proportion) {
        this.proportion = proportion;
    }

    public int getCurrentViewIndex() {
        return currentViewIndex;
    }

    public void setCurrentViewIndex(int currentViewIndex) {
        this.currentViewIndex = currentViewIndex;
    }

    public ImageWorker getImageWorkerObj() {
        if (mImageWorker == null) {
            mImageWorker = new ImageWorker(this);
        }

        return mImageWorker;
    }

    public void resetImageWorkerObj() {
        if (mImageWorker != null) {
            // Only changes the loading image on a worker that already exists; if none exists yet,
            // nothing happens and the next getImageWorkerObj() builds a fresh one.
            mImageWorker.setLoadingImage(R.drawable.empty_photo);
        }
    }

    private ImageWorker mAvatarImageWorker = null;

    /**
     * Kept apart from getImageWorkerObj(), so changes to the avatar worker, such as
     * resetImageWorkerObj() on the other one, do not affect it.
     */
    public ImageWorker getAvatarImageWorkerObj() {
        if (mAvatarImageWorker == null) {
            mAvatarImageWorker = new ImageWorker(this);
        }
        return mAvatarImageWorker;
    }

    /**
     * 获取配置中是否是使用调用的系统拍照功能
     *
     * @return
     */
    public boolean getConfigIsCustomCameraFailed() {
        // Defaults to "false" when the key is absent, so the custom camera counts as working until
        // setConfigIsCustomCameraFailed(true) has been saved.
        return Boolean.valueOf(new PropertiesConfig().loadConfig(this).getProperty("is_custom_camera_failed", "false"));
    }

    /**
     * 保存相机是否拍照失败
     *
     * @param failed
     */
    public void setConfigIsCustomCameraFailed(boolean failed) {
        new PropertiesConfig().saveProperty(this, "is_custom_camera_failed", failed + "");
    }

    private CustfImageLoader imageLoader;

    public CustfImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new CustfImageLoader(this);
        }
        return imageLoader;
    }

    /**
     * 获取当前连接wifi的BSSID
     */
    public String getWifiMac() {
        try {
            // Any exception, including a missing Wi-Fi service or null connection info, is caught
            // and gives null.
            WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info.getBSSID();
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Four caches keyed by user id; each getter below builds a helper for the current user on
     * first use and returns that same helper while the id stays the same, so each user gets
     * separate helpers.
     */
    private HashMap<String, MsgRecentDbHelper> msgRecentDBMap = new HashMap<String, MsgRecentDbHelper>();
    private HashMap<String, MsgRecordDbHelper> msgRecordDBMap = new HashMap<String, MsgRecordDbHelper>();
    private HashMap<String, UserDbHelper> userDBMap = new HashMap<String, UserDbHelper>();
    private HashMap<String, ProjectDbHelper> projectDBMap = new HashMap<String, ProjectDbHelper>();

    /**
     * 消息通讯明细
     *
     * @return
     */
    public synchronized MsgRecentDbHelper getMsgRecentDbHelper() {
        if (null == msgRecentDBMap) {
            msgRecentDBMap = new HashMap<String, MsgRecentDbHelper>();
        }
        // Needs a signed-in user: the id comes from getSelfUser(), so a null user makes this call
        // throw.
        String uid = BLApp.getInstance().getSelfUser().id;

        if (msgRecentDBMap.containsKey(uid)) {
            return msgRecentDBMap.get(uid);
        } else {
            MsgRecentDbHelper messageDbAdapter = new MsgRecentDbHelper(this, uid);
            msgRecentDBMap.put(uid, messageDbAdapter);
            return messageDbAdapter;
        }

    }

    public synchronized MsgRecordDbHelper getMsgRecordDbHelper() {
        if (null == msgRecordDBMap) {
            msgRecordDBMap = new HashMap<String, MsgRecordDbHelper>();
        }
        String uid = BLApp.getInstance().getSelfUser().id;

        if (msgRecordDBMap.containsKey(uid)) {
            return msgRecordDBMap.get(uid);
        } else {
            MsgRecordDbHelper messageDbAdapter = new MsgRecordDbHelper(this, uid);
            msgRecordDBMap.put(uid, messageDbAdapter);
            return messageDbAdapter;
        }

    }

    /**
     * 用户表
     * @return
     */
    public synchronized UserDbHelper getUserDbHelper() {
        if (null == userDBMap) {
            userDBMap = new HashMap<String, UserDbHelper>();
        }
        String uid = BLApp.getInstance().getSelfUser().id;

        if (userDBMap.containsKey(uid)) {
            return userDBMap.get(uid);
        } else {
            UserDbHelper userDbHelper = new UserDbHelper(this, uid);
            userDBMap.put(uid, userDbHelper);
            return userDbHelper;
        }

    }

    /**
     * 项目表
     * @return
     */
    public synchronized ProjectDbHelper getProjectDbHelper() {
        if (null == projectDBMap) {
            projectDBMap = new HashMap<String, ProjectDbHelper>();
        }
        String uid = BLApp.getInstance().getSelfUser().id;

        if (projectDBMap.containsKey(uid)) {
            return projectDBMap.get(uid);
        } else {
            ProjectDbHelper projectDbHelper = new ProjectDbHelper(this, uid);
            projectDBMap.put(uid, projectDbHelper);
            return projectDbHelper;
        }

    }

    /**
     * Drops the cached helpers and ChatBeanCache entries, so the next getter builds helpers for
     * whichever user getSelfUser() returns at that time.
     */
    public void clearDBMap() {
        if (null != msgRecordDBMap) {
            msgRecordDBMap.clear();
        }
        if (null != msgRecentDBMap) {
            msgRecentDBMap.clear();
        }
        if (null != userDBMap) {
            userDBMap.clear();
        }
        if (null != projectDBMap) {
            projectDBMap.clear();
        }
        ChatBeanCache.getInstance().clear();
    }

    /**
     * Public id-to-bean caches; when ids repeat, the last bean written wins.
     */
    public HashMap<String,UserBean> userMap = new HashMap<String,UserBean>();

    public HashMap<String,ProjectBean> projectMap = new HashMap<String,ProjectBean>();

    public void clearUserMap(){
        if (null != userMap){
            userMap.clear();
        }
    }

    public void clearProjectMap(){
        if (null != projectMap){
            projectMap.clear();
        }
    }

    /**
     * Adds to the existing map without clearing it, so beans from earlier lists stay unless a new
     * bean has the same id.
     */
    public void setUserMap(ArrayList<UserBean> userBeanList){
        for (UserBean u : userBeanList){
            userMap.put(u.id,u);
        }
    }

    public void setProjectMap(ArrayList<ProjectBean> projectBeanList){
        for (ProjectBean p : projectBeanList){
            projectMap.put(p.id,p);
        }
    }

    public HashMap<String,UserBean> getUserMap(){
        // Loads from the current user's UserDbHelper only when the map is empty; after
        // clearUserMap() the next call reloads, but a map with any entries is returned as is, even
        // if the database holds more.
        if (userMap.size() <= 0){
            ArrayList<UserBean> userBeans = getUserDbHelper().getUsers();
            for (UserBean u : userBeans){
                userMap.put(u.id,u);
            }
        }

        return userMap;
    }

    public HashMap<String,ProjectBean> getProjectMap(){
        // Same rule as getUserMap(): the map is filled from ProjectDbHelper only when empty, for
        // example after clearProjectMap().
        if (projectMap.size() <= 0){
            ArrayList<ProjectBean> projectBeans = getProjectDbHelper().getProjects();
            for (ProjectBean p : projectBeans){
                projectMap.put(p.id,p);
            }
        }

        return projectMap;
    }

    private class NoticeClickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any intent that reaches this receiver sets the flag; its action extras and data are
			// not read.
			isClickNotice = true;		
		}
    	
    }

    private boolean isHttps(){
	    // Returns a constant; in this class it is only called once, while isRequestBySSLClient is
	    // initialised.
	    return true;
    }
}
