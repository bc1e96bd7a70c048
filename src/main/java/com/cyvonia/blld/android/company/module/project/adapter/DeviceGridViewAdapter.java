/*
 * Backs a grid of device types, each cell showing a name and a square picture. Each item's picture
 * comes from one of three sources: a local path loaded through BitmapCache, a placeholder drawable
 * when there is neither a path nor a file id, or a file id loaded through the app's ImageWorker.
 * Each ImageView is tagged with the key it currently shows, so that the cache callback can drop
 * bitmaps that arrive after the view was recycled. Cell taps go to the listener set with
 * setOnItemClickListener.
 */
package com.cyvonia.blld.android.company.module.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.device.bean.DeviceTypeBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.BitmapCache;
import com.cyvonia.blld.android.company.picture.view.RoundImageView;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

public class DeviceGridViewAdapter extends BaseAdapter {
	final String TAG = this.getClass().getSimpleName();
	private ArrayList<DeviceTypeBean> dataList;
	private Context mContext;
	LayoutProportion lp;
	BitmapCache cache;
	ImageWorker mImageWorker;
	/**
	 * Runs when BitmapCache finishes. params[0] is taken as the requested path and compared with
	 * the view's tag, so a cell that was reused for another item keeps its new image rather than
	 * the late one.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {

				String url = (String) params[0];
				if (url != null && url.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "callback, bmp not match");
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};

	public DeviceGridViewAdapter(Context context, ArrayList<DeviceTypeBean> data) {
		mContext = context;
		BLApp app = BLApp.getInstance();
		lp = app.getProportion();
		// Each adapter owns its own BitmapCache, while the ImageWorker is shared through the
		// application object.
		cache = new BitmapCache();
		dataList = data;
		mImageWorker = BLApp.getInstance().getImageWorkerObj();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	/**
	 * Width of one square cell: the layout width, minus a side panel of 160/650 of it, minus 15dp
	 * padding on both sides and 10dp between columns, split evenly. Example at density 1 with
	 * layoutW 650: (650 - 160 - 30 - 2*10) / 3 = 440 / 3 = 146 after integer division.
	 */
	public int getPhotoItemWitdh(Context context, int colum) {
		int horizetalSpace = DensityUtil.dip2px(context, 10);
		int padding = DensityUtil.dip2px(context, 15);
		int w = (lp.layoutW-(lp.layoutW*160/650)-padding*2 - (colum - 1)
				* horizetalSpace)
				/ colum;
		return w;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Sizing runs only when a cell is first inflated; recycled cells keep the size they
		// already have.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.device_grid_item, parent, false);
			holder.imageView = (RoundImageView) convertView
					.findViewById(R.id.image_view);
			holder.body = (RelativeLayout) convertView.findViewById(R.id.grid_body);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			int w = getPhotoItemWitdh(mContext, 3);
			holder.imageView.getLayoutParams().height = w;
			holder.imageView.getLayoutParams().width = w;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DeviceTypeBean bean = dataList.get(position);
		PicInfo picinfo = bean.picInfo;
		holder.nameTv.setText(bean.name);
		// A local path takes priority over a file id. The tag is set before loading starts so that
		// the callback's match check sees the current key.
		if(StringUtil.isNotEmpty(picinfo.getPath())){
			holder.imageView.setTag(picinfo.getPath());
			cache.displayBmp(holder.imageView,
					picinfo.getThumbnailPath(), picinfo.getPath(), callback);
		}else if(StringUtil.isEmpty(picinfo.getFileId())){
			holder.imageView.setTag(bean.name);
			holder.imageView.setImageResource(R.drawable.nodevice);
		}else{
			holder.imageView.setTag(picinfo.getFileId());
			mImageWorker.loadImage(position, picinfo, holder.imageView, null,"small",null);
		}
		// A fresh listener on each bind captures this cell's current position.
		holder.body.setOnClickListener(new ItemOnclick(position));
		return convertView;
	}

	public interface OnItemClickListener{
        void onItemClick(int position);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }
    
	private class ViewHolder {
		public RoundImageView imageView;
		public TextView nameTv;
		public RelativeLayout body;
	}
	
	/**
	 * Forwards the bound position to the listener from setOnItemClickListener, which has to be set
	 * before any cell is tapped.
	 */
	private class ItemOnclick implements View.OnClickListener{
		int position;
		public ItemOnclick(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			mOnItemClickListener.onItemClick(position);
		}
	}
}
