/*
 * Renders support records as list rows and opens a detail screen when a row is tapped. Each row's
 * views are looked up once into a Holder kept in the row's tag, so a recycled row only rebinds its
 * text and click listener. The adapter reads straight from the list it was given, so a caller that
 * appends to that same list and calls notifyDataSetChanged sees the new rows. setList swaps in
 * another list and stops the list view's refresh and load-more indicators.
 */
package com.cyvonia.blld.android.company.module.support.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.support.activity.SupportDetailActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class SupportListAdapter extends BaseAdapter {
    private Handler mHandler;
    private XListView mListView;
    private Context mContext;
    private BasePageListFragment.OnEmptyList onEmptyList;
    private ArrayList<SupportBean> supportBeans = new ArrayList<SupportBean>();
    public boolean isOnTotalModel;

    public SupportListAdapter(Context context, Handler handler,
                          ArrayList<SupportBean> list,
                          XListView listView, BasePageListFragment.OnEmptyList onEmptyList) {
        this.mContext = context;
        this.mHandler = handler;
        this.mListView = listView;
        // The list is kept by reference, not copied; the fragment passes its own mList here and
        // later appends to it directly.
        this.supportBeans = list;
        this.onEmptyList = onEmptyList;
    }

    @Override
    public int getCount() {

        return supportBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return supportBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so the same id can name a different record after the list is
        // replaced.
        return position;
    }

    public void setList(ArrayList<SupportBean> list) {
        // A null list is ignored, which leaves the old rows and the refresh and load-more
        // indicators as they were.
        if (list != null) {
            supportBeans = null;
            supportBeans = list;
            notifyDataSetChanged();
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Rows are inflated only when no recycled view is offered; otherwise the Holder saved in
        // the tag avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_support_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Final so the click listener below captures this position's bean; the listener is set
        // anew on each bind, so a recycled row never opens the bean it showed before.
        final SupportBean supportBean = supportBeans.get(position);

        holder.tvTitle.setText(supportBean.title);
        // Customer, project, submitter and submission time get literal text prefixes; only the
        // title is shown bare.
        holder.tvCompany.setText("客户："+supportBean.company);
        holder.tvProject.setText("项目："+supportBean.project);
        holder.tvName.setText("提交人："+supportBean.name);
        holder.tvTime.setText("提交时间："+supportBean.time);

        holder.bgLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SupportDetailActivity.class);
                // SupportBean is Serializable, so the whole bean travels in the Intent; the key is
                // used exactly as spelled here and the reading side must use the same string.
                intent.putExtra("SUPPROT_BEAN",supportBean);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so getView can rebind without searching the view tree again.
     */
    public class Holder {
        private TextView tvTitle;
        private TextView tvCompany;
        private TextView tvProject;
        private TextView tvName;
        private TextView tvTime;

        private RelativeLayout bgLay;

        public Holder(View view) {
            bgLay = (RelativeLayout) view.findViewById(R.id.support_content_lay);
            tvTitle = (TextView) view.findViewById(R.id.support_title);
            tvCompany = (TextView) view.findViewById(R.id.support_company);
            tvProject = (TextView) view.findViewById(R.id.support_project);
            tvName = (TextView) view.findViewById(R.id.create_name);
            tvTime = (TextView) view.findViewById(R.id.create_time);
        }
    }
}
