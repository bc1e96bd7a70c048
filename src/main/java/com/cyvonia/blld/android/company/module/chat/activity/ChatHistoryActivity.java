/*
 * Shows a project's chat history in a pull-to-refresh list, filtered by search text and an
 * optional start/end time picked in a drop-down popup. Every fetch goes through query(), which
 * starts a GetChatHistoryTask. The task answers queryHandler with what 0 (a ChatBean list) or 101
 * (error text), and the handler merges the list into chatList, which the ChatAdapter displays.
 * direction, msgId and refresh are shared paging state: filter() resets them for a new search,
 * while onRefresh() and onLoadMore() anchor them on the first or last loaded message.
 */
package com.cyvonia.blld.android.company.module.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.chat.adapter.ChatAdapter;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.task.GetChatHistoryTask;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.chat.view.MsgListView;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormSearchView;
import com.cyvonia.blld.android.company.widget.datepicker.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ChatHistoryActivity extends NavigationBaseActivity implements
        View.OnTouchListener, MsgListView.IXListViewListener, JsonConst, ConstantField {

    private RelativeLayout endTimeLay;
    private RelativeLayout startTimeLay;
    private TextView endTimeTv;
    private TextView startTimeTv;

    // popupWindow在弹出状态下的背景对话框
    private RelativeLayout popupWindowBlank;
    private View popupWindowLay;

    /**
     * Paging directions passed to the task: FORWARD results are inserted at the top of the list
     * (pull-to-refresh), BACK results are appended at the bottom (load more).
     */
    private final int DIRECTION_FORWARD = 0;
    private final int DIRECTION_BACK = 1;

    private StaffReceiver staffReceiver;
    private PopupWindow popupWindow;

    private MsgListView listView;
    private FormSearchView searchView;
    private ChatAdapter adapter;

    // 用户id
    private String userId;
    // 工程id
    private String projectId;
    /**
     * Id of the loaded message used as the paging anchor; null after setRefresh, so the next query
     * starts a fresh result set.
     */
    private String msgId;

    private ArrayList<ChatBean> chatList = new ArrayList<ChatBean>();

    private BLApp blApp;

    /**
     * Selected time range in epoch milliseconds; any value <= 0 means that end is not chosen.
     * DateTimeOnClick sets these and reset() puts them back to -1.
     */
    private long starttime = -1;
    private long endtime = -1;

    private int direction = DIRECTION_FORWARD;

    /**
     * While true, the next successful result replaces chatList instead of merging into it, and
     * query() sends the time range; the handler clears it after that first result.
     */
    private boolean refresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blApp = BLApp.getInstance();
        projectId = getIntent().getStringExtra("projectid");
        userId = getIntent().getStringExtra("userid");
        // initView must run first, because initEvent and initListView use the listView and
        // searchView it creates.
        initView();
        initEvent();
        initListView();
        initpPopupWindow();
        registerStaffReceiver();
        // The overlay stays up until queryHandler receives a reply to this first query.
        baffleLayer.setVisibility(View.VISIBLE);
        query();
        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterStaffReceiver();
    }

    /**
     * Listens for the "intent_filter_project_user" broadcast; onDestroy unregisters the receiver.
     */
    private void registerStaffReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                "intent_filter_project_user");
        staffReceiver = new StaffReceiver();
        Helper.registerAppReceiver(this, staffReceiver, intentFilter);
    }

    private void unRegisterStaffReceiver() {
        if (staffReceiver != null) {
            unregisterReceiver(staffReceiver);
        }
    }

    /**
     * what 0 carries an ArrayList<ChatBean> in obj and what 101 carries an error text to show.
     */
    private Handler queryHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    @SuppressWarnings("unchecked")
                    ArrayList<ChatBean> list = (ArrayList<ChatBean>) msg.obj;
                    // The first result after a new filter drops the previous messages exactly
                    // once; later pages keep them.
                    if (refresh) {
                        chatList.clear();
                        refresh = false;
                    }
                    if (direction == DIRECTION_FORWARD) {
                        listView.stopRefresh();
                        // New messages go before the current ones, so existing rows shift down by
                        // list.size().
                        chatList.addAll(0, list);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        adapter.notifyDataSetChanged();
                        if (adapter != null && listView != null) {
                            // Selecting index list.size() keeps the former top row in view: after
                            // 20 messages are prepended, row 20 is the message that was first
                            // before the refresh.
                            listView.setSelection(list.size());
                        }
                    } else {
                        listView.stopLoadMore();
                        // An empty page turns load-more off for this result set; filter() turns it
                        // on again when a start time is set.
                        if (list.size() == 0) {
                            listView.setPullLoadEnable(false);
                        }
                        // When the first BACK page of a new search arrives, moveIndex(0) scrolls
                        // to the top once the rows are laid out.
                        if (chatList.size() == 0) {
                            chatList.addAll(list);
                            adapter.notifyDataSetChanged();
                            moveIndex(0);
                        } else {
                            chatList.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // The empty-state layout follows the merged list, not the size of the last
                    // page.
                    if (chatList.size() > 0) {
                        nodataLay.setVisibility(View.GONE);
                    } else {
                        nodataLay.setVisibility(View.VISIBLE);
                    }
                    break;
                case 101:
                    T.show(ChatHistoryActivity.this, (String) msg.obj);
                    // On failure only the pull animation for the pending direction is stopped, and
                    // chatList stays as it was.
                    if (direction == DIRECTION_FORWARD) {
                        listView.stopRefresh();
                    } else {
                        listView.stopLoadMore();
                    }
                    break;
            }
            // Hidden after every message, success or failure, so the blocking overlay shown by
            // onCreate or filter() goes away.
            baffleLayer.setVisibility(View.GONE);
            super.handleMessage(msg);
        }
    };

    /**
     * Nothing is queried while projectId is empty. The time range is sent only with the first
     * query of a result set; later pages are located by msgId and direction.
     */
    private void query() {
        if (StringUtil.isNotEmpty(projectId)) {
            GetChatHistoryTask task = new GetChatHistoryTask(this, queryHandler,
                    null);
            if (refresh) {
                task.startTime = starttime;
                task.endTime = endtime;
            }
            task.search = searchView.getText();
            task.projectId = projectId;
            task.userId = userId;
            task.query(direction, msgId);
        }
    }

    /**
     * Load-more starts off and only filter() turns it on, when a start time is set. Pull-refresh
     * stays on for paging from the first loaded message.
     */
    private void initListView() {
        listView.setCacheColorHint(0);
        listView.setFadingEdgeLength(0);
        listView.setOnTouchListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setDividerHeight(0);
        adapter = new ChatAdapter(this, chatList,
                listView);
        listView.setAdapter(adapter);
    }

    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchView.setDelClick(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                searchView.setText("");
                filter();
            }
        });
        searchView.setSearchClick(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                filter();
            }
        });
        searchView
                .setClick(new android.widget.TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            filter();
                            return true;
                        }
                        return false;
                    }
                });
        // Creates the popup on first use, then toggles it: a tap while it is showing dismisses it;
        // otherwise it is measured against the screen size and dropped below popAnchor.
        rightIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (popupWindow == null) {
                    getPopupWindowInstance();
                }
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay()
                            .getMetrics(outMetrics);
                    int width = outMetrics.widthPixels;
                    int height = outMetrics.heightPixels;

                    popupWindowLay.measure(
                            width,
                            height);

                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(popAnchor);
                    popupWindow.update();
                }
            }
        });
        if (popupWindowBlank != null) {
            popupWindowBlank.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Starts a new result set from the current search text and time range. With a start time set,
     * results arrive as BACK pages that are appended and continued by load-more. Without one, they
     * arrive as FORWARD pages continued by pull-refresh, and load-more is turned off.
     */
    private void filter() {

        searchView.hideInputMethod();
        baffleLayer.setVisibility(View.VISIBLE);
        if (starttime > 0) {
            listView.setPullLoadEnable(true);
            setRefresh(DIRECTION_BACK);
        } else {
            listView.setPullLoadEnable(false);
            setRefresh(DIRECTION_FORWARD);
        }
        query();
    }

    /**
     * Clearing msgId and setting refresh makes the next query send the time range with no anchor,
     * and makes its result replace chatList.
     */
    private void setRefresh(int type) {
        this.direction = type;
        msgId = null;
        refresh = true;
    }

    private void initView() {
        listView = new MsgListView(this);
        searchView = new FormSearchView(this, "搜索");
        body.addView(searchView);
        body.addView(listView);

        searchView.setBackgroundColor(Color.parseColor("#E5E5E5"));
        container.setBackgroundColor(Color.parseColor("#E5E5E5"));
        titleLayout.setBackgroundColor(Color.parseColor("#E5E5E5"));
        title.setText("消息记录");
        rightIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the selection 100 ms later on the main looper, so it applies after
     * notifyDataSetChanged has rebuilt the rows.
     */
    private void moveIndex(final int index) {
        new Handler(getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (adapter != null && listView != null) {
                    listView.setSelection(index);
                }

            }
        }, 100);
    }

    /**
     * For each loaded message whose sender passes ChatUtils.isChatTo and appears in the app's user
     * map, copies the current name and header file id onto the message, then redraws. Messages
     * from senders missing from the map keep their old values.
     */
    private class StaffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            HashMap<String, UserBean> userMap = app.getUserMap();
            for (ChatBean bean : chatList) {
                if (ChatUtils.isChatTo(bean.from)) {
                    if (userMap.containsKey(bean.from)) {
                        UserBean userBean = userMap
                                .get(bean.from);
                        bean.userName = userBean.name;
                        bean.userHeadFileId = userBean.headerfileid;
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns false so the list still receives and handles the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Anchors on the first loaded message. With an empty list, msgId keeps its current value (null
     * after a filter), so the query asks again for the start of the result set.
     */
    @Override
    public void onRefresh() {
        direction = DIRECTION_FORWARD;
        if (chatList.size() > 0) {
            msgId = chatList.get(0).id;
        }
        query();
    }

    /**
     * Does nothing on an empty list, since there is no last message to anchor on.
     */
    @Override
    public void onLoadMore() {
        if (chatList.size() > 0) {
            direction = DIRECTION_BACK;
            msgId = chatList.get(chatList.size() - 1).id;
            query();
        }
    }

    @Override
    public void updateBottom(boolean scroll_2_bottom) {

    }

    /**
     * Inflates the time-filter popup and wires its controls: a time row opens a date picker, Reset
     * clears both times and reloads, Submit closes the popup and reloads with the chosen range,
     * and the blank area closes it.
     */
    private void initpPopupWindow() {
        popupWindowLay = LayoutInflater.from(this).inflate(
                R.layout.chat_history_popupwindow,
                null);
        popupWindowBlank = (RelativeLayout) popupWindowLay
                .findViewById(R.id.popupwindow_blank);

        startTimeTv = (TextView) popupWindowLay
                .findViewById(R.id.start_time_tv);
        endTimeTv = (TextView) popupWindowLay
                .findViewById(R.id.end_time_tv);
        startTimeLay = (RelativeLayout) popupWindowLay
                .findViewById(R.id.start_time_lay);
        endTimeLay = (RelativeLayout) popupWindowLay
                .findViewById(R.id.end_time_lay);

        TextView tvReset = (TextView) popupWindowLay.findViewById(R.id.tv_reset);

        TextView tvSubmit = (TextView) popupWindowLay.findViewById(R.id.tv_submit);

        startTimeLay
                .setOnClickListener(new DateTimeOnClick(startTimeTv, true));
        endTimeLay.setOnClickListener(new DateTimeOnClick(endTimeTv, false));

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                filter();
            }
        });

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                filter();
            }
        });

        popupWindowBlank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Builds the window only once; later calls keep the existing one.
     */
    public void getPopupWindowInstance() {
        if (null == popupWindow) {
            popupWindow = new PopupWindow(popupWindowLay,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The background drawable is set together with outside-touchable so that touches
            // outside the popup dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // 设置点是否可点击
            popupWindow.setTouchable(true);
            // 设置点其它地方消失
            popupWindow.setOutsideTouchable(true);
        }
    }

    /**
     * Opens a date-time picker for one end of the range; isStart decides whether the chosen time
     * goes to starttime or endtime. Picking only updates that field and its label; no query runs
     * until Submit or Reset.
     */
    private class DateTimeOnClick implements View.OnClickListener {
        /**
         * Bounds of the picker's selectable range, written in the fullDateFormat pattern.
         */
        private String startTime = "2000-01-01 00:00";
        private String endTime = "2100-01-01 00:00";
        private TextView tv;
        private boolean isStart;
        private String title = "到";//日期控件的title名称：起始时间  到  结束时间
        /**
         * 描述：日期时间格式
         */
        SimpleDateFormat fullDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm", Locale.getDefault());

        public DateTimeOnClick(TextView tv, boolean isStart) {
            this.tv = tv;
            this.isStart = isStart;
        }

        @Override
        public void onClick(View v) {
            CustomDatePicker customDatePicker = new CustomDatePicker(ChatHistoryActivity.this, new CustomDatePicker.ResultHandler() {
                @Override
                public void handle(String time) { // 回调接口，获得选中的时间
                    try {
                        if (isStart) {
                            // The picker hands back text in the "yyyy-MM-dd HH:mm" pattern, which
                            // is parsed in the default time zone to epoch milliseconds. On a parse
                            // error the stored value and the label stay unchanged.
                            starttime = fullDateFormat.parse(time).getTime();
                        } else {
                            endtime = fullDateFormat.parse(time).getTime();
                        }
                        // The label is redrawn with StringUtil.SIMPLE_DATE and switched from the
                        // gray placeholder color set by reset() to the darker color that marks a
                        // chosen time.
                        tv.setText(StringUtil.SIMPLE_DATE.format(new Date(isStart ? starttime : endtime)));
                        tv.setTextColor(Color.parseColor("#4E4E4E"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, startTime, endTime, title);
            customDatePicker.showSpecificTime(true, false);
            customDatePicker.setIsLoop(true);
            // The picker opens on the stored time, or on the current time when that end is still
            // unset (<= 0).
            customDatePicker.show(fullDateFormat.format(new Date(isStart ? (starttime <= 0 ? System.currentTimeMillis() : starttime) : (endtime <= 0 ? System.currentTimeMillis() : endtime))));
        }
    }

    /**
     * Setting both ends to -1 marks them unset, so the next filter() goes back to FORWARD paging
     * with load-more off. The labels return to their gray placeholder text.
     */
    private void reset() {
        starttime = -1L;
        endtime = -1L;
        startTimeTv.setText("开始时间");
        endTimeTv.setText("结束时间");
        startTimeTv.setTextColor(Color.parseColor("#A8A8A8"));
        endTimeTv.setTextColor(Color.parseColor("#A8A8A8"));
    }

}
