/*
 * Shows a paged grid of library pictures for one device and project, and lets the user pick
 * pictures into the static selection kept in Bimp. Construction inflates the layout, builds the
 * AlbumGridViewAdapter over dataList, wires the send button and asks LibraryPictureListTask for
 * the first page. Replies arrive in queryhandler, which appends rows and switches the empty and
 * loading overlays. Reaching the bottom of the grid requests more, using the current row count as
 * the offset. A tap goes through the adapter's item callback, which enforces the pick limit and
 * keeps Bimp.tempSelectBitmap and Bimp.tempIdMap in step.
 */
package com.cyvonia.blld.android.company.module.chat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.activity.LibraryPictureListActivity;
import com.cyvonia.blld.android.company.module.chat.task.LibraryPictureListTask;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.picture.adapter.AlbumGridViewAdapter;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.Bimp;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryPictureListView extends RelativeLayout implements
		JsonConst, ConstantField {
	private Context mContext;
	private DeviceListBean bean;

	private BLApp app;

	private LayoutProportion lp;

	private RelativeLayout item;
	private ProgressBar progressBar;
	private GridView gridView;
	private AlbumGridViewAdapter gridImageAdapter;
	private RelativeLayout baffleLayer;
	public RelativeLayout nodataLay = null;
	private ImageView noDataImg = null;

	private ArrayList<PicInfo> dataList;
	private TextView preview;
	private HashMap<String, PicInfo> picInfoHashMap = new HashMap<String, PicInfo>();
	private String projectId;

	/**
	 * Set from each successful reply; while false the grid stops asking for more on reaching the
	 * bottom.
	 */
	private boolean hasmore;

	/**
	 * what 0 brings a page in the "list" entry plus "hasmore", and what 101 brings an error text
	 * in obj, which is only shown; pages are appended.
	 */
	private Handler queryhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Bundle b = msg.getData();
				@SuppressWarnings("unchecked")
				ArrayList<PicInfo> list = (ArrayList<PicInfo>) b
						.getSerializable("list");
				hasmore = b.getBoolean("hasmore");
				if (dataList.size() == 0) {
					dataList.clear();
				}
				if (list != null && list.size() > 0) {
					dataList.addAll(list);
				}
				gridImageAdapter.notifyDataSetChanged();
				break;
			case 101:
				String errorMsg = (String) msg.obj;
				T.show(mContext, errorMsg);
				break;
			}
			// Runs after every reply, errors included, so the empty layout reflects the current
			// rows.
			if (dataList.size() <= 0) {
				nodataLay.setVisibility(View.VISIBLE);
			} else {
				nodataLay.setVisibility(View.GONE);
			}
			baffleLayer.setVisibility(View.GONE);
		}
	};

	public LibraryPictureListView(Context context, DeviceListBean _bean,
			String projectId) {
		super(context);
		mContext = context;
		bean = _bean;
		this.projectId = projectId;
		app = BLApp.getInstance();
		lp = app.getProportion();
		// initGrid needs gridView from initView, and query() comes last because the reply handler
		// writes to dataList and the adapter.
		initView();
		initGrid();
		initEvent();
		query();
	}

	private void initEvent() {
		// Returns RESULT_OK to LibraryPictureListActivity with no data; the picks stay in Bimp's
		// static collections.
		preview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				((LibraryPictureListActivity) mContext).setResult(Activity.RESULT_OK);
				((LibraryPictureListActivity) mContext).finish();
			}
		});
	}

	private void initGrid() {
		dataList = new ArrayList<PicInfo>();
		gridImageAdapter = new AlbumGridViewAdapter(mContext, dataList);
		gridView.setAdapter(gridImageAdapter);
		gridImageAdapter
				.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(ToggleButton toggleButton,
							int position, boolean isChecked,
							RelativeLayout chooseBt) {
						// At the limit a tap can only deselect: the toggle is unticked, an
						// already-picked picture is removed and its highlight cleared, and a new
						// one gets the limit toast; e.g. with maxNum 9, num 0 and nine picked, a
						// tenth is refused.
						if (Bimp.tempSelectBitmap.size() >= getSize()) {
							toggleButton.setChecked(false);
							if (!removeOneData(dataList.get(position))) {

								Toast.makeText(mContext,
										"最多只能选" + Bimp.maxNum + "张", Toast.LENGTH_SHORT)
										.show();
							} else {
								chooseBt.setBackgroundColor(Color
										.parseColor("#00000000"));
							}
							return;
						} else {

							chooseBt
									.setBackgroundResource(R.drawable.plugin_camera_choose_back);
						}
						// Below the limit the toggle state decides: checked adds the picture to
						// tempSelectBitmap and to tempIdMap under its file id, and unchecked
						// removes it from both.
						PicInfo pic = dataList.get(position);
						if (isChecked) {
							chooseBt
									.setBackgroundResource(R.drawable.plugin_camera_choose_back);
							Bimp.tempSelectBitmap.add(pic);
							Bimp.tempIdMap.put(pic.getFileId(), pic);
							setBtnTv();
							setBtnBg();

						} else {
							chooseBt.setBackgroundColor(Color
									.parseColor("#00000000"));
							Bimp.tempIdMap.remove(pic.getFileId());
							Bimp.removeImage(pic);
							setBtnTv();
							setBtnBg();
						}
					}
				});
		gridView.setOnScrollListener(new GridView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Only once scrolling stops with the last cell visible; query() then requests from
				// dataList.size().
				if (arg1 == GridView.OnScrollListener.SCROLL_STATE_IDLE
						&& arg0.getLastVisiblePosition() == (arg0.getCount() - 1)) {
					if (hasmore) {
						query();
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});
	}

	private void setBtnBg() {
		if (Bimp.tempSelectBitmap.size() > 0) {
			preview.setBackgroundResource(R.drawable.btn_send_bg_p);
		} else {
			preview.setBackgroundResource(R.drawable.btn_send_bg_n);
		}

	}

	/**
	 * With a limit the label shows picks over remaining slots, e.g. "(2/7)" for maxNum 9, num 2
	 * and two picked; without one, only the count.
	 */
	private void setBtnTv() {
		if (Bimp.maxNum > 0) {
			preview.setText(Bimp.finishStr + "("
					+ Bimp.tempSelectBitmap.size() + "/" + getSize() + ")");
		} else {
			preview.setText(Bimp.finishStr + "("
					+ Bimp.tempSelectBitmap.size() + ")");
		}
	}

	/**
	 * 查询数据
	 */
	public void query() {
		// Shows the loading overlay until queryhandler answers; the offset is dataList.size(), so
		// each page starts after the rows already held.
		baffleLayer.setVisibility(View.VISIBLE);
		new LibraryPictureListTask(mContext, queryhandler, null).query(bean.id,
				bean.name, projectId, dataList.size());
	}

	/**
	 * Remaining picks: maxNum minus the Bimp.num already taken, e.g. 9 - 2 = 7; a maxNum of 0 or
	 * less returns 10000.
	 */
	public int getSize() {
		if (Bimp.maxNum > 0) {
			return Bimp.maxNum - Bimp.num;
		} else {
			return 10000;
		}
	}

	/**
	 * Deselects the picture only if its file id is already picked, redrawing the button; false
	 * tells the caller to show the limit toast instead.
	 */
	private boolean removeOneData(PicInfo picInfo) {
		if (Bimp.tempIdMap.containsKey(picInfo.getFileId())) {
			Bimp.removeImage(picInfo);
			setBtnTv();
			setBtnBg();
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.library_picture_list_view, this);
		this.baffleLayer = (RelativeLayout) item.findViewById(R.id.baffle_layer);
		nodataLay = (RelativeLayout) item.findViewById(R.id.list_none_layout);
		noDataImg = (ImageView) item.findViewById(R.id.list_none_img);
		gridView = (GridView) item.findViewById(R.id.photo_grid);
		preview = (TextView) item.findViewById(R.id.preview);
		// The empty-state image is a square three title heights wide.
		Helper.setHeightAndWidth(noDataImg, lp.titleH * 3, lp.titleH * 3);
		// The initial label and background come from whatever Bimp already holds.
		setBtnTv();
		setBtnBg();
	}

	private void test() {
		for (int i = 0; i < 24; i++) {
			PicInfo info = new PicInfo();
			info.setFileId(i + "_abc");
			info.setPicName("IMG_20181223_073529.jpg");
			info.setPath("/storage/emulated/0/DCIM/Camera/IMG_20181223_073529.jpg");
			dataList.add(info);
		}
		gridImageAdapter.notifyDataSetChanged();
	}
}
