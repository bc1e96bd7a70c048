/*
 * Holds one device's binding record as DeviceBindInfoTask fills it from a reply, and can be
 * serialized to pass between components. Equality and hash both depend on deviceId alone.
 */
package com.cyvonia.blld.android.company.module.device.bean;

import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceBindInfo implements Serializable {
	public String id;
	public String deviceId;
	public String device;
	public String company;
	public String project;
	public String projectid;
	public String qrcode;
	public String prodLine;
	public String prodLineId;
	public String workShopId;
	public String workshop;
	public String locNumber;
	public String location;
	public ArrayList<PicInfo> pictures;
	public long maintenDate;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		DeviceBindInfo model = (DeviceBindInfo) o;
		// Records with the same deviceId are equal however their other fields differ; this
		// object's deviceId must be non-null here.
		if (!this.deviceId.equals(model.deviceId)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes deviceId only, matching equals; a null deviceId hashes to 0.
		return deviceId == null ? 0 : deviceId.hashCode();
	}

}
