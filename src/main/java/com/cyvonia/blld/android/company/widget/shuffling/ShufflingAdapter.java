/*
 * Feeds a ViewPager with one page per PicInfo entry: each page inflates a layout, sizes the entry
 * from the cached screen proportion and loads its image through the supplied ImageWorker. Entries
 * with mediaType 1 show a play icon and a formatted duration, and load a thumbnail; all other
 * entries hide both views and load the entry itself. Tapping a page's image opens
 * MediaGalleryActivity with the whole list and the tapped position. setData swaps in a new list,
 * and because getItemPosition returns POSITION_NONE, the pager then rebuilds every page instead of
 * reusing old ones.
 */
package com.cyvonia.blld.android.company.widget.shuffling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.view.RoundImageView;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.video.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ShufflingAdapter extends PagerAdapter {

    private static final String TAG = "ShufflingAdapter";
    /**
     * Backing list for the pages; the constructor replaces this initial empty list with its
     * argument, so it can be null, in which case getCount reports 0.
     */
    private ArrayList<PicInfo> picInfoList = new ArrayList<>();
    private Context mContext;
    private LayoutProportion proportion;

    private ImageWorker mImageWorker;

    private View mCurrentView;

    public ShufflingAdapter(Context mContext, ArrayList<PicInfo> picInfoList, ImageWorker worker) {
        this.picInfoList = picInfoList;
        this.mContext = mContext;
        this.mImageWorker = worker;
        // Screen size is read once here and reused for every page built later.
        proportion = BLApp.getInstance().getProportion();

    }

    @Override
    public int getCount() {
        if (picInfoList != null) {
            return picInfoList.size();
        }
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Not attached on inflate because the view is added to the container explicitly below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.shuffling_pager_item, container, false);
        RoundImageView imageView = (RoundImageView)view.findViewById(R.id.imageview);
        ImageView playView = (ImageView)view.findViewById(R.id.img_play);
        TextView durationTextView = (TextView)view.findViewById(R.id.duration_tv);
        if (picInfoList.size() > 0) {
            PicInfo info = picInfoList.get(position);
         if (info != null) {
             // Example: on a 1080x1920 screen this sets width 540 and height (int)(0.3 * 1920) =
             // 576, written into the list's own PicInfo object.
             info.width = proportion.screenW / 2;
             info.height = (int)(0.3 * proportion.screenH);
             // The listener keeps this page's position so the gallery opens at the tapped entry.
             imageView.setOnClickListener(new ImgClick(position));
             if(info.mediaType == 1){
                 playView.setVisibility(View.VISIBLE);
                 durationTextView.setVisibility(View.VISIBLE);
                 durationTextView.setText(CommonUtil.stringForTime(info.duration));
                 // A non-empty thumbPath is loaded directly; otherwise the worker loads from the
                 // PicInfo returned by getVideoThumbPicInfo.
                 if (StringUtil.isNotEmpty(info.thumbPath)) {
                     mImageWorker.loadImage(info.thumbPath, imageView);
                 }else {
                     mImageWorker.loadImage(position, info.getVideoThumbPicInfo(), imageView, null, "small", null);
                 }
             }else {
                 playView.setVisibility(View.GONE);
                 durationTextView.setVisibility(View.GONE);
                 mImageWorker.loadImage(position, info, imageView, null, "small", null);
             }
         }
        }
        // The page view itself is returned as the key that isViewFromObject matches by identity.
        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (View)object;
    }

    class ImgClick implements View.OnClickListener {

        int position;

        public ImgClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, MediaGalleryActivity.class);
            intent.putExtra("needdelete", false);
            // Sends the full list, with offset as the index of the tapped entry inside it.
            intent.putExtra("list", picInfoList);
            intent.putExtra("offset", position);
            ((Activity)mContext).startActivity(intent);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "destroyItem " + position);
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        Log.d(TAG, "isViewFromObject  " + (arg0 == arg1));
        return arg0 == (arg1);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager destroy and re-create every page on
        // notifyDataSetChanged, so new data from setData appears even at unchanged positions.
        return POSITION_NONE;
    }

    public void setData(List<PicInfo> list) {
        // Copies into a fresh list, so later changes to the caller's list do not reach the pages;
        // a null argument makes addAll throw.
        picInfoList = new ArrayList<>();
        picInfoList.addAll(list);
        this.notifyDataSetChanged();
    }

    /**
     * Same count as getCount, including 0 for a null list.
     */
    public int getDataRealSize() {
        if (picInfoList != null) {
            return (picInfoList.size());
        } else {
            return 0;
        }
    }

}
