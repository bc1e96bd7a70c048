/*
 * Converts chat message JSON strings into beans for pictures, videos, voice clips, files, repair
 * records and purchase records, turns a header array into key/value pairs, and builds the outgoing
 * chat JSON from a ChatBean. Each parse method creates a fresh bean and reads keys with opt calls,
 * so a missing key gives an empty string or zero. When parsing fails, the partly filled bean is
 * still returned, except that parsePicInfo falls back to using the raw string. parseRepair and
 * parsePurchase return null when the type field is not the one they expect. All methods are static
 * and share no state.
 */
package com.cyvonia.blld.android.company.utils;

import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.transfer.bean.Heads;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON转换帮助
 *
 */
public class JSONParseHelper {

	/**
	 * A null array gives an empty list; entries are kept in array order.
	 */
	public static ArrayList<Heads> getHeads(JSONArray array){
		ArrayList<Heads> headers = new ArrayList<Heads>();
		if (array!=null) {
			String k;
			String v;
			for (int i = 0; i < array.length(); i++) {
				try {
					k = ((JSONObject)array.get(i)).optString("k");
					v = ((JSONObject)array.get(i)).optString("v");
					// Both key and value must be non-empty, so {"k":"a","v":""} is dropped.
					if(!StringUtil.isEmpty(k) && !StringUtil.isEmpty(v)) {
						headers.add(new Heads(k, v));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return headers;
	}

	/**
	 * Sets mediaType 0, while parseVideo sets 1 for the same PicInfo type.
	 */
	public static PicInfo parsePicInfo(String content) {
		PicInfo picInfo = new PicInfo();
		picInfo.function = "chat";
		try {
			picInfo.mediaType = 0;
			JSONObject jsonObject = new JSONObject(content);
			String path = jsonObject.optString("path");
			String fileid = jsonObject.optString("fileid");
			picInfo.setFileId(fileid);
			// With a path, the name is derived from the path; otherwise it is derived from the
			// file id.
			if(StringUtil.isNotEmpty(path)) {
				picInfo.setPath(path);
				picInfo.setPicName(ImageUtils.getPicName(path));
			}else{
				picInfo.setPicName(ImageUtils.getCamSuffixPicName(fileid));
			}
		} catch (Exception e){
			// If content is not JSON, the whole string is treated as the file id, so a bare id
			// string is accepted.
			picInfo.setPicName(ImageUtils.getCamSuffixPicName(content));
			picInfo.setFileId(content);
		}
		return picInfo;
	}

	/** 解析视频消息 **/
	public static PicInfo parseVideo(String content) {
		PicInfo picInfo = new PicInfo();
		picInfo.function = "chat";
		try {
			JSONObject videos = new JSONObject(content);
			// Here fileid is the thumbnail id, and the video's own id is read from videoid.
			String fileId = videos.optString("fileid");
			picInfo.mediaType = 1;
			String path = videos.optString("path");
			picInfo.setFileId(videos.optString("videoid"));
			picInfo.thumbId = fileId;

			picInfo.duration = videos.optLong("length");
			if (StringUtil.isNotEmpty(path)) {
				// Unlike the opt calls, getString throws when thumbpath is missing; the catch then
				// leaves the path and name unset.
				picInfo.thumbPath = videos.getString("thumbpath");
				picInfo.setPath((videos.optString("path")));
				picInfo.setPicName(ImageUtils.getPicName(picInfo.getPath()));
			} else {
				picInfo.duration = videos.optLong("length");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return picInfo;
	}

	/** 解析语音消息 **/
	public static VoiceBean parseVoice(String content) {
		VoiceBean voiceBean = new VoiceBean();
		try {
			JSONObject jsonObject = new JSONObject(content);
			voiceBean.fileId = jsonObject.optString("fileid");
			voiceBean.length = jsonObject.optInt("length");
			voiceBean.path = jsonObject.optString("path");
			if (StringUtil.isNotEmpty(voiceBean.path)) {
				// Takes the text after the last "/", so "/a/b/v.amr" gives "v.amr"; with no slash,
				// lastIndexOf returns -1 and the whole path is kept.
				voiceBean.name = voiceBean.path.substring(voiceBean.path.lastIndexOf("/") + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return voiceBean;
	}
	
	/** 解析文件消息 **/
	public static FileBean parseFile(String content) {
		FileBean fileBean = new FileBean();
		try {
			JSONObject jsonObject = new JSONObject(content);
			// The message's fileid is stored as the bean's ossid.
			fileBean.setOssid(jsonObject.optString("fileid"));
			fileBean.setName(jsonObject.optString("name"));
			fileBean.setSize(jsonObject.optLong("size"));
			String path = jsonObject.optString("path");
			if (StringUtil.isNotEmpty(path)) {
				fileBean.setPath(path);
			}
			// A new random id is made on every call, so parsing the same content twice gives
			// different ids; if parsing fails earlier, no id is set.
			fileBean.setId(UUID.randomUUID().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileBean;
	}

	public static RepairBean parseRepair(String content) {
		RepairBean repairBean = new RepairBean();
		try {
			JSONObject jsonObject = new JSONObject(content);
			// optInt returns 0 for a missing type, so such content is parsed as a repair record;
			// any other type returns null, while invalid JSON returns the empty bean.
			if(jsonObject.optInt("type") != 0) {
				return null;
			}
			repairBean.id = jsonObject.optString("recordid");
			repairBean.name = jsonObject.optString("name");
			repairBean.code = jsonObject.optString("code");
			repairBean.time = jsonObject.optLong("time");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return repairBean;
	}

	public static PurchaseBean parsePurchase(String content) {
		PurchaseBean purchaseBean = new PurchaseBean();
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Only type 1 is accepted, so a missing type, read as 0, returns null here.
			if(jsonObject.optInt("type") != 1) {
				return null;
			}
			purchaseBean.id = jsonObject.optString("recordid");
			purchaseBean.code = jsonObject.optString("code");
			purchaseBean.time = jsonObject.optLong("time");
			purchaseBean.name = jsonObject.optString("name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return purchaseBean;
	}

	/**
	 * Produces {"kind":0,"body":{...}}, with to and from nested as id/type objects inside the
	 * body.
	 */
	public static JSONObject toChatJSON(ChatBean chatBean) {
		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("kind", 0);
			JSONObject jsonObjectBody = new JSONObject();
			jsonObjectBody.put("type", chatBean.type);
			jsonObjectBody.put("projectid", chatBean.projectId);
			jsonObjectBody.put("id", chatBean.id);
			jsonObjectBody.put("createtime", chatBean.createTime);
			JSONObject to = new JSONObject();
			to.put("id",chatBean.to);
			to.put("type",chatBean.toType);
			jsonObjectBody.put("to", to);
			JSONObject from = new JSONObject();
			from.put("id",chatBean.from);
			from.put("type",chatBean.fromType);
			jsonObjectBody.put("from", from);

			// The type selects the payload key: 0 text, 1 fileid, 2 video, 3 voice, 4 file, 5
			// bill; any other type sends only the common fields.
			switch (chatBean.type) {
				case 0:
					jsonObjectBody.put("text", chatBean.content);
					break;
				case 1:
					if(chatBean.picInfo != null){
						jsonObjectBody.put("fileid", chatBean.picInfo.getFileId());
					}
					break;
				case 3:
					JSONObject voice = new JSONObject(chatBean.content);
					// The path field is removed, so only the remaining fields of the content go
					// into the body.
					voice.remove("path");
					jsonObjectBody.put("voice", voice);
					break;
				case 2:
					JSONObject video = new JSONObject(chatBean.content);
					video.remove("path");
					jsonObjectBody.put("video", video);
					break;
				case 4:
					JSONObject file = new JSONObject(chatBean.content);
					file.remove("path");
					jsonObjectBody.put("file", file);
					break;
				case 5:
					jsonObjectBody.put("bill", new JSONObject(chatBean.content));
					break;
			}
			// The body is attached last, so if building it throws, for example because content is
			// not JSON, the returned object has only kind.
			jsonObject.put("body", jsonObjectBody);
		} catch (Exception ignored) {

		}
		return jsonObject;
	}
}
