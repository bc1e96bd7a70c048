/*
 * Supplies the cells of a grid of album items, photos and videos, each with a thumbnail, a
 * selection toggle and, for media type 1, a play icon and duration. A local path, a file id or
 * neither decides where the thumbnail comes from. It is loaded through BitmapCache or ImageWorker,
 * with the image view's tag holding the key the callback checks before applying a bitmap. The
 * toggle's checked state comes from the Bimp selections, and toggle clicks go to the registered
 * OnItemClickListener. Tapping a cell opens MediaGalleryActivity with just that item.
 */
package com.cyvonia.blld.android.company.picture.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.Bimp;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.BitmapCache;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.Res;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.video.utils.CommonUtil;

import java.util.ArrayList;

public class AlbumGridViewAdapter extends BaseAdapter{
	final String TAG = getClass().getSimpleName();

	private ArrayList<PicInfo> dataList;
	private DisplayMetrics dm;
	private OnItemClickListener mOnItemClickListener;

	private Context mContext;
	BitmapCache cache;
	ImageWorker mImageWorker;
	/**
	 * Ignores a missing view or bitmap. It applies the bitmap only when params[0] still equals the
	 * view's tag, because a recycled cell may be bound to another item while the load runs.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(final ImageView imageView, final Bitmap bitmap,
				final Object... params) {
			if (imageView == null || bitmap == null) {
				Log.e(TAG, "callback, bmp null");
				return;
			}
			String url = (String) params[0];
			if (url != null && url.equals((String) imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			} else {
				Log.e(TAG, "callback, bmp not match");
			}
		}
	};

	/**
	 * The context must be an Activity; it is cast to read the display metrics that dipToPx uses.
	 */
	public AlbumGridViewAdapter(Context c, ArrayList<PicInfo> dataList) {
		mContext = c;
		cache = new BitmapCache();
		this.dataList = dataList;
		dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.mImageWorker = BLApp.getInstance().getImageWorkerObj();
	}

	public int getCount() {
		// dataList must not be null; there is no null check here.
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated only when there is no view to reuse; otherwise its holder comes
		// back from the view tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView =  LayoutInflater.from(mContext).inflate(
					Res.getLayoutID("plugin_camera_select_imageview"), parent,false);
			holder.imageView = (ImageView) convertView
					.findViewById(Res.getWidgetID("image_view"));
			holder.toggleButton = (ToggleButton) convertView
					.findViewById(Res.getWidgetID("toggle_button"));
			holder.item = (RelativeLayout) convertView
					.findViewById(Res.getWidgetID("toggle"));
			holder.img_play = (ImageView) convertView.findViewById(Res.getWidgetID("img_play"));
			holder.durationTv = (TextView) convertView.findViewById(Res.getWidgetID("duration_tv"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PicInfo picBean = dataList.get(position);
		// A local path wins. An item with only a file id gets an empty url, and one with neither
		// gets the placeholder marker, which shows the no-pictures drawable below.
		String url = "";
		if (StringUtil.isNotEmpty(picBean.getPath())) {
			url = picBean.getPath();
		} else if (StringUtil.isNotEmpty(picBean.getFileId())) {
			url = "";
		} else {
			url = "camera_default";
		}
		if (url.contains("camera_default")) {
			holder.imageView.setImageResource(Res
					.getDrawableID("plugin_camera_no_pictures"));
		} else if (StringUtil.isNotEmpty(picBean.getPath())) {
			holder.imageView.setTag(picBean.getPath());
			// The marker nothumb means a local item without a thumbnail, so ImageWorker loads it.
			// Any other value lets BitmapCache use the thumbnail path and fall back to the full
			// path.
			if (picBean.thumbPath != null && picBean.thumbPath.equals("nothumb")) {
				mImageWorker.loadThumImage(picBean, holder.imageView, callback);
			} else {
				cache.displayBmp(holder.imageView, picBean.getThumbnailPath(),
						picBean.getPath(), callback);
			}
		} else {
			// Remote items are tagged with their file id. For media type 1 a non-empty thumbPath
			// is loaded directly, otherwise the video's thumbnail info is loaded at small size.
			// Other types load their own small image.
			holder.imageView.setTag(picBean.getFileId());
			if(picBean.mediaType == 1){
				if(StringUtil.isNotEmpty(picBean.thumbPath)){
					mImageWorker.loadImage(picBean.thumbPath, holder.imageView);
				} else {
					mImageWorker.loadImage(position, picBean.getVideoThumbPicInfo(), holder.imageView, null, "small", null);
				}
			} else {
				mImageWorker.loadImage(position, picBean, holder.imageView, null, "small", null);
			}
		}
		// The position travels on the toggle's tag, so ToggleClickListener can read it back.
		holder.toggleButton.setTag(position);
		holder.toggleButton.setOnClickListener(new ToggleClickListener(holder.item));
		PicInfo pic = (PicInfo) getItem(position);
		// A checked value is set in every branch, so a recycled cell never keeps the previous
		// item's state. An item counts as selected if it is in tempSelectBitmap or its non-empty
		// file id is a key in tempIdMap.
		if (Bimp.tempSelectBitmap.contains(pic)) {
			holder.toggleButton.setChecked(true);
		} else if (StringUtil.isNotEmpty(pic.getFileId()) && Bimp.tempIdMap.containsKey(pic.getFileId())) {
			holder.toggleButton.setChecked(true);
		} else {
			holder.toggleButton.setChecked(false);
		}
		if(picBean.mediaType == 1){
			holder.img_play.setVisibility(View.VISIBLE);
			holder.durationTv.setText(CommonUtil.stringForTime(picBean.duration));
		} else {
			holder.img_play.setVisibility(View.GONE);
			holder.durationTv.setText("");
		}
		holder.item.setOnClickListener(new ItemOnclick(dataList.get(position)));
		return convertView;
	}
	/**
	 * Wraps the one clicked item in a new list, sent under the extra name list.
	 */
	private class ItemOnclick implements View.OnClickListener{
		ArrayList<PicInfo> list;
		public ItemOnclick(PicInfo info){
			list = new ArrayList<PicInfo>();
			list.add(info);
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mContext, MediaGalleryActivity.class);
			intent.putExtra("list", list);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Rounds to the nearest pixel: 10 dip at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public int dipToPx(int dip) {
		return (int) (dip * dm.density + 0.5f);
	}

	private class ViewHolder {
		public ImageView imageView;
		public ToggleButton toggleButton;
		public TextView textView;
		public RelativeLayout item;
		public ImageView img_play;
		public TextView durationTv;
	}

	public interface OnItemClickListener {
		public void onItemClick(ToggleButton view, int position,
				boolean isChecked, RelativeLayout item);
	}

	public void setOnItemClickListener(
			OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	private class ToggleClickListener implements View.OnClickListener {
		RelativeLayout item;
		public ToggleClickListener(RelativeLayout item) {
			this.item = item;
		}

		public void onClick(View view) {
			if (view instanceof ToggleButton) {
				ToggleButton toggleButton = (ToggleButton) view;
				// The toggle has already flipped when onClick runs, so isChecked is the new state.
				// The click is forwarded only when a listener is set and the position is still
				// inside the list.
				int position = (Integer) toggleButton.getTag();
				if (dataList != null && mOnItemClickListener != null
						&& position < dataList.size()) {
					mOnItemClickListener.onItemClick(toggleButton, position,
							toggleButton.isChecked(), item);
				}
			}
		}
	}
}
