/*
 * Shows the user's current project as a list of its production lines beside a paged grid of device
 * types for the selected line, with a watermark over the content. onResume loads the project list
 * while no project is held. projectHandler keeps the first project, and initProject fills the
 * lines and selects the first one. queryDevice then fetches device types, which deviceHandler
 * appends to deviceList. Choosing another line, scrolling the grid to its end, or picking a
 * project in the chooser resets or extends deviceList and queries again, with baffleLayer shown
 * until the response is handled.
 */
package com.cyvonia.blld.android.company.module.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.task.GetAllNoReadCountTask;
import com.cyvonia.blld.android.company.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.company.module.device.bean.DeviceTypeBean;
import com.cyvonia.blld.android.company.module.device.task.DeviceTypeTask;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.project.activity.ChooseProjectActivity;
import com.cyvonia.blld.android.company.module.project.activity.ProjectDetailFragmentActivity;
import com.cyvonia.blld.android.company.module.project.adapter.DeviceGridViewAdapter;
import com.cyvonia.blld.android.company.module.project.adapter.ProdLineAdapter;
import com.cyvonia.blld.android.company.module.project.task.GetProjectListTask;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormSearchView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class MyProjectActivity extends BaseWatcherActivity implements ConstantField,
        JsonConst {
    /**
     * Request code for ChooseProjectActivity; onActivityResult only acts on results carrying it.
     */
    private final int SELECT_PROJECT = 0;
    private GridView gridView;
    private ListView listView;
    private ProdLineAdapter prodLineAdapter;
    private DeviceGridViewAdapter gridImageAdapter;
    public BLApp app;
    public LayoutProportion lp = null;
    private FormSearchView searchView;
    private RelativeLayout searchBody = null;
    private RelativeLayout baffleLayer = null;
    private FrameLayout mContainer;
    private RelativeLayout nodataLay = null;
    private RelativeLayout body = null;
    public TextView waitTv = null;
    private RelativeLayout projectBody;
    private RelativeLayout enterLay;
    private TextView projectTv;
    private ImageView noDataImg = null;
    private ImageView enterIcon;
    public TextView nodatatext;
    private ImageView detailIcon;
    /**
     * Null until the first project list arrives; onResume re-queries on every resume while it
     * stays null, so a failed or empty load is retried when the screen returns.
     */
    private SimpleData project = null;
    /**
     * Selected production line, also flagged with isSelect so the adapter can mark it; null when
     * the project has no lines, and device queries are only made while it is set.
     */
    private SimpleData curProdline = null;
    private ArrayList<SimpleData> prodLines = new ArrayList<>();
    /**
     * Shared with gridImageAdapter; its size doubles as the paging position sent by queryDevice,
     * so it must be cleared before a fresh query.
     */
    private ArrayList<DeviceTypeBean> deviceList = new ArrayList<>();
    /**
     * Last "hasmore" value seen by deviceHandler; the scroll listener only loads another page
     * while it is true.
     */
    private boolean hasMore = false;
    private String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myproject);
        app = (BLApp) this.getApplication();
        lp = app.getProportion();
        // initView must run first, because iniEvent, initAdapter and initGrid attach listeners and
        // adapters to the views it looks up.
        initView();
        iniEvent();
        initAdapter();
        initGrid();
        Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (project == null) {
            baffleLayer.setVisibility(View.VISIBLE);
            queryProject();
        }
        // Both refreshes run on every resume, whether or not a project is loaded.
        reqRedDot();
        getAllNoReadCount();
    }


    private void reqRedDot() {
        ArrayList<Integer> redDotFuncs = FunctionConfigUtil.getRedDotFuncs();
        // No handler is passed, so nothing in this activity reacts to the result.
        FunctionRedDotTask task = new FunctionRedDotTask(this, null, null);
        task.exe(redDotFuncs);
    }

    private void queryProject() {
        GetProjectListTask task = new GetProjectListTask(this, projectHandler, null);
        // The response is handled in projectHandler.
        task.exe(null, 1, 0, true);
    }

    private void queryDevice() {
        DeviceTypeTask deviceTypeTask = new DeviceTypeTask(this, deviceHandler, null);

        // The third argument is the number of device types already held: 0 right after a clear, or
        // 20 once 20 items are loaded. deviceHandler appends whatever comes back.
        deviceTypeTask.query(project.id, curProdline.id, deviceList.size());

        // Every device query also requests external storage read and write permission; a grant
        // does nothing, and a denial opens the dialog that sends the user to settings.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {

            /*
             * 权限通过
             */
            @Override
            public void onPermissionGranted() {
            }

            /*
             * 权限拒绝
             */
            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> permissionList) {
                super.onPermissionDenied(permissionList);
                Helper.showGoSettingDlg(MyProjectActivity.this, permissionList);
            }
        });
    }

    private void initAdapter() {
        prodLineAdapter = new ProdLineAdapter(this, prodLines);
        listView.setAdapter(prodLineAdapter);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the flag on the previous line so only one line is marked selected.
                if (curProdline != null) {
                    curProdline.isSelect = false;
                }
                curProdline = prodLines.get(position);
                curProdline.isSelect = true;
                prodLineAdapter.notifyDataSetChanged();

                // Emptying the list resets the paging position to 0 for the new line and removes
                // the old line's devices from the grid before the query.
                deviceList.clear();
                gridImageAdapter.notifyDataSetChanged();
                baffleLayer.setVisibility(View.VISIBLE);
                queryDevice();
            }
        });
    }

    private void initGrid() {
        gridImageAdapter = new DeviceGridViewAdapter(this,
                deviceList);
        gridView.setAdapter(gridImageAdapter);
        gridImageAdapter.setOnItemClickListener(new DeviceGridViewAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // curProdline is non-null here, because device types are only queried once a line
                // is selected.
                DeviceTypeBean bean = deviceList.get(position);
                Intent intent = new Intent();
                intent.setClass(MyProjectActivity.this, DeviceListAcitivty.class);
                intent.putExtra("devicename", bean.name);
                intent.putExtra("projectid", project.id);
                intent.putExtra("prodlineid", curProdline.id);
                intent.putExtra("companyid", project.companyid);
                intent.putExtra("companyname", project.companyname);
                startActivity(intent);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires once scrolling stops with the last item visible, for example with 12 items
                // when the last visible position is 11, which equals 12 - 1.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    // 判断是否滚到底部
                    if (hasMore) {
                        baffleLayer.setVisibility(View.VISIBLE);
                        queryDevice();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private Handler projectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 101 carries a message string in msg.obj; it is shown and the empty layout
                // replaces the body.
                case 101:
                    baffleLayer.setVisibility(View.GONE);
                    T.show(MyProjectActivity.this, (String) msg.obj);
                    showEmpty();
                    break;
                case 0:
                    Bundle data = msg.getData();
                    if (data != null) {
                        ArrayList<SimpleData> list = (ArrayList<SimpleData>) data
                                .getSerializable("list");
                        if (list != null && list.size() > 0) {
                            // Only the first project of the returned list is used.
                            project = list.get(0);
                            initProject();
                            // When a line is selected, the cover stays up until deviceHandler
                            // hides it after the device response.
                            if (curProdline != null) {
                                queryDevice();
                            } else {
                                baffleLayer.setVisibility(View.GONE);
                            }
                        } else {
                            baffleLayer.setVisibility(View.GONE);
                            showEmpty();
                        }
                    } else {
                        baffleLayer.setVisibility(View.GONE);
                        showEmpty();
                    }
                    break;
            }
        }
    };

    private Handler deviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    T.show(MyProjectActivity.this, (String) msg.obj);
                    test();
                    break;
                case 0:
                    Bundle data = msg.getData();
                    if (data != null) {
                        // Bundle.getBoolean returns false for a missing key, which stops further
                        // paging.
                        hasMore = data.getBoolean("hasmore");
                        ArrayList<DeviceTypeBean> list = (ArrayList<DeviceTypeBean>) data
                                .getSerializable("list");
                        if (list != null && list.size() > 0) {
                            // Results are appended rather than replaced, so pages accumulate in
                            // the grid.
                            deviceList.addAll(list);
                        }
                        gridImageAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            // Runs after every message, including errors and unhandled codes.
            baffleLayer.setVisibility(View.GONE);
        }
    };

    private void test() {

    }

    private void initProject() {
        // A null project, such as a chooser result without the extra, falls through to the empty
        // layout.
        if (project != null) {
            body.setVisibility(View.VISIBLE);
            nodataLay.setVisibility(View.GONE);
            projectTv.setText(project.name);

            // The previous project's lines are dropped before the new ones are added, and the
            // first new line becomes selected.
            prodLines.clear();
            if (project.datas != null && project.datas.size() > 0) {
                prodLines.addAll(project.datas);
                curProdline = prodLines.get(0);
                curProdline.isSelect = true;
                prodLineAdapter.notifyDataSetChanged();
                gridImageAdapter.notifyDataSetChanged();
            } else {
                // With no lines there is nothing to query; callers check curProdline before
                // calling queryDevice.
                curProdline = null;
            }
            // Clearing here resets paging, so the next queryDevice starts from 0.
            deviceList.clear();
            prodLineAdapter.notifyDataSetChanged();
            gridImageAdapter.notifyDataSetChanged();
        } else {
            showEmpty();
        }
    }

    private void showEmpty() {
        body.setVisibility(View.GONE);
        nodataLay.setVisibility(View.VISIBLE);
    }

    /**
     * These handlers read project.id and expect a project to be loaded already. Search passes no
     * line when the project has none.
     */
    private void iniEvent() {

        // projectTv and detailIcon both open the detail screen for the current project id.
        projectTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyProjectActivity.this, ProjectDetailFragmentActivity.class);
                intent.putExtra("id", project.id);
                startActivity(intent);
            }
        });

        detailIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyProjectActivity.this, ProjectDetailFragmentActivity.class);
                intent.putExtra("id", project.id);
                startActivity(intent);
            }
        });

        enterLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyProjectActivity.this, ChooseProjectActivity.class);
                intent.putExtra("id", project.id);
                // The result comes back in onActivityResult under SELECT_PROJECT.
                startActivityForResult(intent, SELECT_PROJECT);
            }
        });

        searchView.setSearchClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyProjectActivity.this, DeviceListAcitivty.class);
                intent.putExtra("search", searchView.getText());
                intent.putExtra("projectid", project.id);
                intent.putExtra("prodlineid", curProdline == null ? null : curProdline.id);
                intent.putExtra("companyid", project.companyid);
                intent.putExtra("companyname", project.companyname);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        // Reassigns the lp value set in onCreate; initproportion below reads it.
        lp = BLApp.getInstance().getProportion();
        mContainer = (FrameLayout) findViewById(R.id.container);
        body = (RelativeLayout) findViewById(R.id.body);
        searchBody = (RelativeLayout) findViewById(R.id.search_body);
        projectBody = (RelativeLayout) findViewById(R.id.project_body);
        enterLay = (RelativeLayout) findViewById(R.id.enter_lay);
        listView = (ListView) findViewById(R.id.listView);
        gridView = (GridView) findViewById(R.id.gridView);
        projectTv = (TextView) findViewById(R.id.project_tv);
        nodatatext = (TextView) findViewById(R.id.list_none_text);
        baffleLayer = (RelativeLayout) findViewById(R.id.myproject_baffle_layer);
        nodataLay = (RelativeLayout) findViewById(R.id.list_none_layout);
        detailIcon = (ImageView) findViewById(R.id.detail_icon);
        enterIcon = (ImageView) findViewById(R.id.enter_icon);
        noDataImg = (ImageView) findViewById(R.id.list_none_img);
        waitTv = (TextView) findViewById(R.id.myproject_baffle_tv);
        // The search view is built in code and added into searchBody rather than inflated from the
        // layout.
        searchView = new FormSearchView(this, "请输入设备名称、型号、位置搜索");
        searchBody.addView(searchView);
        initproportion();
    }

    private void initproportion() {
        // Sizes come from the screen proportions; the empty-state image is a square three title
        // heights on each side.
        Helper.setHeightAndWidth(noDataImg, lp.titleH * 3, lp.titleH * 3);
        projectBody.getLayoutParams().height = lp.titleH;
        // Integer arithmetic: a layoutW of 650 gives 160, and 1080 gives 172800 / 650, truncated
        // to 265.
        listView.getLayoutParams().width = lp.layoutW * 160 / 650;
        // Five percent of the layout width, truncated by the cast: 1080 gives 54.
        detailIcon.getLayoutParams().width = (int) (lp.layoutW * 0.05);
        detailIcon.getLayoutParams().height = (int) (lp.layoutW * 0.05);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed chooser results leave the current project unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == SELECT_PROJECT) {
            // The chooser returns the chosen project under "simple_data"; initProject then resets
            // the lines and devices for it.
            project = (SimpleData) data.getSerializableExtra("simple_data");
            initProject();
            if (curProdline != null) {
                baffleLayer.setVisibility(View.VISIBLE);
                queryDevice();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getAllNoReadCount() {
        // No handler is given, so the count result is not used here.
        GetAllNoReadCountTask task = new GetAllNoReadCountTask();
        task.exe();
    }
}
