/*
 * Detects a list being dragged to its bottom twice in a row and then calls
 * AutoLoadCallBack.execute. The list's owner forwards its scroll events here. The two int fields
 * remember the last position and the on-screen Y of the final item after the first stop at the
 * bottom.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import android.view.View;
import android.widget.AbsListView;

public class GridViewScrollListener {

	private int getLastVisiblePosition = 0;
	private int lastVisiblePositionY = 0;
	private AutoLoadCallBack mCallback;

	public GridViewScrollListener(AutoLoadCallBack callback) {
		mCallback = callback;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Acts only when scrolling stops with the final item visible; the last child view is
			// then that item.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				View v = view.getChildAt(view.getChildCount() - 1);
				int[] location = new int[2];
				v.getLocationOnScreen(location);// 获取在整个屏幕内的绝对坐标
				int y = location[1];
				// A first stop at the bottom saves the position and Y and returns, keeping them. A
				// second stop with both values unchanged fires the callback. After the callback,
				// or after any other stop, the saved values reset to 0, so the next load again
				// needs two stops.
				if (view.getLastVisiblePosition() != getLastVisiblePosition && lastVisiblePositionY != y) {
					// 第一次拖至底部
					getLastVisiblePosition = view.getLastVisiblePosition();
					lastVisiblePositionY = y;
					return;
				} else if (view.getLastVisiblePosition() == getLastVisiblePosition && lastVisiblePositionY == y) {
					// 第二次拖至底部
					mCallback.execute();
				}
			}
			// 初始状态
			getLastVisiblePosition = 0;
			lastVisiblePositionY = 0;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface AutoLoadCallBack {
		public void execute();
	}
}
