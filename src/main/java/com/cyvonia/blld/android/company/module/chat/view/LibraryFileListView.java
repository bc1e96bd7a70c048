/*
 * Shows a paged list of library files for one device and project, and lets the user tick files
 * into a selection held in FileMap's static fields. The constructor inflates the layout, builds
 * the adapter over dataList, wires the send button and requests the first page.
 * LibraryFileListTask answers through queryhandler, which fills dataList and switches the empty
 * and loading overlays. Scrolling to the bottom fetches the next page from offset. A tap goes
 * through the adapter's callback, which checks size and count limits before updating FileMap and
 * redrawing the button.
 */
package com.cyvonia.blld.android.company.module.chat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.adapter.FileAdapter;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.bean.FileMap;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.activity.LibraryFileListActivity;
import com.cyvonia.blld.android.company.module.chat.task.LibraryFileListTask;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryFileListView extends RelativeLayout implements JsonConst,
		ConstantField {
	private Context mContext;
	private DeviceListBean bean;
	private BLApp app;
	/**
	 * Search text passed to every query; left unset it is null.
	 */
	public String searchStr;
	/**
	 * Index of the first row to request; 0 means a first page, which the handler treats as a
	 * replacement of dataList rather than an append.
	 */
	public int offset = 0;
	/**
	 * Set from each successful reply; while false, scrolling to the bottom requests nothing more.
	 */
	private boolean hasmore;
	private LayoutProportion lp;
	private RelativeLayout item;
	private ProgressBar progressBar;
	private ListView listView;
	private FileAdapter listAdapter;

	/**
	 * Loading overlay, shown by query() and hidden once any reply reaches queryhandler.
	 */
	private RelativeLayout baffleLayer;
	public RelativeLayout nodataLay = null;
	private ImageView noDataImg = null;

	private ArrayList<FileBean> dataList;
	private TextView preview, chooseFileSizeText;
	private HashMap<String, PicInfo> picInfoHashMap = new HashMap<String, PicInfo>();
	private String projectId;

	/**
	 * Replies from LibraryFileListTask: what 0 carries the page in the "list" bundle entry plus a
	 * "hasmore" flag, and what 101 carries an error text in obj, which is only shown.
	 */
	private Handler queryhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Bundle b = msg.getData();
				@SuppressWarnings("unchecked")
				ArrayList<FileBean> list = (ArrayList<FileBean>) b
						.getSerializable("list");
				hasmore = b.getBoolean("hasmore");
				// With offset 0 the page replaces the old rows, so a reload or new search does not
				// stack on stale results.
				if (offset == 0) {
					dataList.clear();
				}
				if (list != null && list.size() > 0) {
					dataList.addAll(list);
				}
				listAdapter.notifyDataSetChanged();
				break;
			case 101:
				String errorMsg = (String) msg.obj;
				T.show(mContext, errorMsg);
				break;
			}
			// Runs after every reply, errors included, so the empty-state layout tracks whatever
			// dataList now holds.
			if (dataList.size() <= 0) {
				nodataLay.setVisibility(View.VISIBLE);
			} else {
				nodataLay.setVisibility(View.GONE);
			}
			baffleLayer.setVisibility(View.GONE);
		}
	};

	public LibraryFileListView(Context context, DeviceListBean _bean,
			String projectId) {
		super(context);
		mContext = context;
		bean = _bean;
		this.projectId = projectId;
		app = BLApp.getInstance();
		lp = app.getProportion();
		// Order matters: initGrid needs listView from initView, initEvent needs preview, and
		// query() needs the adapter and dataList that the handler writes to.
		initView();
		initGrid();
		initEvent();
		query();
	}

	private void initEvent() {
		// Returns RESULT_OK with no data; the chosen files stay in FileMap.tempMap.
		preview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LibraryFileListActivity) mContext).setResult(Activity.RESULT_OK);
				((LibraryFileListActivity) mContext).finish();
			}
		});
	}

	private void initGrid() {
		dataList = new ArrayList<FileBean>();
		listAdapter = new FileAdapter(mContext, dataList);
		listAdapter.setSelect(true);
		listView.setAdapter(listAdapter);
		listView.setDividerHeight(0);
		listAdapter.setLocalCallBack(new FileAdapter.LocalCallBack() {
			@Override
			public void onListenseleFile(ImageView ivThumb, FileBean agg) {

				// Selection is keyed by path, so a tapped file already in tempMap is deselected
				// and its size taken off the running total.
				if (FileMap.tempMap.get(agg.getPath()) != null) {// 反选
					ivThumb.setBackgroundResource(R.drawable.list_checkbox_n_small);
					FileMap.tempMap.remove(agg.getPath());
					FileMap.chooseLocalSize -= agg.getSize();
					listAdapter.notifyDataSetChanged();
				} else {
					// A new pick is refused with a toast when it exceeds FileMap.limitSize, is
					// below 0.1 in size (treated as empty), or when tempMap already holds
					// getSize() entries.
					if (agg.getSize() > FileMap.limitSize) {
						T.showLong(
								mContext,
								"文件“"
										+ agg.getName()
										+ "”大小超过"
										+ FileUtils
												.FormetFileSize(FileMap.limitSize));
					} else if (agg.getSize() < 0.1) {
						T.showLong(mContext,
								"文件“" + agg.getName() + "”为空文件");
					} else if (FileMap.tempMap.size() >= getSize()) {
						T.showShort(mContext, "最多只能选"
								+ FileMap.limitNum + "个文件");
					} else {
						FileMap.chooseLocalSize += agg.getSize();
						FileMap.tempMap.put(agg.getPath(), agg);
						listAdapter.notifyDataSetChanged();
					}
				}
				// Redraws the button label and the selected-size line after every tap, accepted or
				// refused.
				setBtnText();
			}
		});
		listView.setOnScrollListener(new ListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Only when scrolling stops with the last row on screen; e.g. with 20 rows and
				// index 19 visible, offset becomes 20 and the next page is appended.
				if (arg1 == ListView.OnScrollListener.SCROLL_STATE_IDLE
						&& arg0.getLastVisiblePosition() == (arg0.getCount() - 1)) {
					if (hasmore) {
						offset = dataList.size();
						query();
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});
	}

	/**
	 * While anything is selected the button is highlighted, white and clickable, showing the count
	 * such as "(3)" and the total size; otherwise it is grey, reads "(0)" and "0.0B", and ignores
	 * taps.
	 */
	private void setBtnText() {
		if (FileMap.tempMap.size() > 0) {
			if (FileMap.finishStr != null && FileMap.finishStr.length() > 0) {
				preview.setText(FileMap.finishStr + "(" + FileMap.tempMap.size()
						+ ")");
			} else {
				preview.setText(FileMap.finishStr + "("
						+ FileMap.tempMap.size() + ")");
			}
			preview.setBackgroundResource(R.drawable.btn_send_bg_p);
			preview.setTextColor(Color.WHITE);

			chooseFileSizeText.setText("已选"
					+ FileUtils.getDataSize(FileMap.chooseLocalSize));
			preview.setClickable(true);
		} else {
			preview.setBackgroundResource(R.drawable.btn_send_bg_n);
			preview.setTextColor(0xff7a7a7a);
			preview.setText(FileMap.finishStr + "(0)");
			chooseFileSizeText.setText("已选" + "0.0B");
			preview.setClickable(false);
		}
	}

	/**
	 * 查询数据
	 */
	public void query() {
		// Covers the list until queryhandler hides the overlay again.
		baffleLayer.setVisibility(View.VISIBLE);
		new LibraryFileListTask(mContext, queryhandler, null).query(bean.id,
				bean.name, projectId, searchStr, offset);
	}

	/**
	 * Remaining picks: with limitNum 9 and num 3 already taken, 6 more files may be chosen; a
	 * limitNum of 0 or less returns 10000.
	 */
	public int getSize() {
		if (FileMap.limitNum > 0) {
			return FileMap.limitNum - FileMap.num;
		} else {
			return 10000;
		}
	}

	/**
	 * Copies status and progress from fileBean onto the first row with the same id, then stops;
	 * rows with an empty id are never matched, and no match changes nothing.
	 */
	public void updataFile(FileBean fileBean) {
		for (int i = 0; i < dataList.size(); i++) {
			FileBean d = dataList.get(i);
			if (!StringUtil.isEmpty(d.getId())) {
				if (d.getId().equals(fileBean.getId())) {
					d.setStatus(fileBean.getStatus());
					d.setProgress(fileBean.getProgress());
					listAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.library_file_list_view, this);
		this.baffleLayer = (RelativeLayout) item.findViewById(R.id.baffle_layer);
		nodataLay = (RelativeLayout) item.findViewById(R.id.list_none_layout);
		noDataImg = (ImageView) item.findViewById(R.id.list_none_img);
		listView = (ListView) item.findViewById(R.id.file_listview);
		preview = (TextView) item.findViewById(R.id.preview);
		chooseFileSizeText = (TextView) item
				.findViewById(R.id.chat_choose_file_size);
		// The empty-state image is a square three title heights wide.
		Helper.setHeightAndWidth(noDataImg, lp.titleH * 3, lp.titleH * 3);
		// Draws the button from whatever FileMap already holds when the view opens.
		setBtnText();
	}
}
