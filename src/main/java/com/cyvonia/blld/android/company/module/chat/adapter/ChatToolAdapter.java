/*
 * Feeds a grid of chat tool cells, each an icon with a caption, built from the shared
 * ChatUtils.chatToolMap. The constructor copies the map's values and keys into two parallel lists
 * in one pass, so index i in each list describes the same tool. getView turns the page index and
 * grid position into a list index, then fills or blanks the recycled cell. Icon taps go to a
 * listener, which must be registered through setItemOnClickListener before any tap.
 */
package com.cyvonia.blld.android.company.module.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatToolAdapter extends BaseAdapter {
    /**
     * Page index given to the constructor; it shifts every grid position forward by CHAT_TOOL_NUM
     * per page.
     */
    private int currentPage = 0;		        //	当前页码
    private LayoutInflater inflater;			// 布局生成Inflater
    /**
     * Icon resource ids and captions are added together, so both lists keep the same length and
     * stay aligned by index, in the map's iteration order.
     */
    private List<Integer> faceList = new ArrayList<Integer>();
    private List<String> desList = new ArrayList<String>();
    private Map<String, Integer> mChatToolMap;
    private Context context;
	private ChatToolItemOnClickListener itemOnClickListener;


    /**
     * 视图文件控件对象类
     */
    public static class ViewHolder {
        ImageView chatToolIV;
        TextView chatToolTV;
    }

    /**
     * 构造方法
     *
     * @param mContext 主窗口引用
     * @param position 当前页码
     */
    public ChatToolAdapter(Context mContext, int position) {
        super();
        inflater = LayoutInflater.from(mContext);
        currentPage = position;
        context = mContext;
        mChatToolMap = ChatUtils.chatToolMap;
        initData();
    }

	public void setItemOnClickListener(ChatToolItemOnClickListener itemOnClickListener){
		this.itemOnClickListener = itemOnClickListener;
	}

    /**
     * 初始化工具图标及描述列表
     */
    private void initData() {
        // A null map leaves both lists empty, so every cell is drawn blank.
        if (mChatToolMap != null) {
            for(Map.Entry<String, Integer> entry : mChatToolMap.entrySet()) {
                String key = entry.getKey() ;
                int value = entry.getValue();
                faceList.add(value);
                desList.add(key);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The cell count is fixed to the page size no matter how many tools exist; getView blanks
        // the extra cells.
        return ChatUtils.CHAT_TOOL_NUM;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Returns the icon resource id, and throws IndexOutOfBoundsException when position is at
        // or past the size of faceList.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // 取得ViewHolder对象
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.chat_tool_grid_item, null);
            holder.chatToolIV = (ImageView) convertView.findViewById(R.id.chat_tool_iv);
            holder.chatToolTV = (TextView) convertView.findViewById(R.id.chat_tool_tv);

            // 设置控件集到convertView
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int mWidth = getChatToolWidth();
        Helper.setHeightAndWidth(holder.chatToolIV, mWidth, mWidth);
        // For example, page 0 at position 3 gives index 3. On page 1 the index becomes
        // CHAT_TOOL_NUM + 3, which fails the next check, so only page 0 ever shows tools.
        int itemPosition = (currentPage * ChatUtils.CHAT_TOOL_NUM + position);
        if(itemPosition<ChatUtils.CHAT_TOOL_NUM){
            if (itemPosition < faceList.size() ) {
                // 设置工具图标及描述
                holder.chatToolIV.setBackgroundResource(faceList.get(itemPosition));
                holder.chatToolTV.setText(desList.get(itemPosition));
            }
            else {
                // A recycled cell keeps its old icon and caption, so an unmatched cell has to be
                // cleared explicitly.
                holder.chatToolIV.setBackgroundDrawable(null);
                holder.chatToolTV.setText(null);
            }
        }else{
            holder.chatToolIV.setBackgroundDrawable(null);
            holder.chatToolTV.setText(null);
        }
		// A new listener is bound on every call, so a recycled view reports its current position.
		// It passes the grid position, not itemPosition, and throws NullPointerException if no
		// listener was set.
		holder.chatToolIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemOnClickListener.onClickItem(position);
			}
		});
        return convertView;
    }

    /**
     * @return ChatToolAdapter中ImageView的宽度
     */
    private int getChatToolWidth() {
        // Icon side length comes from the context and a base of 50 through DensityUtil, and is
        // applied as both width and height.
        return DensityUtil.dip2px(context, 50);

    }
    public static interface ChatToolItemOnClickListener {
        public void onClickItem(int pos);
    }

}
