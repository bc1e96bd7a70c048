/*
 * App-wide, static selection state shared by the file picking screens; the map and fields are
 * unsynchronised, so access must stay on one thread.
 */
package com.cyvonia.blld.android.company.file.bean;

import java.util.HashMap;

/**
 * 文件选择的共享状态
 */
public class FileMap {
    // 已选文件，key 为本地路径
    public static HashMap<String, FileBean> tempMap = new HashMap<>();
    public static long chooseLocalSize;
    public static long limitSize;
    public static int limitNum;
    // 已有的文件数
    public static int num;
    // 完成按钮文字
    public static String finishStr = "发送";

    public static void setFinishStr(String str) {
        // Null restores the default label.
        finishStr = str == null ? "发送" : str;
    }
}
