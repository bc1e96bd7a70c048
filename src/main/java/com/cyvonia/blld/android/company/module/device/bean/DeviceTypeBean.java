/*
 * Pairs a name with one PicInfo picture; serializable for passing between components.
 */
package com.cyvonia.blld.android.company.module.device.bean;

import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.io.Serializable;

public class DeviceTypeBean implements Serializable {

	public PicInfo picInfo;
	public String name;

}
