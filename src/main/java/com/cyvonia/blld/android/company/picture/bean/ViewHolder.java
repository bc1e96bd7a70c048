/*
 * Caches the child views of one inflated list row so an adapter does not call findViewById again
 * and again. get either inflates a new row and attaches the holder as its tag, or takes the holder
 * back from a recycled row's tag and updates its position. getView looks up each child id once and
 * keeps it in a SparseArray. The chained setters build on getView and return the holder.
 */
package com.cyvonia.blld.android.company.picture.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.company.picture.utils.selectphoto.ImageLoader;

public class ViewHolder {
	private ViewHolder(Context context, ViewGroup parent, int layoutId,
			int position)
	{
		this.mPosition = position;
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		// setTag
		mConvertView.setTag(this);
	}

	/**
	 * 拿到一个ViewHolder对象
	 */
	public static ViewHolder get(Context context, View convertView,
			ViewGroup parent, int layoutId, int position)
	{
		if (convertView == null)
		{
			return new ViewHolder(context, parent, layoutId, position);
		}
		// Expects convertView to have been inflated by this class; any other tag fails the cast.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.mPosition = position;
		return holder;
	}

	private final SparseArray<View> mViews;// 存储ListView 的 item中的View

	private int mPosition;
	private View mConvertView;

	public View getConvertView()
	{
		return mConvertView;
	}

	/**
	 * 通过viewId获取控件
	 */
	public <T extends View> T getView(int viewId)
	{
		View view = mViews.get(viewId);
		if (view == null)
		{
			// A null result is stored as well, so a missing id is searched for again on every
			// call.
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// Unchecked cast, so asking for the wrong T shows up as a ClassCastException in the
		// caller.
		return (T) view;
	}

	/**
	 * 设置TextView的文本
	 */
	public ViewHolder setText(int viewId, String text)
	{
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	/**
	 * 设置ImageView的图片资源
	 */
	public ViewHolder setImageResource(int viewId, int resId)
	{
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	/**
	 * 设置ImageView的Bitmap
	 */
	public ViewHolder setImageBitmap(int viewId, Bitmap bm)
	{
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}

	/**
	 * 设置ImageView的url
	 */
	public ViewHolder setImageByUrl(int viewId, String url)
	{
		// Hands the url and target view to the ImageLoader instance obtained with 3 and LIFO.
		ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(url,
				(ImageView) getView(viewId));
		return this;
	}

	public int getPosition()
	{
		return mPosition;
	}
}
