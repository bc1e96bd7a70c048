/*
 * A paged list of one project's devices in the resource library, loaded 20 at a time from the
 * LibraryDeviceList endpoint. query uses the current list size as the offset, appends a bean for
 * each returned id and name, and takes hasmore from the reply. When scrolling stops on the last
 * row and more devices remain, the scroll listener calls query again. The loading flag allows one
 * request at a time. A tap starts the file or picture list for that device with
 * startActivityForResult, so the view's context must be an Activity.
 */
package com.cyvonia.blld.android.company.module.chat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.chat.activity.LibraryFileListActivity;
import com.cyvonia.blld.android.company.module.chat.activity.LibraryPictureListActivity;
import com.cyvonia.blld.android.company.module.chat.adapter.LibraryDeviceListAdapter;
import com.cyvonia.blld.android.company.module.chat.bean.LibraryType;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.T;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源库：项目的设备列表；点设备打开其图片或文件（结果码 0 回到选择界面）
 */
public class LibraryDeviceListView extends ListView implements JsonConst {
    /**
     * Sent as TYPE in every request. It is also compared with LibraryType.FILE.type to pick the
     * screen a tap opens.
     */
    private final int libraryType;
    private final String projectId;
    /**
     * Backs the adapter and only grows; its size is the offset of the next page.
     */
    private final ArrayList<DeviceListBean> list = new ArrayList<DeviceListBean>();
    private final LibraryDeviceListAdapter adapter;
    /**
     * hasmore starts false, so scrolling fetches nothing until a reply says more devices exist.
     * loading is set when query starts and cleared by its reply or failure.
     */
    private boolean hasmore, loading;

    public LibraryDeviceListView(Context context, int libraryType, String projectId) {
        super(context);
        this.libraryType = libraryType;
        this.projectId = projectId;
        adapter = new LibraryDeviceListAdapter(context, list);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any type other than FILE opens the picture list.
                Intent intent = new Intent(getContext(),
                        LibraryDeviceListView.this.libraryType == LibraryType.FILE.type
                                ? LibraryFileListActivity.class : LibraryPictureListActivity.class);
                // The bean is passed as an extra, so DeviceListBean must be Serializable or
                // Parcelable for this putExtra overload.
                intent.putExtra("device", list.get(position));
                intent.putExtra(PROJECTID, LibraryDeviceListView.this.projectId);
                ((Activity) getContext()).startActivityForResult(intent, 0);
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling is idle and the last row shows. For example, with 20
                // rows and last visible index 19 equal to count minus 1, it asks for offset 20.
                if (scrollState == SCROLL_STATE_IDLE && hasmore
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    query();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    /**
     * 查询下一页（offset 为已显示的设备数）
     */
    public void query() {
        // Ignores calls while a page is loading, so repeated scroll events cannot request the same
        // offset twice.
        if (loading) {
            return;
        }
        loading = true;
        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
                    .req(RequestURL.Path.LibraryDeviceList));
            JSONObject json = new JSONObject();
            json.put(PROJECTID, projectId);
            json.put(TYPE, libraryType);
            // After two pages of 20, this sends offset 40.
            json.put(OFFSET, list.size());
            json.put(LIMIT, 20);
            post.setEntity(new StringEntity(json.toString(), "utf-8"));
            new BaseAsyncTask(getContext(), null, null) {
                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    // Cleared before the result is checked, so even a failed reply lets the next
                    // idle scroll try again.
                    loading = false;
                    if (Helper.check(result)) {
                        JSONArray arr = result.optJSONArray(LIST);
                        // A reply without a LIST array adds no rows but still updates hasmore.
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            DeviceListBean bean = new DeviceListBean();
                            bean.id = arr.optJSONObject(i).optString("id");
                            bean.name = arr.optJSONObject(i).optString("name");
                            list.add(bean);
                        }
                        // A missing hasmore reads as false and ends paging.
                        hasmore = result.optBoolean("hasmore");
                        adapter.notifyDataSetChanged();
                    } else if (result != null) {
                        T.show(getContext(), Helper.getErrReason(result));
                    }
                }
            }.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
        } catch (Exception e) {
            // Reset here because no reply will arrive to clear the flag.
            loading = false;
            T.show(getContext(), e.toString());
        }
    }
}
