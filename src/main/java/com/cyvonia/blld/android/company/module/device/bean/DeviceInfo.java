/*
 * Carries the full detail of one device as DeviceInfoTask builds it: project and location data,
 * work and maintenance state, two media lists and two lists of downloadable files. Equality
 * compares deviceId alone.
 */
package com.cyvonia.blld.android.company.module.device.bean;

import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Serializable {
    public String project;
    public String projectid;
    public String projectcode;
    public String company;
    public String prodLine;
    public String qrcode;
    public String deviceId;
    public String device;
    public int workState;
    public int maintenanceState;
    public ArrayList<PicInfo> spotmedia;
    public String techparam;
    public String brand;
    public String model;
    public String texture;
    public String thickness;
    public String maintaincycle; // 到期时间周期
    public int workDay;
    public String workTitle;
    public int maintenanceDay;
    public String maintenanceTitle;
    public String maintenancetip;
    public String workshop;
    public String workShopId;
    /**
     * DeviceInfoTask stores -1 here, as in scrapDate and maintaindate, when the reply omits the
     * key, so -1 marks an unknown date.
     */
    public long producingDate; // 投产日期
    public long scrapDate;// 报废日期
    public String locNumber;
    public String location;
    public long maintaindate;

    /**
     * Each FileBean gets its local path and download status while parsing; the list stays null
     * when the reply's array is missing or empty.
     */
    public ArrayList<FileBean> documents;
    public ArrayList<FileBean> purchases;

    public ArrayList<PicInfo> media;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        DeviceInfo model = (DeviceInfo) o;
        // Only deviceId decides equality; this object's deviceId must be non-null for the
        // comparison to run.
        if (!this.deviceId.equals(model.deviceId)) {
            return false;
        }
        return true;
    }

}
