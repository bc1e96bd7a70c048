/*
 * Loads the full detail of one device, by QR code with query or by record id with queryById, both
 * posting to the DeviceInfo endpoint. onPostExecute maps the reply into a DeviceInfo and builds
 * FileBean lists for documents and purchases, working out each file's local path and download
 * status against what is already on disk. The result goes out as msg.obj with what 0; rejections
 * go as what 101 with the server text, or as what 10000 when retcode is 10000.
 */
package com.cyvonia.blld.android.company.module.device.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoTask extends BaseAsyncTask implements JsonConst, ConstantField {

	/**
	 * This class's own reference to the handler passed in; every message here goes through it.
	 */
	private Handler mHandler;

	public DeviceInfoTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler, taskMap);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task sends no message.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			DeviceInfo info = new DeviceInfo();
			// Most strings fall back to null when missing, so readers must check for null;
			// worktitle, maintenancetitle and maintenancetip use no fallback and become empty
			// strings instead.
			info.project = jo.optString("project", null);
			info.projectid = jo.optString("projectid", null);
			info.projectcode = jo.optString("projectcode", null);
			info.company = jo.optString("company", null);
			info.prodLine = jo.optString("prodline", null);
			info.qrcode = jo.optString("qrcode", null);
			info.deviceId = jo.optString("deviceid", null);
			info.device = jo.optString("device", null);
			info.workState = jo.optInt("workstate");
			info.maintenanceState = jo.optInt("maintenancestate");
			info.techparam = jo.optString("tecparam", null);
			info.brand = jo.optString("brand", null);
			info.model = jo.optString("model", null);
			info.texture = jo.optString("texture", null);
			info.thickness = jo.optString("thickness", null);
			info.maintaincycle = jo.optString("maintaincycle", null);

			info.workDay = jo.optInt("workday");
			info.workTitle = jo.optString("worktitle");
			info.maintenanceDay = jo.optInt("maintenanceday");
			info.maintenanceTitle = jo.optString("maintenancetitle");
			info.maintenancetip = jo.optString("maintenancetip");
			info.workshop = jo.optString("workshop", null);
			info.workShopId = jo.optString("workshopid", null);
			// Dates fall back to -1, so -1 rather than 0 marks a missing date; a real 0 in the
			// reply is kept as 0.
			info.producingDate = jo.optLong("producingdate", -1);
			info.scrapDate = jo.optLong("scrapdate", -1);
			info.locNumber = jo.optString("locnumber", null);
			info.location = jo.optString("location", null);
			info.maintaindate = jo.optLong("maintaindate", -1);
			JSONArray spotArr = jo.optJSONArray("spotmedia");
			// spotmedia and media stay null, not empty, when the array is missing or empty.
			if (spotArr != null && spotArr.length() > 0) {
				info.spotmedia = ImageUtils.getPicinfoListByArray(spotArr);
			}
			JSONArray mediaArr = jo.optJSONArray("media");
			if (mediaArr != null && mediaArr.length() > 0) {
				info.media = ImageUtils.getPicinfoListByArray(mediaArr);
			}
			// 设备文件
			JSONArray docArr = jo.optJSONArray("documents");
			// Documents arrive in groups, each with a title and a files array, and are flattened
			// into one list: a group titled Manuals with three files yields three beans.
			if (docArr != null && docArr.length() > 0) {
				ArrayList<FileBean> beans = new ArrayList<FileBean>();
				for (int i = 0; i < docArr.length(); i++) {
					JSONObject o = docArr.optJSONObject(i);
					String doctype = o.optString("title");
					JSONArray filesArr = o.optJSONArray("files");
					// A group without a files array adds nothing, and its title is lost.
					if (filesArr != null) {
						for (int j = 0; j < filesArr.length(); j++) {
							JSONObject fileObj = filesArr.optJSONObject(j);
							FileBean bean = new FileBean();
							// Only the first file of a group carries the title, so it appears once
							// per group.
							if (j == 0)
								bean.title = doctype;
							// The file id is stored both as id and as ossid; getFileNameByOssid
							// combines ossid and name into the local file name.
							bean.setId(fileObj.optString("id"));
							bean.setName(fileObj.optString("name"));
							bean.setFileMD5(fileObj.optString("md5"));
							bean.setSize(fileObj.optLong("size"));
							bean.setOssid(fileObj.optString("id"));
							String path = FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid(bean.getOssid(), bean.getName());
							bean.setPath(path);
							// Status rule: with size 2048 in the reply, a local file of 1024 bytes
							// gives 5 and one of 2048 or more gives 4; a missing file gives 5. A
							// reply without size reads as 0, so any existing file counts as
							// complete.
							if (FileUtils.fileExist(path)) {
								if (FileUtils.getFileSizes(path) < bean.getSize()) {
									// 文件存在，但是未下载完成
									bean.setStatus(5);
								} else {
									// 文件存在，而且已下载完成
									bean.setStatus(4);
								}
							} else {
								// 文件不存在，准备下载
								bean.setStatus(5);
							}
							beans.add(bean);
						}
					}

				}
				// Set whenever the array is non-empty, even if no group had files and the list is
				// empty.
				info.documents = beans;
			}
			JSONArray purchasesArr = jo.optJSONArray("purchases");
			// Purchases are flat: each entry is one file, with its code kept as billNum.
			if (purchasesArr != null && purchasesArr.length() > 0) {
				ArrayList<FileBean> beans = new ArrayList<FileBean>();
				for (int i = 0; i < purchasesArr.length(); i++) {
					JSONObject o = purchasesArr.optJSONObject(i);
					FileBean bean = new FileBean();
					bean.setId(o.optString("id"));
					bean.setName(o.optString("name"));
					bean.setFileMD5(o.optString("md5"));
					bean.setSize(o.optLong("size"));
					bean.setOssid(o.optString("id"));
					bean.billNum = o.optString("code");
					String path = FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid(bean.getOssid(), bean.getName());
					bean.setPath(path);
					// Same status rule as for documents: 4 when the local file is at least the
					// reply's size, otherwise 5.
					if (FileUtils.fileExist(path)) {
						if (FileUtils.getFileSizes(path) < bean.getSize()) {
							// 文件存在，但是未下载完成
							bean.setStatus(5);
						} else {
							// 文件存在，而且已下载完成
							bean.setStatus(4);
						}
					} else {
						// 文件不存在，准备下载
						bean.setStatus(5);
					}
					beans.add(bean);
				}
				info.purchases = beans;
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = info;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}

		} else {
			// retcode reads as 0 when absent, which leaves what at 101.
			int errorCode = jo.optInt("retcode");
			String msg = jo.optString("msg");
			if (mHandler != null) {
				Message m = new Message();
				m.obj = msg;
				m.what = 101;
				// retcode 10000 replaces 101 so the handler can tell that case apart.
				if (errorCode == 10000) {
					m.what = 10000;
				}
				mHandler.sendMessage(m);
			}
		}

	}

	/**
	 * Looks up by QR code on AsyncTask's thread pool; each instance runs once, and a second call
	 * throws and is reported as what 101.
	 */
	public void query(String qrCode) {
		try {
			HttpPost method = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceInfo));
			JSONObject jo = new JSONObject();
			jo.put("qrcode", qrCode);
			StringEntity entity = new StringEntity(jo.toString(), "utf-8");
			method.setEntity(entity);
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson[]{new HttpJson(method)});
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same request keyed by id instead of qrcode, started with execute, which runs on AsyncTask's
	 * default serial executor and so waits behind other tasks started that way.
	 */
	public void queryById(String id) {
		try {
			HttpPost method = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceInfo));
			JSONObject jo = new JSONObject();
			jo.put("id", id);
			StringEntity entity = new StringEntity(jo.toString(), "utf-8");
			method.setEntity(entity);
			execute(new HttpJson[]{new HttpJson(method)});
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}
