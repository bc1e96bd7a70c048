/*
 * ViewPager adapter over a PicInfo list that builds each page from media_gallery_item and chooses
 * a video or a photo page by mediaType. Video pages show the play icon and the cover, and start
 * VideoPlayerActivity with the PicInfo and its thumbPath. Photo pages get pinch zoom through
 * PhotoViewAttacher. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds
 * every page; setPrimaryItem records the page on screen so the owner can read it back.
 */
package com.cyvonia.blld.android.company.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.photoview.PhotoViewAttacher;
import com.cyvonia.blld.android.company.picture.utils.CustfImageLoader;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.video.activity.VideoPlayerActivity;

import java.util.ArrayList;

/**
 * Pages of the media gallery: a zoomable picture, whose tap is sent to the handler as
 * MSG_PREVIEW_PHOTO_CLICK, or a video cover that opens the player.
 */
public class ImageScaleAdapter extends PagerAdapter {
	private Context mContext;
	private ArrayList<PicInfo> list;
	private CustfImageLoader imageLoader;
	private Handler handler;
	private View primaryItem;

	public ImageScaleAdapter(Context context, ArrayList<PicInfo> list, CustfImageLoader imageLoader, Handler handler) {
		this.mContext = context;
		// Kept by reference, so the owner's changes to the list show after notifyDataSetChanged;
		// getCount treats null as empty.
		this.list = list;
		this.imageLoader = imageLoader;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself is the key that instantiateItem returns.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching, so addView below adds it exactly once.
		View view = LayoutInflater.from(mContext).inflate(R.layout.media_gallery_item, container, false);
		ImageView image = view.findViewById(R.id.gallery_image);
		ImageView play = view.findViewById(R.id.gallery_play);
		final PicInfo picInfo = list.get(position);
		// mediaType 1 is a video; any other value is shown as a photo.
		if (picInfo.mediaType == 1) {
			play.setVisibility(View.VISIBLE);
			// With no cover, the image is left unset.
			if (picInfo.getVideoThumbPicInfo() != null) {
				imageLoader.displayImage(picInfo.getVideoThumbPicInfo(), image);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, VideoPlayerActivity.class);
					intent.putExtra(VideoPlayerActivity.FILE, picInfo);
					// The cover path goes separately under the "thumb" key.
					intent.putExtra("thumb", picInfo.thumbPath);
					mContext.startActivity(intent);
				}
			});
		} else {
			play.setVisibility(View.GONE);
			imageLoader.displayImage(picInfo, image);
			// Photo taps come through the attacher's tap callback rather than a click listener on
			// the page.
			new PhotoViewAttacher(image).setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					handler.sendEmptyMessage(MediaGalleryActivity.MSG_PREVIEW_PHOTO_CLICK);
				}
			});
		}
		container.addView(view);
		// Returns the same view that was added, so isViewFromObject matches it and destroyItem can
		// remove it.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are rebuilt after a delete.
		return POSITION_NONE;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this for the page it treats as current; getPrimaryItem returns null
		// until the first call.
		primaryItem = (View) object;
	}

	public View getPrimaryItem() {
		return primaryItem;
	}
}
