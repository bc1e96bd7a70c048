/*
 * Shows a paged, searchable device list, either as a browse screen or as a picker for selecting or
 * binding a device, depending on the launch extras. Filters come from the launch Intent, the
 * search box and a dropdown popup. In bind mode the popup has only bound/unbound toggles. In the
 * other mode it also holds a company chooser and project and production-line spinners. Every
 * filter path ends in query(), which sends DeviceListTask results to queryhandler, and the shared
 * offset field drives paging. When a company, project or line id is preset outside bind mode,
 * GetProjectListTask loads the spinners first and then starts the first device query.
 */
package com.cyvonia.blld.android.company.module.device.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.device.adapter.DeviceListAdapter;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.device.task.DeviceListTask;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.message.activity.ChooseCompanyListActivity;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.message.utils.ConvertStringArrayUtil;
import com.cyvonia.blld.android.company.module.project.task.GetProjectListTask;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.cyvonia.blld.android.company.widget.CustomSpinner;
import com.cyvonia.blld.android.company.widget.FormSearchView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 设备列表页面
 *
 */
public class DeviceListAcitivty extends NavigationBaseActivity implements JsonConst, ConstantField {

    /**
     * Request code passed to startActivityForResult when the company row is tapped;
     * onActivityResult does not compare requestCode against it.
     */
    public static final int CHOOSE_COMPANY = 9700;

    /**
     * Storage permissions requested once in onCreate; a denial opens a dialog pointing the user to
     * system settings.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private FormSearchView searchView;

    private XListView listView;
    /**
     * Backing list owned by the adapter; initListView replaces this instance before the adapter is
     * built, and queryhandler mutates it in place so notifyDataSetChanged sees the changes.
     */
    private ArrayList<DeviceListBean> list = new ArrayList<>();
    private DeviceListAdapter adapter;

    /**
     * True when launched to pick a device; the adapter gets this flag and the preselected id.
     */
    private boolean isSelect;
    private String selectId;

    private String qrcode;
    private String devicename;
    private String search;// 首页搜索返回时的搜索关键字

    // 是否是绑定设备
    private boolean isDeviceBind;//是否绑定设备

    /**
     * Filter popup for the non-bind mode, built once in initPopWindow and toggled by updatePop.
     */
    private PopupWindow popupWindow;
    private CustomSpinner projectSpinner;
    private CustomSpinner prodlineSpinner;
    private ArrayAdapter<String> projectAdapter;

    /**
     * Bind-mode popup, created lazily on the first right-icon tap from popupWindowLay, which
     * initpPopupWindow inflates.
     */
    private PopupWindow bindPopupWindow; // 绑定设备的PopupWindow
    private RelativeLayout bindPopupWindowBlank;

    /**
     * Paging cursor: 0 requests a fresh first page, and after each non-empty page it equals the
     * number of rows already loaded.
     */
    private int offset = 0;
    /**
     * Each flag makes its spinner ignore the next onItemSelected callback, so programmatic
     * selections are not treated as user picks.
     */
    private boolean isProjInitial = true;
    private boolean isProdLineInitial = true;
    private String companyid, companyname, projid, prodlineid;

    private View popupWindowLay, popupView;
    private Button unbindBtn, bindBtn;
    //	0待绑定，1已绑定
    private boolean selectUnbind = false;
    private boolean selectBind = true;
    /**
     * Binding-state filter sent to the server: 0 is added when selectUnbind is set and 1 when
     * selectBind is set, so it may hold neither, one or both values.
     */
    private JSONArray types;

    /**
     * Spinner positions, where 0 means no filter and n means entry n-1 of projects or prodlines;
     * updatePop reapplies them before showing the popup.
     */
    private int projIndex;
    private int prodlineIndex;

    /**
     * Project list from GetProjectListTask; each SimpleData carries its production lines in datas,
     * which feed the second spinner.
     */
    private ArrayList<SimpleData> projects;
    private ArrayList<SimpleData> prodlines;

    private RelativeLayout popupWindowBlank, popupBody;

    private BaffleView popupBaffle;
    private TextView tvCompany;//公司
    private ImageView ivCompanyDel;//清除公司按钮

    /**
     * Receives DeviceListTask results on the main thread: what 0 carries a page of rows and a
     * hasmore flag, and what 101 carries an error text. Both paths then update the empty view and
     * hide the loading baffle.
     */
    private Handler queryhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    ArrayList<DeviceListBean> datalist = (ArrayList<DeviceListBean>) bundle.getSerializable("list");
                    boolean hasMore = bundle.getBoolean("hasmore");
                    listView.setPullLoadEnable(hasMore);
                    // An offset of 0 marks a refresh or new search, so old rows are dropped before
                    // the new page is appended and the pull-to-refresh header is closed.
                    if (offset == 0) {
                        list.clear();
                        listView.stopRefresh();
                    }
                    // Advance the cursor only when rows arrived. For example, a first page of 20
                    // sets offset to 20, and a second page of 15 sets it to 35; an empty page
                    // leaves it unchanged.
                    if (datalist != null && datalist.size() > 0) {
                        list.addAll(datalist);
                        offset = list.size();
                    }
                    listView.stopLoadMore();
                    adapter.notifyDataSetChanged();
                    break;
                case 101:
                    String errormsg = (String) msg.obj;
                    T.show(DeviceListAcitivty.this, errormsg);
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    break;
            }
            // Runs after both success and error, so the empty view reflects whatever rows remain
            // in the list.
            if(list.size() <= 0) {
                nodataLay.setVisibility(View.VISIBLE);
            } else {
                nodataLay.setVisibility(View.GONE);
            }
            baffleLayer.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All filters come from Intent extras; the id, projectid, prodlineid, companyid and
        // companyname extras may be absent, and the String fields are then null.
        isSelect = getIntent().getBooleanExtra("select", false);
        isDeviceBind = getIntent().getBooleanExtra("isdevicebind", false);
        qrcode = getIntent().getStringExtra("qrcode");
        selectId = getIntent().getStringExtra("id"); // 已选择的id

        devicename = getIntent().getStringExtra("devicename");
        search = getIntent().getStringExtra("search"); // 首页搜索过来

        projid = getIntent().getStringExtra("projectid");
        prodlineid = getIntent().getStringExtra("prodlineid");
        companyid = getIntent().getStringExtra("companyid");
        companyname = getIntent().getStringExtra("companyname");

        // Bind mode starts with only unbound devices selected (types = [0]); the other mode starts
        // with no binding filter. The popup must be built here, before initView and initEvent,
        // because they use tvCompany, bindBtn and unbindBtn, which the popup layouts create.
        if (isDeviceBind) {
            selectUnbind = true;
            selectBind = false;
            initpPopupWindow();
        } else {
            selectUnbind = false;
            selectBind = false;
            initPopWindow();
        }
        // initView must run before any query, because query() reads searchView.getText().
        initTitle();
        initView();

        initListView();
        initEvent();
        // With preset company, project or line ids, the spinners must be filled before the first
        // device query so the stored positions line up with the ids; otherwise the device list
        // loads at once.
        if(isFromMyProject()) {
            doQueryProjs(true);
        } else {
            query(true);
        }

        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
        // 权限问题
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> deniedList) {
                super.onPermissionDenied(deniedList);
                // Denied storage permissions lead to a settings dialog listing what was refused;
                // granting needs no further action.
                Helper.showGoSettingDlg(DeviceListAcitivty.this, deniedList);
            }
        });
    }

    /**
     * True when any company, project or line id was passed in, except in bind mode, where those
     * ids are ignored for this decision.
     */
    private boolean isFromMyProject() {
        return (StringUtil.isNotEmpty(companyid) ||
                StringUtil.isNotEmpty(projid) ||
                StringUtil.isNotEmpty(prodlineid))
                    && !isDeviceBind;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the current company filter unchanged.
        if(resultCode != RESULT_OK)
            return;
        SimpleData company = (SimpleData) data.getSerializableExtra("simple_data");
        // A result without a name is ignored. Otherwise the company is stored, shown with its
        // clear button, and the project list is reloaded for it without starting a device query.
        if(company != null && StringUtil.isNotEmpty(company.name)) {
            companyid = company.id;
            companyname = company.name;
            tvCompany.setText(companyname);
            ivCompanyDel.setVisibility(View.VISIBLE);
            doQueryProjs(false);
        }
    }

    /**
     * With true, the full-screen baffle covers the page, and the device query runs once projects
     * arrive. With false, only the popup body gets popupBaffle, as used after a company change
     * inside the open popup. GetProjHandler removes whichever baffle was shown.
     */
    private void doQueryProjs(boolean isNeedQueryDevice) {
        // 查询工程和产线列表
        GetProjectListTask task = new GetProjectListTask(this,
                new GetProjHandler(isNeedQueryDevice), null);
        if(!isNeedQueryDevice) {
            popupBody.addView(popupBaffle);
        } else {
            baffleLayer.setVisibility(View.VISIBLE);
        }
        task.exe(companyid, 0, 0, true);
    }

    /**
     * Fills the project spinner from the task result and, when a project is preselected, fills the
     * line spinner too. The handler remembers which baffle doShowProjs showed so it can remove the
     * matching one before handling the result.
     */
    private class GetProjHandler extends Handler {
        private boolean isNeedQueryDeviceList;
        public GetProjHandler(boolean isNeedQueryDeviceList) {
            this.isNeedQueryDeviceList = isNeedQueryDeviceList;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(!isNeedQueryDeviceList) {
                popupBody.removeView(popupBaffle);
            } else {
                baffleLayer.setVisibility(View.GONE);
            }
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    projects = (ArrayList<SimpleData>) bundle.getSerializable("list");
                    projectAdapter = new ArrayAdapter<>(DeviceListAcitivty.this,
                            android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(projects));
                    projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    projectSpinner.setAdapter(projectAdapter);

                    // The preset projid is turned into a spinner position. If no project matches,
                    // projIndex is 0 and the line spinner is left as it was.
                    projIndex = getPosition(projects, projid);
                    projectSpinner.setSelection(projIndex, true);
                    // projIndex is 1-based over projects because position 0 means no project, so
                    // position 2 reads projects.get(1).
                    if(projIndex > 0) {
                        prodlines = projects.get(projIndex - 1).datas;
                        ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<>(
                                DeviceListAcitivty.this,
                                android.R.layout.simple_spinner_item,
                                ConvertStringArrayUtil.convertStringArray(prodlines));
                        prodlineSpinner.setAdapter(prodlineAdapter);
                        prodlineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        prodlineIndex = getPosition(prodlines, prodlineid);
                        prodlineSpinner.setSelection(prodlineIndex, true);
                    }
                    // A device query starts only on the startup path; on an error result no device
                    // query starts, even on the startup path.
                    if(isNeedQueryDeviceList) {
                        query(true);
                    }
                    break;
                case 101:
                    String errormsg = (String) msg.obj;
                    T.show(DeviceListAcitivty.this, errormsg);
                    break;
            }
        }
    }

    /**
     * Finds id in array by linear search and returns its 1-based spinner position. It returns 0
     * when the array is null or empty, the id is empty, or nothing matches. For example, a match
     * at index 2 returns 3.
     */
    private int getPosition(ArrayList<SimpleData> array, String id) {
        int pos = 0;
        if(array != null && array.size() > 0 && StringUtil.isNotEmpty(id)) {
            for(int i = 0; i < array.size(); i++) {
                if(id.equals(array.get(i).id)) {
                    pos = i + 1;
                    break;
                }
            }
        }
        return pos;
    }

    private void query(boolean isNeedShowBaffle) {
        // The types array is rebuilt from the two toggle flags on every call, so button changes
        // take effect only when the next query runs.
        types = new JSONArray();
        if (selectUnbind)
            types.put(0);
        if (selectBind)
            types.put(1);

        // Pull-to-refresh and load-more pass false, because XListView shows its own progress
        // there.
        if(isNeedShowBaffle)
            baffleLayer.setVisibility(View.VISIBLE);

        DeviceListTask task = new DeviceListTask(this, queryhandler, null);
        // Text the user typed over the device name replaces the name filter.
        String typed = searchView.getText().trim();
        task.query(qrcode, typed, typed.equals(devicename) ? devicename : null, companyid, projid, prodlineid, types, offset);
    }

    private void initEvent() {
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bind mode uses its own lazily created popup; the other mode delegates to
                // updatePop.
                if (isDeviceBind) {
                    if (bindPopupWindow == null)
                        getPopupWindowInstance();
                    // A second tap closes the open popup. Otherwise the layout is measured with
                    // the screen size and the popup is made focusable before it drops below
                    // popAnchor.
                    if (bindPopupWindow.isShowing()) {
                        bindPopupWindow.dismiss();
                    } else {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int screenWidth = dm.widthPixels;
                        int screenHeight = dm.heightPixels;
                        popupWindowLay.measure(screenWidth, screenHeight);
                        bindPopupWindow.setFocusable(true);
                        bindPopupWindow.showAsDropDown(popAnchor);
                        bindPopupWindow.update();
                    }
                } else {
                    updatePop();
                }
            }
        });

        searchView.setClick(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchView.hideInputMethod();
                    // A new search restarts paging; without the reset, the new keyword would be
                    // queried from the old offset.
                    offset = 0;
                    query(true);
                    return true;
                }
                return false;
            }
        });
        searchView.setDelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;// 要重置offset
                searchView.setText("");
                // devicename is cleared along with the box, so the launch device name no longer
                // applies as a filter.
                devicename = "";

                searchView.hideInputMethod();
                query(true);
            }
        });
        searchView.setSearchClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.hideInputMethod();
                offset = 0;// 要重置offset
                query(true);
            }
        });
        // bindPopupWindowBlank exists only in bind mode, so the null check skips this in the other
        // mode.
        if (bindPopupWindowBlank != null)
            bindPopupWindowBlank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bindPopupWindow != null && bindPopupWindow.isShowing()) {
                        bindPopupWindow.dismiss();
                    }
                }
            });
        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound and unbound toggles only flip their flag and repaint; the list reloads
                // on submit or reset in the popup.
                if (selectBind)
                    selectBind = false;
                else
                    selectBind = true;
                setPopbtnBg();

            }
        });
        unbindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectUnbind)
                    selectUnbind = false;
                else
                    selectUnbind = true;
                setPopbtnBg();

            }
        });
    }

    /**
     * The title is "choose device" for picker and bind modes. Otherwise the title depends on
     * whether a device name was passed in.
     */
    private void initTitle() {
        if (isDeviceBind || isSelect)
            title.setText("选择设备");
        else {
            if(StringUtil.isNotEmpty(devicename)) {
                title.setText("设备列表");
            } else {
                title.setText("查一查");
            }
        }
        rightIcon.setVisibility(View.VISIBLE);
    }

    private void initView() {
        if (isDeviceBind)
            searchView = new FormSearchView(this, "输入设备名称、型号搜索");
        else
            searchView = new FormSearchView(this, "输入设备名称、型号、位置搜索");
        // devicename is applied after search, so when both extras are present the box shows the
        // device name.
        if (StringUtil.isNotEmpty(search)) {
            searchView.setText(search);
        }
        if(StringUtil.isNotEmpty(devicename)) {
            searchView.setText(devicename);
        }

        body.addView(searchView);
        popupBaffle = new BaffleView(this);

        // tvCompany exists only after initPopWindow, so in bind mode the preset company name is
        // not shown.
        if(StringUtil.isNotEmpty(companyname) && tvCompany != null) {
            tvCompany.setText(companyname);
            ivCompanyDel.setVisibility(View.VISIBLE);
        }
    }

    private void initListView() {
        listView = new XListView(this);
        list = new ArrayList<>();
        // The adapter shares the list instance that queryhandler fills, and the preselected id is
        // used only in picker mode.
        adapter = new DeviceListAdapter(this, list, isSelect, isDeviceBind);
        if (isSelect && StringUtil.isNotEmpty(selectId)) {
            adapter.selectId = selectId;
        }
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setPullLoadEnable(false);
        // Refresh restarts from offset 0, while load-more keeps the current offset so the next
        // page follows the rows already shown.
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                query(false);
            }

            @Override
            public void onLoadMore() {
                query(false);
            }
        });
        listView.setPullLoadEnable(false);
        body.addView(listView, Helper.fillparent);
    }

    // 初始化PopupWindow
    private void initpPopupWindow() {
        // Builds the bind-mode popup content and paints the toggles from the initial flags
        // (unbound selected). The PopupWindow itself is created later in getPopupWindowInstance.
        popupWindowLay = LayoutInflater.from(this).inflate(R.layout.devicebind_list_popupwindow, null);
        unbindBtn = (Button) popupWindowLay.findViewById(R.id.unbind_btn);
        bindBtn = (Button) popupWindowLay.findViewById(R.id.bind_btn);
        setPopbtnBg();
        bindPopupWindowBlank = (RelativeLayout) popupWindowLay.findViewById(R.id.popupwindow_blank);

        TextView reset = (TextView) popupWindowLay.findViewById(R.id.tv_reset);
        TextView submit = (TextView) popupWindowLay.findViewById(R.id.tv_submit);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears both binding filters and reloads at once from offset 0, without
                // closing the popup.
                selectUnbind = false;
                selectBind = false;
                setPopbtnBg();
                offset = 0;
                query(true);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit closes the popup and reloads from the first page with the current toggle
                // state.
                bindPopupWindow.dismiss();
                offset = 0;
                query(true);
            }
        });
    }

    /**
     * Creates the bind popup once from popupWindowLay. A background drawable is set along with
     * outside touch, so taps outside the popup can dismiss it.
     */
    public void getPopupWindowInstance() {
        if (bindPopupWindow == null) {
            // 实例化popupWindow
            bindPopupWindow = new PopupWindow(popupWindowLay, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bindPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            bindPopupWindow.setTouchable(true);
            bindPopupWindow.setOutsideTouchable(true);
        }
    }

    /**
     * Paints each toggle from its flag, using the pressed drawable and highlight color when
     * selected and the normal ones otherwise; call it after every flag change.
     */
    private void setPopbtnBg() {
        if (selectUnbind) {
            unbindBtn.setBackgroundResource(R.drawable.pop_btn_p);
            unbindBtn.setTextColor(Color.parseColor("#ED9F01"));
        } else {
            unbindBtn.setBackgroundResource(R.drawable.pop_btn_n);
            unbindBtn.setTextColor(Color.parseColor("#333333"));
        }

        if (selectBind) {
            bindBtn.setBackgroundResource(R.drawable.pop_btn_p);
            bindBtn.setTextColor(Color.parseColor("#ED9F01"));
        } else {
            bindBtn.setBackgroundResource(R.drawable.pop_btn_n);
            bindBtn.setTextColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Builds the non-bind filter popup: a company chooser, project and line spinners, binding
     * toggles, and reset and submit actions. It is called before initView, which relies on
     * tvCompany being set here.
     */
    private void initPopWindow() {
        popupView = LayoutInflater.from(this).inflate(R.layout.device_list_popupwindow, null);
        unbindBtn = (Button) popupView.findViewById(R.id.unbind_btn);
        bindBtn = (Button) popupView.findViewById(R.id.bind_btn);
        setPopbtnBg();
        // 实例化popupWindow
        popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindowBlank = (RelativeLayout) popupView.findViewById(R.id.popupwindow_blank);
        popupWindowBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

            }
        });

        // popupBody hosts popupBaffle while projects reload after a company change.
        popupBody = (RelativeLayout) popupView.findViewById(R.id.pop_body_lay);

        RelativeLayout companyLay = popupView.findViewById(R.id.company_lay);
        tvCompany = popupView.findViewById(R.id.tv_company);
        ivCompanyDel = popupView.findViewById(R.id.iv_company_del);
        // Clearing the company resets only the company id and name; the project and line choices
        // stay as they were until reset.
        ivCompanyDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);
            }
        });
        // Opens the company chooser with the current id; the chosen company comes back through
        // onActivityResult.
        companyLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceListAcitivty.this, ChooseCompanyListActivity.class);
                intent.putExtra("id", companyid);
                intent.putExtra("funccode", "projectdevice");
                startActivityForResult(intent, CHOOSE_COMPANY);
            }
        });
        projectSpinner = (CustomSpinner) popupView.findViewById(R.id.spinner_project);
        // projects is still null when this first runs, so the spinner gets whatever
        // ConvertStringArrayUtil returns for null until GetProjHandler installs real data.
        projectAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                ConvertStringArrayUtil.convertStringArray(projects));
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        projectSpinner.setAdapter(projectAdapter);
        prodlineSpinner = (CustomSpinner) popupView.findViewById(R.id.spinner_prodline);

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The first callback after setup or reset is swallowed, so projid and the line
                // spinner are not changed by a selection the user did not make.
                if(isProjInitial) {
                    isProjInitial = false;
                } else {
                    projIndex = position;
                    // A real project rebuilds the line spinner from that project's lines. For
                    // example, position 3 selects projects.get(2). Position 0 clears both project
                    // and line filters and empties the line spinner.
                    if(position > 0) {
                        projid = projects.get(position - 1).id;
                        prodlines = projects.get(position - 1).datas;
                        ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<>(
                                DeviceListAcitivty.this,
                                android.R.layout.simple_spinner_item,
                                ConvertStringArrayUtil.convertStringArray(prodlines));
                        prodlineSpinner.setAdapter(prodlineAdapter);
                        prodlineAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                    } else {
                        projid = null;
                        prodlineid = null;
                        ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<>(
                                DeviceListAcitivty.this,
                                android.R.layout.simple_spinner_item,
                                ConvertStringArrayUtil.convertStringArray(null));
                        prodlineSpinner.setAdapter(prodlineAdapter);
                        prodlineAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        prodlineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // This follows the same first-callback rule as the project spinner. Position n
                // maps to prodlines.get(n-1), and position 0 clears the line filter.
                if(isProdLineInitial) {
                    isProdLineInitial = false;
                } else {
                    prodlineIndex = position;
                    if(position > 0) {
                        prodlineid = prodlines.get(position - 1).id;
                    } else {
                        prodlineid = null;
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        TextView tv_submit = (TextView) popupView.findViewById(R.id.tv_submit);
        TextView tv_reset = (TextView) popupView.findViewById(R.id.tv_reset);
        // Reset clears every filter in this popup and reloads from offset 0 while the popup stays
        // open.
        tv_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);
                projid = null;
                prodlineid = null;
                selectUnbind = false;
                selectBind = false;
                setPopbtnBg();

                projIndex = 0;
                prodlineIndex = 0;
                // Each initial flag is set before its setSelection call, so the next callback from
                // each spinner is ignored instead of rewriting projid or prodlineid.
                isProjInitial = true;
                projectSpinner.setSelection(0, true);
                ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<>(
                        DeviceListAcitivty.this,
                        android.R.layout.simple_spinner_item,
                        ConvertStringArrayUtil.convertStringArray(null));
                prodlineSpinner.setAdapter(prodlineAdapter);
                prodlineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                isProdLineInitial = true;
                prodlineSpinner.setSelection(0, true);

                offset = 0;
                query(true);
            }
        });
        // Submit applies the current company, project, line and binding filters from the first
        // page.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                offset = 0;// 要重置offset
                query(true);
            }
        });

        // 计算相关
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The popup content is measured against the screen size, and the popup gets a background,
        // focus and outside touch so it can be dismissed by tapping outside.
        popupView.measure(screenWidth, screenHeight);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     * Toggles the filter popup; in bind mode popupWindow is never created, so the early return
     * skips it.
     */
    private void updatePop() {
        if(popupWindow == null)
            return;
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // Before showing, the spinners are moved back to the stored positions, and the popup
            // then drops below popAnchor.
            projectSpinner.setSelection(projIndex, true);
            prodlineSpinner.setSelection(prodlineIndex, true);
            popupWindow.showAsDropDown(popAnchor);
            popupWindow.update();
        }
    }
}
