/*
 * Turns JSON arrays from the project data into bean lists for the project screens, and joins
 * device names into one display string. getFileBeans walks groups of attachments and builds one
 * FileBean per file. For each file it computes a local path under the image directory and sets
 * status 4 or 5 depending on whether a complete local copy exists. Each file's devices become
 * DeviceInfo entries, which getDeviceStr can join. The list parsers return null for a null or
 * empty array rather than an empty list.
 */
package com.cyvonia.blld.android.company.module.project.util;

import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectUtil implements JsonConst, ConstantField {
	/**
	 * 拼接设备名称
	 */
	public static String getDeviceStr(ArrayList<DeviceInfo> capacitys) {
		// Null entries and blank names are skipped, and each kept name is followed by a space, so
		// devices A and B give "A B " with a trailing space; a null or empty list gives "".
		if (capacitys != null && capacitys.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (DeviceInfo deviceInfo : capacitys) {
				if (deviceInfo != null
						&& StringUtil.isNotEmpty(deviceInfo.device)) {
					sb.append(deviceInfo.device + " ");
				}
			}
			return sb.toString();
		}
		return "";
	}

	// 获取附件信息
	public static ArrayList<FileBean> getFileBeans(JSONArray jsonArray) {
		// An array whose groups hold no files yields an empty list, not null.
		if (jsonArray != null && jsonArray.length() > 0) {
			ArrayList<FileBean> fileBeans = new ArrayList<FileBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				String title = jsonObject.optString("title");
				JSONArray array = jsonObject.optJSONArray("files");
				if (array != null) {
					int count = array.length();
					for (int j = 0; j < count; j++) {
						JSONObject object = array.optJSONObject(j);
						FileBean fileBean = new FileBean();
						// Only the first file of each group carries the group title, so a group of
						// three files gives one titled bean followed by two untitled ones.
						if (j == 0) {
							fileBean.title = title;
						}
						fileBean.setId(object.optString("id"));
						fileBean.setName(object.optString("name"));
						fileBean.setFileMD5(object.optString("md5"));
						fileBean.setSize(object.optLong("size"));
						// The ossid is filled from the same id field; getFileNameByOssid reads
						// both ossid and name, so both setters must run before the path is built.
						fileBean.setOssid(object.optString("id"));
						fileBean.billNum = object.optString("code");
						// 附件路径
						String imagePath = FileUtils.getImagePath()
								+ File.separator
								+ FileUtils.getFileNameByOssid(
										fileBean.getOssid(), fileBean.getName());
						fileBean.setPath(imagePath);
						// 判断文件是否存在，本地文件不完整时需重新下载
						if (FileUtils.fileExist(imagePath)) {
							long fileSize = FileUtils.getFileSizes(imagePath);
							// A local copy shorter than the reported size, e.g. 512 bytes on disk
							// against a size of 1024, gets status 5 like a missing file; an equal
							// or larger copy gets 4.
							if (fileSize < fileBean.getSize()) {
								fileBean.setStatus(5);
							} else {
								fileBean.setStatus(4);
							}
						} else {
							fileBean.setStatus(5);
						}
						JSONArray devices = object
								.optJSONArray("devices");
						// Device entries keep only name and id; a file without a devices array
						// gets no list assigned here.
						if (devices != null) {
							int size = devices.length();
							ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
							for (int k = 0; k < size; k++) {
								JSONObject device = devices.optJSONObject(k);
								DeviceInfo deviceInfo = new DeviceInfo();
								deviceInfo.device = device
										.optString("name");
								deviceInfo.deviceId = device
										.optString("id");
								deviceInfos.add(deviceInfo);
							}
							fileBean.devices = deviceInfos;
						}
						fileBeans.add(fileBean);
					}
				}
			}
			return fileBeans;
		}
		return null;
	}

	public static ArrayList<SimpleData> getProdLines(JSONArray jArray) {
		if (jArray != null && jArray.length() > 0) {
			ArrayList<SimpleData> simpleDatas = new ArrayList<SimpleData>();
			int size = jArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = jArray.optJSONObject(i);
				SimpleData data = new SimpleData();
				data.name = object.optString("name");
				data.desc = object.optString("capacity");
				simpleDatas.add(data);
			}
			return simpleDatas;
		}
		return null;
	}

	public static ArrayList<UserBean> getSupervisors(JSONArray jArray) {
		if (jArray != null && jArray.length() > 0) {
			ArrayList<UserBean> simpleDatas = new ArrayList<UserBean>();
			int size = jArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = jArray.optJSONObject(i);
				UserBean data = new UserBean();
				data.name = object.optString("name");
				data.post = object.optString("position");
				data.phone = object.optString("phone");
				simpleDatas.add(data);
			}
			return simpleDatas;
		}
		return null;
	}
}
