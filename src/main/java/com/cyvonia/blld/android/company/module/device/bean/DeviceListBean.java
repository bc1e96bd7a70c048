/*
 * One row of a device list, with location, material and technical fields plus pictures; it can be
 * serialized, and two rows are equal when their ids match.
 */
package com.cyvonia.blld.android.company.module.device.bean;

import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceListBean implements Serializable {
	public String id;
	public String name;
	public int type;
	public String project;
	public String projectid;
	public String company;
	public String prodline;
	public String workshopid;
	public String workshop;
	public String locnumber;
	public String location;
	public String texture;
	public String thickness;
	public String tecparam; // 技术参数
	public String model;
	public String brand;
	public ArrayList<PicInfo> pictures;
	public long maintaindate;
	public long count;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		DeviceListBean model = (DeviceListBean) o;
		// Equality rests on id alone, so rows with the same id are equal whatever else differs;
		// this object's id must be non-null.
		if (!this.id.equals(model.id)) {
			return false;
		}
		return true;
	}

}
