/*
 * Grid adapter over a caller's PicInfo list that mixes pictures, videos and the add tile. addItem
 * and removeItem change that list in place and refresh the grid, while getPicInfoListRemoveAdd and
 * getNewPhotoVideos return new, filtered lists. updateStatus takes upload progress keyed by an
 * item's current file id or video cover id. On completion it rewrites ids, names and paths, so
 * later getView calls load the renamed files. getView makes each cell square and hands the loading
 * to the shared ImageWorker.
 */
package com.cyvonia.blld.android.company.picture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.video.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Square cells of pictures and videos, with the upload progress of new items and an optional add
 * tile (isAddImg, whose picName holds its drawable id). Works on the list it is given.
 */
public class ImageGridAdapter extends BaseAdapter {
	/**
	 * Used only when no column width can be read from a GridView parent.
	 */
	public int listItemGridColumns = 3;
	private int mode;
	private ArrayList<PicInfo> list;
	private Context mContext;
	private ImageWorker mImageWorker;

	public ImageGridAdapter(int mode, ArrayList<PicInfo> list, Context context, ImageWorker imageWorker) {
		this.mode = mode;
		this.list = list;
		this.mContext = context;
		this.mImageWorker = imageWorker;
	}

	public void addItem(int index, PicInfo picInfo) {
		// The index must lie within 0..size, as required by ArrayList.add.
		list.add(index, picInfo);
		notifyDataSetChanged();
	}

	public void removeItem(int index) {
		list.remove(index);
		notifyDataSetChanged();
	}

	/** Every item but the add tile. */
	public ArrayList<PicInfo> getPicList() {
		return getPicInfoListRemoveAdd();
	}

	public ArrayList<PicInfo> getPicInfoListRemoveAdd() {
		ArrayList<PicInfo> result = new ArrayList<PicInfo>();
		for (PicInfo p : list) {
			if (!p.isAddImg()) {
				result.add(p);
			}
		}
		return result;
	}

	/** New items not uploaded yet. */
	public ArrayList<PicInfo> getNewPhotoVideos() {
		ArrayList<PicInfo> result = new ArrayList<PicInfo>();
		for (PicInfo p : list) {
			// An added item that is not the add tile counts as pending while its progress is not
			// 100. A failed upload (101) stays pending, so isAllSuccess is false until that item
			// reaches 100.
			if (p.isAdd() && !p.isAddImg() && p.getUpload_progress() != 100) {
				result.add(p);
			}
		}
		return result;
	}

	public boolean isAllSuccess() {
		// Also true for an empty list or a list holding only the add tile.
		return getNewPhotoVideos().isEmpty();
	}

	/**
	 * Progress of one upload: 101 is a failure; at 100 the item takes the server id, and its
	 * renamed file in the image dir.
	 */
	public void updateStatus(boolean isVideoThumb, String oldId, int progress, String newId) {
		// With no id to match, nothing changes and the grid is not refreshed.
		if (StringUtil.isEmpty(oldId)) {
			return;
		}
		String dir = FileUtils.getImagePath() + File.separator;
		// The loop does not stop at the first match, so every item carrying this id is updated.
		for (PicInfo p : list) {
			// A cover update changes only thumbId and thumbPath. The video's own progress changes
			// through the call keyed by its file id.
			if (isVideoThumb && oldId.equals(p.thumbId)) {
				if (progress == 100 && StringUtil.isNotEmpty(newId)) {
					p.thumbId = newId;
					p.thumbPath = dir + ImageUtils.getCamSuffixPicName(newId);
				}
			} else if (!isVideoThumb && oldId.equals(p.getFileId())) {
				p.setUpload_progress(progress);
				if (progress == 100 && StringUtil.isNotEmpty(newId)) {
					p.setFileId(newId);
					// Pictures (mediaType 0) get the ".cam" name, other types ".mp4". For example,
					// newId "abc" on a picture gives "abc.cam" and the path image dir +
					// "/abc.cam".
					p.setPicName(p.mediaType == 0 ? ImageUtils.getCamSuffixPicName(newId) : ImageUtils.getMP4SuffixPicName(newId));
					p.setPath(dir + p.getPicName());
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.image_grid_item, parent, false);
		}
		// Uses the GridView's real column width when there is one. A parent that is not a
		// GridView, or a column width of 0 before layout, falls back to the computed width.
		int w = parent instanceof GridView ? ((GridView) parent).getColumnWidth() : 0;
		if (w <= 0) {
			w = PicInfo.getPhotoItemWitdh(mContext, listItemGridColumns);
		}
		ImageView image = convertView.findViewById(R.id.grid_item_image);
		ImageView play = convertView.findViewById(R.id.grid_item_play);
		TextView duration = convertView.findViewById(R.id.grid_item_duration);
		TextView status = convertView.findViewById(R.id.grid_item_status);
		image.getLayoutParams().width = w;
		image.getLayoutParams().height = w;
		PicInfo pic = list.get(position);
		play.setVisibility(pic.mediaType == 1 ? View.VISIBLE : View.GONE);
		duration.setText(pic.mediaType == 1 ? CommonUtil.stringForTime(pic.duration) : "");
		// Cells are recycled, so the status label is hidden on every bind and shown again below
		// only for uploads in progress.
		status.setVisibility(View.GONE);
		if (pic.isAddImg()) {
			// The add tile stores a drawable id in picName. Returning early skips both the loading
			// and the status label.
			image.setImageResource(Integer.parseInt(pic.getPicName()));
			return convertView;
		}
		// The placeholder goes in first so that a recycled cell does not show its previous picture
		// while the new one loads.
		image.setImageResource(R.drawable.empty_photo);
		// A video whose cover file exists loads that file directly. Otherwise its cover is looked
		// up by the PicInfo from getVideoThumbPicInfo, which may download it.
		if (pic.mediaType == 1 && StringUtil.isNotEmpty(pic.thumbPath) && FileUtils.fileExist(pic.thumbPath)) {
			mImageWorker.loadLocationImage(pic.thumbPath, image);
		} else if (pic.mediaType == 1) {
			mImageWorker.loadImage(position, pic.getVideoThumbPicInfo(), image, PicInfo.PIC_SIZE_SMALL);
		} else {
			mImageWorker.loadImage(position, pic, image, PicInfo.PIC_SIZE_SMALL);
		}
		// Shows progress only for added items that are below 100 or at 101. For example, 45 shows
		// "45%", 101 shows the failure text, and a negative value hides the label.
		if (pic.isAdd() && pic.getUpload_progress() != 100 && pic.getUpload_progress() >= 0) {
			status.setVisibility(View.VISIBLE);
			status.setText(pic.getUpload_progress() == 101 ? "上传失败" : pic.getUpload_progress() + "%");
		}
		return convertView;
	}
}
