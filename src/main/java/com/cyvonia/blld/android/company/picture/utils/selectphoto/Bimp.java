package com.cyvonia.blld.android.company.picture.utils.selectphoto;

import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Selection state of the album picker, shared by its screens.
 */
public class Bimp {
	public static int maxNum = 9;
	/** Items the caller already holds. */
	public static int num = 0;
	public static int range = 0;
	public static String function;
	public static String finishStr = "完成";
	public static ArrayList<PicInfo> tempSelectBitmap = new ArrayList<PicInfo>();
	/** Picks from the resource library, by file id. */
	public static HashMap<String, PicInfo> tempIdMap = new HashMap<String, PicInfo>();

	public static void setFinishStr(String str) {
		finishStr = str == null ? "完成" : str;
	}

	/** Drops every pick with the same file id. */
	public static void removeImage(PicInfo picInfo) {
		for (int i = tempSelectBitmap.size() - 1; i >= 0; i--) {
			String id = tempSelectBitmap.get(i).getFileId();
			if (id != null && id.equals(picInfo.getFileId())) {
				tempSelectBitmap.remove(i);
			}
		}
		tempIdMap.remove(picInfo.getFileId());
	}
}
