/*
 * Carries one repair order between the network tasks and the UI. RepairListTask fills a summary
 * subset, with the time as the string timeStr. RepairDetailTask fills the full record, with the
 * numeric time, reminder text, devices, flows and appraisal fields. It is Serializable so it can
 * travel in a Bundle.
 */
package com.cyvonia.blld.android.company.module.repair.bean;

import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class RepairBean implements Serializable {

    public String id;
    public String remindTitle;
    public String remindContent;
    public String booknumber;
    public String code;

    public String title;
    public int state;
    public long time;
    public String timeStr;

    public String name;
    public String project;
    public String company;
    public String projectid;

    public boolean appraise;
    public int satisfaction;
    public String opinion;
    public ArrayList<DeviceListBean> devices;
    public String desc;
    public ArrayList<TrackBean> flows;
    public ArrayList<PicInfo> media;
}
