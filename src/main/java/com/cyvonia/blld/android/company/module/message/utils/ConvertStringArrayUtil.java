/*
 * Builds the labels for a picker: "全部" comes first, then each SimpleData name, one slot after its
 * list position.
 */
package com.cyvonia.blld.android.company.module.message.utils;

import com.cyvonia.blld.android.company.module.message.bean.SimpleData;

import java.util.ArrayList;

public class ConvertStringArrayUtil {
	/**
	 * 转换String数组，首项为“全部”
	 */
	public static String[] convertStringArray(ArrayList<SimpleData> list) {
		String[] stringArray;
		if (list != null) {
			stringArray = new String[list.size() + 1];
			stringArray[0] = "全部";
			for (int i = 1; i < list.size() + 1; i++) {
				stringArray[i] = list.get(i - 1).name;
			}
			return stringArray;
		} else {
			// A null list still gives the single "全部" entry.
			return new String[] { "全部" };
		}

	}
}
