/*
 * Popup that lists image albums. The constructor binds an adapter that reads the data list on each
 * call. It also binds a click listener that passes the tapped ImageBucket to the listener set
 * through setOnImageDirSelected; taps made before a listener is set are ignored.
 */
package com.cyvonia.blld.android.company.picture.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.picture.bean.ImageBucket;

import java.util.List;

/**
 * Album chooser of the picture picker: one row per album with its first picture, name and count.
 */
public class ListImageDirPopupWindow extends PopupWindow {
	private OnImageDirSelected mImageDirSelected;

	public ListImageDirPopupWindow(int width, int height, final List<ImageBucket> data, View contentView) {
		// The last argument makes the popup focusable, so it takes touch and key focus from the
		// window below it.
		super(contentView, width, height, true);
		// With a background set and outside touches enabled, a tap outside the popup dismisses it.
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
		setOutsideTouchable(true);
		ListView listView = contentView.findViewById(R.id.id_list_dir);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return data.size();
			}

			@Override
			public Object getItem(int position) {
				return data.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dir_item, parent, false);
				}
				ImageBucket bucket = data.get(position);
				((TextView) convertView.findViewById(R.id.id_dir_item_name)).setText(bucket.bucketName);
				((TextView) convertView.findViewById(R.id.id_dir_item_count)).setText(bucket.count + "张");
				ImageView image = convertView.findViewById(R.id.id_dir_item_image);
				// Rows are reused, so the old cover is cleared first. An album with no pictures
				// then shows an empty image instead of another album's cover.
				image.setImageBitmap(null);
				if (bucket.imageList != null && bucket.imageList.size() > 0) {
					// The album's first picture is its cover. It goes through the app-wide
					// ImageWorker thumbnail path with no callback, so the bitmap is set on the
					// view directly.
					BLApp.getInstance().getImageWorkerObj().loadThumImage(bucket.imageList.get(0), image, null);
				}
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mImageDirSelected != null) {
					mImageDirSelected.selected(data.get(position));
				}
			}
		});
	}

	public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected) {
		this.mImageDirSelected = mImageDirSelected;
	}

	public interface OnImageDirSelected {
		void selected(ImageBucket imageBucket);
	}
}
