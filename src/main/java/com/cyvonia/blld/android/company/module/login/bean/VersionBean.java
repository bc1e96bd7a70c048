/*
 * Serializable holder for app version data; immediate starts at 2 and desc at null until filled
 * in.
 */
package com.cyvonia.blld.android.company.module.login.bean;

import java.io.Serializable;
import java.util.ArrayList;

/***
 * 版本信息
 *
 */
public class VersionBean implements Serializable {
	public String versionname;
	public long versionno;
	public String updateurl;
	// 升级提醒方式
	public int immediate = 2;

	public ArrayList<String> desc = null;
}
