/*
 * Renders TrackBean entries as a vertical timeline. Each row has a node dot joined by lines above
 * and below, followed by title, content and time texts. The node style comes only from the row's
 * position: first, last or middle. Each text collapses when its value is empty. Rows are recycled
 * through a Holder that caches their views, and setView rewrites every view state on each bind.
 */
package com.cyvonia.blld.android.company.module.repair.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.repair.bean.TrackBean;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

public class TrackAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<TrackBean> trackBeans;

    public TrackAdapter(Context mContext, ArrayList<TrackBean> trackBeans) {
        this.mContext = mContext;
        // A null list is replaced by an empty one, so getCount returns 0 and the timeline renders
        // no rows instead of failing.
        this.trackBeans = trackBeans == null ? new ArrayList<TrackBean>() : trackBeans;
    }

    @Override
    public int getCount() {
        return trackBeans.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is empty.
        if(trackBeans != null && trackBeans.size()>0) {
            return trackBeans.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_traceitem, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        setView(position, holder);
        return convertView;
    }

    /**
     * For three items: position 0 gets the top dot with its upper line invisible and its lower
     * line visible, position 1 gets the middle dot with both lines visible, and position 2 gets
     * the bottom dot with its lower line invisible. This joins the dots into one continuous line.
     */
    private void setView(int position, Holder holder) {
        TrackBean trackBean = trackBeans.get(position);
        // Position 0 is checked first. A one-item list therefore gets the top-node style, with its
        // bottom line hidden.
        if (position == 0) {
            holder.node_top_line.setVisibility(View.INVISIBLE);
            holder.node_dot.setBackgroundResource(R.drawable.node_top);
            holder.node_bottom_line.setVisibility(trackBeans.size() == 1 ? View.INVISIBLE : View.VISIBLE);
        } else if (position == trackBeans.size() - 1) {
            holder.node_top_line.setVisibility(View.VISIBLE);
            holder.node_dot.setBackgroundResource(R.drawable.node_bottom);
            holder.node_bottom_line.setVisibility(View.INVISIBLE);
        } else {
            holder.node_top_line.setVisibility(View.VISIBLE);
            holder.node_dot.setBackgroundResource(R.drawable.node_middle);
            holder.node_bottom_line.setVisibility(View.VISIBLE);
        }
        // Title, content and time are each set to GONE when empty rather than INVISIBLE, so a
        // sparse entry shrinks its row instead of leaving blank gaps.
        if (StringUtil.isNotEmpty(trackBean.title)) {
            holder.tv_title.setVisibility(View.VISIBLE);
            holder.tv_title.setText(trackBean.title);
        } else {
            holder.tv_title.setVisibility(View.GONE);
        }
        if (StringUtil.isNotEmpty(trackBean.content)) {
            holder.tv_content.setVisibility(View.VISIBLE);
            holder.tv_content.setText(trackBean.content);
        } else {
            holder.tv_content.setVisibility(View.GONE);
        }
        if (StringUtil.isNotEmpty(trackBean.time)) {
            holder.tv_time.setVisibility(View.VISIBLE);
            holder.tv_time.setText(trackBean.time);
        } else {
            holder.tv_time.setVisibility(View.GONE);
        }
    }

    /**
     * Caches a timeline row's views, and is stored in the row's tag by getView.
     */
    private class Holder {
        public LinearLayout itemLayout;
        public ImageView node_dot;
        public TextView node_top_line;
        public TextView node_bottom_line;
        public TextView tv_title;
        public TextView tv_content;
        public TextView tv_time;

        public Holder(View convertView) {
            itemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
            node_dot = (ImageView) convertView.findViewById(R.id.node_dot);
            node_top_line = (TextView) convertView.findViewById(R.id.node_top_line);
            node_bottom_line = (TextView) convertView.findViewById(R.id.node_bottom_line);
            tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            tv_time = (TextView) convertView.findViewById(R.id.tv_time);
        }
    }

}
