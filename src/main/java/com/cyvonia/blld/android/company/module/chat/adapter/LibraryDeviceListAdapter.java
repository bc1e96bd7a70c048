/*
 * Shows a list of devices as rows that carry only each DeviceListBean's name. The adapter keeps
 * the caller's list reference, so setList both swaps that reference and calls notifyDataSetChanged
 * to make the view redraw from the new list.
 */
package com.cyvonia.blld.android.company.module.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;

import java.util.ArrayList;

public class LibraryDeviceListAdapter extends BaseAdapter implements JsonConst {
    private ArrayList<DeviceListBean> list;
    private Context mContext;
    private LayoutProportion proportion;
    public String selectId;
    /**
     * The list must be non-null, because getCount calls size on it without a check.
     */
    public LibraryDeviceListAdapter(Context mContext, ArrayList<DeviceListBean> list) {
        this.list = list;
        this.mContext = mContext;
        proportion = BLApp.getInstance().getProportion();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered, and the Holder tag caches
            // the child lookups for reuse.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.library_device_list_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        setView(holder, position);

        return convertView;
    }

    class Holder {
        LinearLayout item;
        TextView nameTv;

        Holder(View view) {
            item = (LinearLayout) view.findViewById(R.id.list_item);
            nameTv = (TextView) view.findViewById(R.id.device_name);
        }
    }

    /**
     * Only the name is bound; the row container cached in Holder.item is left unchanged.
     */
    private void setView(Holder holder, int position) {
        DeviceListBean bean = list.get(position);
        holder.nameTv.setText(bean.name);
    }

    public void setList(ArrayList<DeviceListBean> list){
        this.list = list;
        // Without this call, the AdapterView would keep using the old count and rows.
        notifyDataSetChanged();
    }
}
