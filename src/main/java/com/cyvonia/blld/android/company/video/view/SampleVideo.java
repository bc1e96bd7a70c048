/*
 * A video player view built on StandardGSYVideoPlayer that uses its own sample layout and can be
 * given a list of SwitchVideoModel sources. The list-based setUp overloads keep the whole list in
 * mUrlList and pass only the first entry's URL to the inherited single-URL setUp.
 */
package com.cyvonia.blld.android.company.video.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.video.model.SwitchVideoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SampleVideo extends StandardGSYVideoPlayer {

    //数据
    private List<SwitchVideoModel> mUrlList = new ArrayList<>();


    //资源切换类型
    private int mType = 0;

    //需要记住的当前播放位置
    private int mSourcePosition = 0;

    public SampleVideo(Context context) {
        super(context);
    }

    public SampleVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SampleVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    @Override
    protected void init(Context context) {
        // The inherited init runs before initView, so this class's own setup comes after the base
        // player's.
        super.init(context);
        initView();
    }

    /**
     * 支持切换分辨率播放
     *
     * @param url           数据
     * @param cacheWithPlay 是否需要缓存
     * @param title         title
     */
    public boolean setUp(List<SwitchVideoModel> url, boolean cacheWithPlay, Object... title) {
        // The list is stored before it is read, so an empty list is still kept in mUrlList even
        // though the next line then throws IndexOutOfBoundsException.
        mUrlList = url;
        return setUp(url.get(0).getUrl(), cacheWithPlay, title);
    }

    /**
     * 需要制定缓存地址的播放
     *
     * @param url
     * @param cacheWithPlay
     * @param cachePath     缓存的路径
     * @param title
     */
    public boolean setUp(List<SwitchVideoModel> url, boolean cacheWithPlay, File cachePath, Object... title) {
        // Same as the overload above, except the cache location is passed on as well; element 0 is
        // again the only source played at setup.
        mUrlList = url;
        return setUp(url.get(0).getUrl(), cacheWithPlay, cachePath, title);
    }

    private void initView() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.videoplayer_sample_video;
    }
}
