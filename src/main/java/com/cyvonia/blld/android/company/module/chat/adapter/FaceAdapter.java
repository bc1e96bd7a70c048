/*
 * Feeds one page of an emoji grid, where each page shows ChatUtils.NUM face bitmaps followed by a
 * single delete cell. The constructor copies the face resource ids from ChatUtils.faceMap in the
 * map's iteration order and prepares a scaled delete bitmap once. getView turns the page index and
 * grid position into a list index, looks that id up in ChatUtils.faceDrawableMap, and shrinks the
 * bitmap with scaleBitmap on every bind.
 */
package com.cyvonia.blld.android.company.module.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceAdapter extends BaseAdapter {
	private int currentPage=0;		        //	当前页码
	private LayoutInflater inflater;			// 布局生成Inflater
	private List<Integer> faceList = new ArrayList<Integer>();
    private Map<String, Integer> mFaceMap;
    private Context context = null;
    /**
     * Delete icon, decoded and scaled once per adapter and then reused for the last cell.
     */
    private Bitmap deletBitmap = null;
    
     /**
	 * 视图文件控件对象类
	 *
	 */
	public static class ViewHolder {
		ImageView faceIV;	// 分页时为表情图片,到达分页尾部时为删除按钮
	}
	
	/**
	 * 构造方法
	 * @param mContext 主窗口引用
	 * @param position 当前页码
	 */
	public FaceAdapter(Context mContext, int position) {
		super();
		inflater = LayoutInflater.from(mContext);
		currentPage = position;
        context = mContext;
        mFaceMap = ChatUtils.faceMap;
        
        initData();
        
        if(deletBitmap == null){
            deletBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.emotion_del_normal);
            deletBitmap = scaleBitmap(deletBitmap,context);
        }
	}
	
	/**
	 * 初始化表情列表
	 */
	private void initData() {
        // ChatUtils.faceMap must be non-null here, or the loop throws NullPointerException.
        for(Map.Entry<String, Integer> entry: mFaceMap.entrySet()) {

            int value = entry.getValue();
            faceList.add(value);
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// One extra cell after the NUM faces holds the delete button.
		return ChatUtils.NUM +1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return faceList.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// 取得ViewHolder对象
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.face, null, false);
			holder.faceIV = (ImageView) convertView.findViewById(R.id.face_iv);
			// 设置控件集到convertView
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        // The last cell always shows the delete bitmap. Its background is cleared so a recycled
        // view shows only that bitmap.
        if(position == ChatUtils.NUM){
            holder.faceIV.setImageBitmap(deletBitmap);
            holder.faceIV.setBackgroundDrawable(null);
        } else {
            // For example, if NUM were 20, page 2 at position 5 would give index 45.
            int itemPosition=(currentPage*ChatUtils.NUM + position);
            // Indices from 120 upward are shown blank, and setImageDrawable(null) removes any face
            // left on a recycled view.
            if ( itemPosition < 120) {
                // 设置表情

                holder.faceIV.setImageBitmap(scaleBitmap(ChatUtils.faceDrawableMap.get(faceList.get(itemPosition)), BLApp.getInstance()));
            }
            else {
                holder.faceIV.setImageDrawable(null);
            }
        }
		return convertView;
	}

    private Bitmap scaleBitmap(Bitmap source, Context context) {

        // A null source, such as a key with no entry in faceDrawableMap, returns null instead of
        // throwing.
        if (source != null) {
            int width = source.getWidth();
            int height = source.getHeight();
            // Both sides shrink to 99/112 of their size using integer division. For example, 112
            // by 112 becomes 99 by 99, and a width of 56 becomes 49, so the float scale is taken
            // from the rounded result.
            int newWidth = width * 99 / 112;
            int newHeight = height * 99 / 112;
            // 计算缩放比例
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            // The matrix carries this scale into createBitmap, which copies the whole source with
            // filtering turned on.
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        }

         return null;
    }


}
