/*
 * Shows one project's detail as a fixed vertical form and loads it when the fragment becomes
 * visible. onCreateView reads the "id" argument and builds the view, or reuses a cached one.
 * setUserVisibleHint and onActivityCreated both call refreshData, which goes ahead only when the
 * view is prepared, the page is visible and no request is running, unless isNeedRefreshList
 * overrides these checks. requestData starts a ProjectDetailTask whose reply arrives in
 * projectDetailHandler: what 0 fills the form through setData, and what 101 shows the error page
 * and a toast. runRequest stops overlapping requests and is cleared for every message the handler
 * receives.
 */
package com.cyvonia.blld.android.company.module.project.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.module.project.task.ProjectDetailTask;
import com.cyvonia.blld.android.company.module.project.view.ProdlinesView;
import com.cyvonia.blld.android.company.module.project.view.SupervisorView;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FileView;
import com.cyvonia.blld.android.company.widget.FormLineView;
import com.cyvonia.blld.android.company.widget.FormTextView;

import java.util.Date;

/**
 * 文件描述：项目详情
 */
public class ProjectDetailFragment extends Fragment {

    /**
     * Becomes true once onCreateView has a view, and is never reset, so refreshData can rely on
     * the views after that.
     */
    private boolean isPrepared;
    /**
     * Mirrors the last value given to setUserVisibleHint.
     */
    private boolean isVisible;
    // 是否需要加载最新数据
    public boolean isNeedRefreshList = false;

    /**
     * Cached so a recreated view hierarchy reuses the same form instead of inflating and refilling
     * a new one.
     */
    private View mView;
    private ScrollView scrollView;
    private LinearLayout body, layout_error;
    private RelativeLayout baffle;
    //条目控件
    private FormTextView companyTv, booknumTv, projectTv, rangeTv, receptiontimeTv, warrantyTv;
    private SupervisorView supervisorView;
    private FormLineView formLineView, formLineView2;
    private FileView documentsView;//文档附件
    private ProdlinesView prodlinesView;//生产线

    /**
     * Set in initUI to 27% of layoutW, cast down; e.g. layoutW 1080 gives 291.6, stored as 291.
     */
    private int titleWidth;//标题控件宽度
    private boolean runRequest = false;//是否正在加载数据
    private boolean hasLoadOnce = false;
    private String projectid;//项目ID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment must be created with arguments, since getArguments() is dereferenced here.
        // If the "id" key is absent, projectid is null and ProjectDetailTask then sends an empty
        // body.
        projectid = args.getString("id");

        if (mView != null) {
            // A View may have only one parent, so the cached view is detached from its old
            // container before it is returned again; otherwise adding it would throw
            // IllegalStateException.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        } else {
            mView = initUI(inflater, container);
        }
        isPrepared = true;
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUserVisibleHint can run before onCreateView, and then refreshData returns early at
        // the isPrepared check; this call retries the load once the view exists.
        if (isVisible) {
            refreshData(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each switch to visible requests fresh data, so returning to this page reloads it unless
        // a request is already running.
        if (isVisibleToUser) {
            isVisible = true;
            refreshData(true);
        } else {
            isVisible = false;
        }
    }

    private View initUI(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_projdetail, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.base_scrollview);
        body = view.findViewById(R.id.body_lay);
        layout_error = (LinearLayout) view.findViewById(R.id.layout_error);
        baffle = (RelativeLayout) view.findViewById(R.id.fragment_baffle);
        FrameLayout container_fl = view.findViewById(R.id.container);

        layout_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the error page is ignored while a load is in progress, so taps cannot
                // start parallel requests.
                if (!runRequest) {
                    hasLoadOnce = false;
                    refreshData(true);
                }
            }
        });

        titleWidth = (int) (BLApp.getInstance().getProportion().layoutW * 0.27);

        // Clears any children the layout inflated into body, so only the rows built below appear.
        body.removeAllViews();
        initItemView();

        Watermark.getInstance().show(getActivity(), container_fl, Helper.getWaterMarkText());
        return view;
    }

    private void initItemView() {
        // When the fragment is not attached there is no context, so no rows are created and the
        // row fields stay null.
        if (getContext() == null)
            return;

        companyTv = new FormTextView(getContext(), "客户", titleWidth, false);
        booknumTv = new FormTextView(getContext(), "项目令号", titleWidth, true);
        projectTv = new FormTextView(getContext(), "项目名称", titleWidth, true);
        rangeTv = new FormTextView(getContext(), "进场施工及竣工时间", titleWidth, true);
        receptiontimeTv = new FormTextView(getContext(), "项目验收时间", titleWidth, true);
        warrantyTv = new FormTextView(getContext(), "质保截止时间", titleWidth, true);
        supervisorView = new SupervisorView(getContext(), "设备主管", titleWidth);
        formLineView = new FormLineView(getContext());
        formLineView2 = new FormLineView(getContext());
        documentsView = new FileView(getContext());
        prodlinesView = new ProdlinesView(getContext());

        // The order of these addView calls is the display order. formLineView2 separates the
        // documents from the production lines, and setData hides it when there are no documents.
        body.addView(companyTv);
        body.addView(booknumTv);
        body.addView(projectTv);
        body.addView(rangeTv);
        body.addView(receptiontimeTv);
        body.addView(warrantyTv);
        body.addView(supervisorView);
        body.addView(formLineView);
        body.addView(documentsView);
        body.addView(formLineView2);
        body.addView(prodlinesView);
    }

    /**
     * 加载数据完成，隐藏所有进度框
     */
    private void onFinishLoad() {
        runRequest = false;
        // Only hides the baffle when it is visible; runRequest is cleared either way.
        if (baffle.getVisibility() == View.VISIBLE) {
            showHideBaffle(false);
        }
    }

    /**
     * 显示错误页面
     */
    private void showErrorPage() {
        if (scrollView != null)
            scrollView.setVisibility(View.GONE);
        if (layout_error != null)
            layout_error.setVisibility(View.VISIBLE);
    }

    /**
     * 显示数据页
     */
    private void showDataView() {
        if (scrollView != null)
            scrollView.setVisibility(View.VISIBLE);
        if (layout_error != null)
            layout_error.setVisibility(View.GONE);
    }

    /**
     * 显示\隐藏加载进度框
     *
     * @param show 是否显示
     */
    private void showHideBaffle(boolean show) {
        if (show) {
            if (baffle != null)
                baffle.setVisibility(View.VISIBLE);
        } else {
            if (baffle != null)
                baffle.setVisibility(View.GONE);
        }
    }

    /**
     * 请求数据
     */
    private void requestData() {
        // Set before the task starts, so calls to refreshData that arrive meanwhile return early
        // at its runRequest check.
        runRequest = true;
        showHideBaffle(true);
        if (getActivity() != null) {//请求数据
            ProjectDetailTask task = new ProjectDetailTask(getActivity(), projectDetailHandler, null);
            task.exe(projectid);
        }
    }

    /**
     * 加载或刷新项目详情数据
     *
     * @param showBaffle 是否显示加载中遮罩
     */
    private void refreshData(boolean showBaffle) {
        // Example: with the page prepared and visible but runRequest true and isNeedRefreshList
        // false, the call returns. With isNeedRefreshList true it continues even while a request
        // runs, starting a second one.
        if (!isPrepared || !isVisible || runRequest) {//如果没有准备好 或者不可见 或者正在加载就退出
            if (!isNeedRefreshList)//是否需要重新加载 false 时不加载
                return;
        }
        // requestData also shows the baffle, so with these lines it ends up visible whatever
        // showBaffle is.
        if (showBaffle)
            showHideBaffle(true);//先显示遮罩
        requestData();
    }

    /**
     * 填充项目详情数据
     */
    private void setData(ProjectBean data) {
        //客户
        companyTv.setContent(data.companyname);
        //项目令号
        booknumTv.setContent(data.booknumber);
        //项目名称
        projectTv.setContent(data.projectname);
        //进场施工及竣工时间
        if (data.starttime <= 0 && data.endtime <= 0) {
            // Both times are unset (<= 0), so the row gets null. Otherwise, start -1 with a valid
            // end gives "-" plus the end date, and a valid start with end -1 gives only the start
            // date.
            rangeTv.setContent(null);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            if (data.starttime > 0) {
                stringBuilder.append(StringUtil.SIMPLE_DATE.format(new Date(data.starttime)));
            }
            if (data.endtime > 0) {
                stringBuilder.append("-");
                stringBuilder.append(StringUtil.SIMPLE_DATE.format(new Date(data.endtime)));
            }
            rangeTv.setContent(stringBuilder.toString());
        }
        //项目验收时间
        if (data.receptiontime > 0) {
            // Acceptance and warranty times follow the same rule: a value > 0 is formatted as a
            // date, and anything else sets null.
            receptiontimeTv.setContent(StringUtil.SIMPLE_DATE.format(new Date(data.receptiontime)));
        } else {
            receptiontimeTv.setContent(null);
        }
        //质保截止时间
        if (data.warranty > 0) {
            warrantyTv.setContent(StringUtil.SIMPLE_DATE.format(new Date(data.warranty)));
        } else {
            warrantyTv.setContent(null);
        }

        supervisorView.setData(data.supervisors);
        documentsView.setFiles(data.documents);
        // The divider before the production lines is hidden when the document list is null or
        // empty, so no separator sits under an empty file area.
        if (data.documents == null || data.documents.size() <= 0) {
            formLineView2.setVisibility(View.GONE);
        } else {
            formLineView2.setVisibility(View.VISIBLE);
        }

        prodlinesView.setData(data.prodlines);
    }

    /**
     * Passes a file's updated state to the documents view. Before initUI has run, documentsView is
     * null and the call does nothing.
     */
    public void updateFileProgress(FileBean bean) {
        if (documentsView != null)
            documentsView.updataFile(bean);
    }

    /**
     * This no-argument Handler uses the Looper of the thread that constructs the fragment, and the
     * tasks post their results to it.
     */
    private Handler projectDetailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the switch for every message, so the loading state is cleared on
            // success, on error and on any other what value.
            onFinishLoad();
            switch (msg.what) {
                // The task puts a ProjectBean in obj for what 0.
                case 0://项目详情
                    hasLoadOnce = true;
                    showDataView();

                    ProjectBean bean = (ProjectBean) msg.obj;
                    setData(bean);
                    break;

                // A 101 message carries a String in obj, as the tasks' exe catch blocks send;
                // T.show displays it over the error page.
                case 101:
                    showErrorPage();
                    T.show(getActivity(), (String) msg.obj);
                    break;
            }
        }
    };

}
