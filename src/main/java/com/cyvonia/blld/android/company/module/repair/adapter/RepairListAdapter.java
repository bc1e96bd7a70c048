/*
 * Binds a list of repair records to rows of an XListView, each row showing title, state label,
 * description, project, an optional customer line, report time and an optional photo grid. Tapping
 * the row opens RepairDetailActivity for that record, and tapping a photo opens
 * MediaGalleryActivity at that photo. Which action buttons appear depends on the record's state
 * and on the global flags BLApp.isRepairEdit and BLApp.isService. The two inner listener classes
 * carry the record id into the activities they start. setList swaps the backing list, redraws, and
 * ends the list view's refresh and load-more indicators.
 */
package com.cyvonia.blld.android.company.module.repair.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.repair.activity.ProgressFeedbackActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.module.support.activity.EditSupportActivity;
import com.cyvonia.blld.android.company.module.support.activity.SupportDetailActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.picture.adapter.ImageGridAdapter;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.view.NoScrollGrid;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class RepairListAdapter extends BaseAdapter {
    /**
     * Backing list for getCount, getItem and getView. The constructor and setList replace it with
     * the caller's list by reference, so later changes to that list show up after
     * notifyDataSetChanged.
     */
    private ArrayList<RepairBean> repairBeans = new ArrayList<>();
    private Context mContext;
    private XListView mListView;
    private Handler mHandler;
    public boolean isOnTotalModel;
    private BasePageListFragment.OnEmptyList onEmptyList;

    public RepairListAdapter(Context mContext, Handler mHandler, ArrayList<RepairBean> repairBeans,
                             XListView mListView, BasePageListFragment.OnEmptyList onEmptyList) {
        this.mContext = mContext;
        this.mHandler = mHandler;
        this.mListView = mListView;
        this.repairBeans = repairBeans;
        this.onEmptyList = onEmptyList;
    }

    @Override
    public int getCount() {
        return repairBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return repairBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null argument is ignored, which leaves the current rows and the list view's loading
     * indicators unchanged. Otherwise the rows are redrawn, and both stopLoadMore and stopRefresh
     * are called, so whichever paging gesture started the load is closed without the caller
     * tracking which one it was.
     */
    public void setList(ArrayList<RepairBean> repairBeans) {
        if (repairBeans != null) {
            this.repairBeans = null;
            this.repairBeans = repairBeans;
            notifyDataSetChanged();
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Rows are recycled with their Holder kept in the view tag. Every branch below therefore
        // sets the visibility of each view it touches, or a reused row would keep the previous
        // record's layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_repair_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Declared final so the anonymous click listeners below capture the record bound to this
        // position, not whichever record the row shows later.
        final RepairBean repairBean = repairBeans.get(position);
        holder.tvTitle.setText(repairBean.title);
        holder.tvState.setText(getStateStr(repairBean.state));
        holder.tvDesc.setText("故障描述：" + repairBean.desc);
        holder.tvProject.setText("项目：" + repairBean.project);
        // The customer line collapses (GONE) when the company is empty, so rows without a customer
        // take no extra space.
        if(StringUtil.isNotEmpty(repairBean.company)){
            holder.tvCompany.setVisibility(View.VISIBLE);
            holder.tvCompany.setText("客户：" + repairBean.company);
        }else{
            holder.tvCompany.setVisibility(View.GONE);
        }
        holder.tvTime.setText("报修时间：" + repairBean.timeStr);
        // A new ImageGridAdapter is built on each bind from this record's media list. A record
        // with a null or empty list hides the grid.
        if (repairBean.media != null && repairBean.media.size() > 0) {
            holder.photoGrid.setVisibility(View.VISIBLE);
            ImageGridAdapter mAdapter = new ImageGridAdapter(0, repairBean.media, mContext, BLApp.getInstance()
                    .getImageWorkerObj());
            holder.photoGrid.setAdapter(mAdapter);
            holder.photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v1, int position1, long id) {
                    // A tap on a media item whose upload progress equals 101 does nothing. Any
                    // other item fades with the grid animation and opens the gallery at the tapped
                    // index.
                    if (repairBean.media.get(position1).getUpload_progress() != 101) {
                        v1.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.grid_item_alpha_anim));
                        imageBrower(position1, repairBean.media);
                    }
                }
            });
        } else {
            holder.photoGrid.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a recycled row always opens the record it
        // currently shows, passing its id and the "function" extra.
        holder.bgLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RepairDetailActivity.class);
                intent.putExtra("id", repairBean.id);
                intent.putExtra("function", "repair");
                mContext.startActivity(intent);
            }
        });

        // Only states 0, 1 and 2 show the button row here. Any other value hides btnsLay.
        int state = repairBean.state;

        // For example, state 0 with isRepairEdit turns tvHandleOver into the progress-feedback
        // entry. State 1 with isRepairEdit shows both buttons: tvProgress opens feedback and
        // tvHandleOver starts a new support record. State 2 with isService shows only
        // tvHandleOver, which opens the existing support record.
        switch (state) {
        case 0:

            holder.btnsLay.setVisibility(View.VISIBLE);
            holder.tvProgress.setVisibility(View.GONE);
            if (BLApp.isRepairEdit) {
                holder.tvHandleOver.setVisibility(View.VISIBLE);
                holder.tvHandleOver.setText("进度反馈");
                holder.tvHandleOver.setOnClickListener(new ProgressFeedbackListener(repairBean.id));
            } else {
                holder.tvHandleOver.setVisibility(View.GONE);
            }

            break;
        case 1:
            holder.btnsLay.setVisibility(View.VISIBLE);
            if (BLApp.isRepairEdit) {
                holder.tvProgress.setVisibility(View.VISIBLE);
                holder.tvHandleOver.setVisibility(View.VISIBLE);
                holder.tvHandleOver.setText("处理完成");
                holder.tvProgress.setOnClickListener(new ProgressFeedbackListener(repairBean.id));
                holder.tvHandleOver.setOnClickListener(new HandleOverListener(repairBean.id, true, repairBean));
            } else {
                holder.tvProgress.setVisibility(View.GONE);
                holder.tvHandleOver.setVisibility(View.GONE);
            }

            break;
        case 2:
            holder.btnsLay.setVisibility(View.VISIBLE);
            holder.tvProgress.setVisibility(View.GONE);
            if (BLApp.isService) {
                holder.tvHandleOver.setVisibility(View.VISIBLE);
                holder.tvHandleOver.setText("售后服务单");
                holder.tvHandleOver.setOnClickListener(new HandleOverListener(repairBean.id, false, repairBean));

            } else {
                holder.tvHandleOver.setVisibility(View.GONE);
            }

            break;

        default:
            // Only the container is hidden here. The child buttons keep whatever settings a
            // previous bind left, but they cannot be seen inside a GONE parent.
            holder.btnsLay.setVisibility(View.GONE);
            break;
        }

        return convertView;
    }

    /**
     * Sends the record's whole media list with the tapped offset, and passes needdelete as false
     * so the gallery opens for viewing only.
     */
    private void imageBrower(int position, ArrayList<PicInfo> media) {
        Intent intent = new Intent();
        intent.setClass(mContext, MediaGalleryActivity.class);
        intent.putExtra("needdelete", false);
        intent.putExtra("list", media);
        intent.putExtra("offset", position);
        mContext.startActivity(intent);
    }

    /**
     * Maps states 0 to 2 to their labels. Any other state yields an empty label, so tvState shows
     * nothing for it.
     */
    private String getStateStr(int state) {
        String result = "";
        switch (state) {
        case 0:
            result = "待处理";
            break;
        case 1:
            result = "处理中";
            break;
        case 2:
            result = "已处理";
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Opens ProgressFeedbackActivity for one repair record, passing the id and the "funccode"
     * extra set to "repair".
     */
    private class ProgressFeedbackListener implements View.OnClickListener {
        private String id;

        public ProgressFeedbackListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ProgressFeedbackActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("funccode", "repair");
            mContext.startActivity(intent);
        }

    }

    /**
     * With isAdd true, opens EditSupportActivity with a new SupportBean prefilled from the repair
     * record's code, company, booknumber and project. With isAdd false, opens
     * SupportDetailActivity with only recordId and type set. Both paths use type 0 and the extra
     * key "SUPPROT_BEAN", spelled exactly as the receiving activities must read it.
     */
    private class HandleOverListener implements View.OnClickListener {
        private String id;
        private boolean isAdd;
        private RepairBean repairBean;

        public HandleOverListener(String id, boolean isAdd, RepairBean repairBean) {
            this.id = id;
            this.isAdd = isAdd;
            this.repairBean = repairBean;
        }

        @Override
        public void onClick(View v) {
            if (isAdd) {
                Intent intent = new Intent(mContext, EditSupportActivity.class);
                SupportBean supportBean = new SupportBean();
                supportBean.recordId = id;
                supportBean.type = 0;

                supportBean.code = repairBean.code;
                supportBean.company = repairBean.company;
                supportBean.booknumber = repairBean.booknumber;
                supportBean.project = repairBean.project;

                intent.putExtra("SUPPROT_BEAN", supportBean);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, SupportDetailActivity.class);
                SupportBean supportBean = new SupportBean();
                supportBean.recordId = id;
                supportBean.type = 0;
                intent.putExtra("SUPPROT_BEAN", supportBean);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Looks up each row's views once per inflation, so recycled rows skip the findViewById calls.
     */
    public class Holder {
        private RelativeLayout bgLay;
        private RelativeLayout btnsLay;
        private TextView tvProgress;
        private TextView tvHandleOver;

        private TextView tvTitle;
        private TextView tvState;
        private TextView tvDesc;
        private TextView tvCompany;
        private TextView tvProject;
        private TextView tvTime;
        private NoScrollGrid photoGrid;

        public Holder(View v) {
            bgLay = (RelativeLayout) v.findViewById(R.id.repair_content_lay);
            btnsLay = (RelativeLayout) v.findViewById(R.id.repair_btns);
            tvProgress = (TextView) v.findViewById(R.id.repair_progressfeedback);
            tvHandleOver = (TextView) v.findViewById(R.id.repair_handleover);
            tvTitle = (TextView) v.findViewById(R.id.repair_title);
            tvState = (TextView) v.findViewById(R.id.repair_state);
            tvDesc = (TextView) v.findViewById(R.id.repair_desc);
            tvCompany = (TextView) v.findViewById(R.id.repair_company);
            tvProject = (TextView) v.findViewById(R.id.repair_project);
            tvTime = (TextView) v.findViewById(R.id.repair_time);
            photoGrid = (NoScrollGrid) v.findViewById(R.id.list_item_grid);
            // ColorDrawable(0) is fully transparent, so tapped grid cells show no selector
            // highlight.
            photoGrid.setSelector(new ColorDrawable(0));
        }
    }

}
