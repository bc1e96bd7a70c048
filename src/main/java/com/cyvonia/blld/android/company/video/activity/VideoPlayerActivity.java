/*
 * Plays one video, passed as a PicInfo extra, in a full-screen SampleVideo player. The source is
 * chosen in order: the item's local path if that file exists, then a cached MP4 named from the
 * file id in the image directory, otherwise a download URL requested from the server and played
 * when GetUrlHandler receives it on the main thread. The thumbnail is resolved the same way, from
 * thumbPath or from a file named after the thumb id. initPlayer configures the player and then
 * hands off to initTransition, which starts playback at once or when the shared-element enter
 * transition ends. Back first leaves landscape full screen, then releases all players and closes.
 */
package com.cyvonia.blld.android.company.video.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.file.task.GetDownloadUrlTask;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.video.GSYVideoPlayer;
import com.cyvonia.blld.android.company.video.listener.OnTransitionListener;
import com.cyvonia.blld.android.company.video.utils.OrientationUtils;
import com.cyvonia.blld.android.company.video.view.SampleVideo;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class VideoPlayerActivity extends BaseWatcherActivity implements JsonConst, ConstantField {
    private SampleVideo videoPlayer;
    OrientationUtils orientationUtils;
    private PicInfo videoBean;
    private String videoThumbPath;

    private ProgressDialog pd;
    private String videoLocalPath;
    private String shareTitle;
    private String shareContent;
    private boolean isShareToTimeline;
    private BLApp app;
    private RelativeLayout bafferLay;
    private TextView progresstv;
    public static final int INTERVAL = 1 * 1000;

    private String recordId;

    /**
     * Set from the TRANSITION extra; only then, and only on Lollipop or later, is a shared-element
     * transition used.
     */
    private boolean isTransition;
    /**
     * Set once the enter animation has finished, so initTransition can start playback directly
     * instead of waiting on a listener.
     */
    private boolean transitionEnded;
    private Transition transition;
    public static final String TRANSITION = "TRANSITION";
    public static final String FILE = "file";
    public static final String IMG_TRANSITION = "IMG_TRANSITION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        Helper.getPermission(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, null);
        app = BLApp.getInstance();
        isTransition = getIntent().getBooleanExtra(TRANSITION, false);
        videoPlayer = (SampleVideo) findViewById(R.id.video_player);
        bafferLay = (RelativeLayout) findViewById(R.id.play_baffer_lay);
        // Starting thumbnail from the "thumb" extra; initVideoUrl may replace it with a path taken
        // from the item.
        videoThumbPath = getIntent().getStringExtra("thumb");
        videoBean = (PicInfo) getIntent().getSerializableExtra(FILE);
        recordId = getIntent().getStringExtra("record");
        // Inflated without a parent and added to bafferLay by hand; progresstv keeps a handle to
        // its waiting text.
        View v = LayoutInflater.from(this).inflate(R.layout.baffle_plate, null);
        progresstv = (TextView) v.findViewById(R.id.tv_baffle_waiting);
        bafferLay.addView(v);
        // Without the item there is nothing to play, so the user is told and the screen closes.
        if (videoBean != null) {
            initVideoUrl();
        } else {
            T.showShort(this, "视频播放出现错误，请重启软件刷新后重试");
            finish();
        }
    }

    private void initVideoUrl() {
        videoLocalPath = videoBean.getPath();

        // The item's own thumbnail wins; the cover derived from thumbId is used only if that file
        // exists, and it is stored back on the item.
        if (!TextUtils.isEmpty(videoBean.thumbPath)) {
            videoThumbPath = videoBean.thumbPath;
        } else {
            // 如果缩略图不存在 检测 视频封面 ID
            String thumbPath = FileUtils
                    .getImagePath()
                    + File.separator
                    + ImageUtils
                    .getCamSuffixPicName(videoBean.thumbId);
            if (FileUtils.fileExist(thumbPath)) {
                videoBean.thumbPath = thumbPath;
                videoThumbPath = videoBean.thumbPath;
            }
        }
        // A local file that exists is played directly, with no network request.
        if (StringUtil.isNotEmpty(videoLocalPath) && FileUtils.fileExist(videoLocalPath)) {
            initPlayer(false, videoLocalPath);//初始化播放器
        } else {
            // 查看有没有 缓存
            if (StringUtil.isNotEmpty(videoBean.getFileId())) {
                String mp4Path = FileUtils.getImagePath()
                        + File.separator
                        + ImageUtils
                        .getMP4SuffixPicName(videoBean.getFileId());
                if (FileUtils.fileExist(mp4Path)) {
                    initPlayer(false, mp4Path);//初始化播放器
                } else {
                    // Neither local nor cached copy exists, so the URL is fetched and playback
                    // starts later from GetUrlHandler.
                    downloadUrl(videoBean);
                }
            }
        }
    }


    //视频下载地址
    private void downloadUrl(PicInfo picInfo) {
        try {
            // The handler holds the item so a failure can clear the task entry keyed by its file
            // id.
            GetUrlHandler handler = new GetUrlHandler(picInfo);
            GetDownloadUrlTask absTask = new GetDownloadUrlTask(
                    BLApp.getInstance(), handler, null, null);

            HttpPost httpPost = new HttpPost(BLApp.getInstance()
                    .getRequestUrl()
                    .req(RequestURL.Path.DownloadFileUrl));
            JSONObject json = new JSONObject();
            // Request body is the JSON object {"fileid": <id>}, sent as UTF-8.
            json.put("fileid", picInfo.getFileId());
            httpPost.setEntity(new StringEntity(json.toString(), "utf-8"));
            // Runs on the shared thread pool; an error while building the request is only printed,
            // so the screen stays without a source.
            absTask.executeOnExecutor(
                    ThreadUtilUnlimited.getThreadPoolExecutor(),
                    new HttpJson(httpPost));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //播放视频
    private void initPlayer(boolean cacheWithPlay, String path) {
        // Caching is off, the cache directory is the image directory, and the title is empty.
        videoPlayer.setUp(path, cacheWithPlay, new File(FileUtils.getImagePath()), "");
        if (!TextUtils.isEmpty(videoThumbPath)) {
            ImageView imageView = new ImageView(this);
            // decodeFile gives null for a missing or unreadable file, and then no thumbnail is
            // set.
            Bitmap bmp = BitmapFactory.decodeFile(videoThumbPath);
            if (bmp != null) {
                // The bitmap is turned by the degree ImageUtils reports for the file, so the cover
                // matches the video's orientation.
                int mDegree = ImageUtils.getBitmapDegree(videoThumbPath);
                bmp = ImageUtils.rotateBitmapByDegree(bmp, mDegree);
                try {
                    imageView.setImageBitmap(bmp);
                    videoPlayer.setThumbImageView(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        videoPlayer.getRlOperate().setVisibility(View.GONE);
        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        //设置返回按键功能
        videoPlayer.getBackButton().setVisibility(View.VISIBLE);
        //外部辅助的旋转，帮助全屏
        orientationUtils = new OrientationUtils(this, videoPlayer);

        //设置全屏按键功能
        videoPlayer.getFullscreenButton().setVisibility(View.GONE);
        videoPlayer.setIsTouchWiget(true);

        //设置返回按键功能
        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Called last so the player is fully set up before playback can begin.
        initTransition();
    }


    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // orientationUtils is null when initPlayer never ran, for example while the URL request
        // was still pending.
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        videoPlayer.release();

    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        transitionEnded = true;
    }

    @Override
    public void onBackPressed() {
        //先返回正常状态
        if (orientationUtils != null && (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
            videoPlayer.getFullscreenButton().performClick();
            return;
        }
        //释放所有
        videoPlayer.setStandardVideoAllCallBack(null);
        GSYVideoPlayer.releaseAllVideos();
        // With a transition, super.onBackPressed plays the reverse shared-element animation;
        // otherwise the screen finishes with a fade.
        if (isTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onBackPressed();
        } else {
            finish();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }

    }

    private void initTransition() {

        if (isTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Playback starts immediately if the enter animation is already over or no
            // shared-element transition exists; otherwise the listener starts it when the
            // transition ends.
            postponeEnterTransition();
            videoPlayer.setTransitionName(IMG_TRANSITION);
            if (transitionEnded || !this.addTransitionListener()) {
                videoPlayer.startPlayLogic();
            }
            startPostponedEnterTransition();
        } else {
            videoPlayer.startPlayLogic();
        }
    }

    /**
     * Returns true only when a shared-element enter transition exists and a listener was added to
     * it.
     */
    private boolean addTransitionListener() {
        transition = getWindow().getSharedElementEnterTransition();

        if (transition != null) {

            transition.addListener(new OnTransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    super.onTransitionEnd(transition);
                    videoPlayer.startPlayLogic();
                    // The listener removes itself so playback is started only once.
                    transition.removeListener(this);
                }
            });

            return true;
        }

        return false;
    }

    private class GetUrlHandler extends Handler {
        private PicInfo picInfo;

        public GetUrlHandler(PicInfo picInfo) {
            // Bound to the main looper so initPlayer and the view changes run on the UI thread.
            super(getMainLooper());
            this.picInfo = picInfo;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The result carries a Bundle whose "extra_url" value is given to initPlayer as
                // the play path.
                case 0:
                    if (msg.obj != null && msg.obj instanceof Bundle) {
                        Bundle b = (Bundle) msg.obj;
                        String url = b.getString("extra_url");
                        initPlayer(false, url);
                    }
                    break;
                // For codes 101 and 9702 nothing plays; the entry keyed by path name, "_" and file
                // id, for example "DownloadFileUrl_abc", is removed from the app's task map.
                case 101:
                case 9702:
                    app.getAsyncTaskMap().remove(
                            RequestURL.Path.DownloadFileUrl.name() + "_"
                                    + picInfo.getFileId());
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
