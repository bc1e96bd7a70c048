/*
 * One purchase request record. It is Serializable so a list of them can travel in a Bundle, where
 * the fragment's handler reads it. state 0 to 2 drives the adapter's label and buttons, and time
 * holds epoch milliseconds.
 */
package com.cyvonia.blld.android.company.module.purchase.bean;

import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.repair.bean.TrackBean;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchaseBean implements Serializable {
	public String id;
	public String code;
	public String title;
	public int state;
	public String name;
	public String phone;
	public String projectid;
	public String project;
	public String booknumber;
	public String company;
	public boolean appraise;
	public String remark;
	public long time;
	public String timeStr;
	public ArrayList<TrackBean> flows;
	public String remindTitle;
	public String remindContent;
	public String contact;
	public String opinion;
	public ArrayList<DeviceListBean> devices;
	public int satisfaction;
}
