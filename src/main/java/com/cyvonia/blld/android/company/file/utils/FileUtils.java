/*
 * Builds and creates folders under the app's storage root, checks, sizes and deletes files, names
 * saved files, writes bitmaps as JPEG, and maps file names to type icons and byte counts to
 * readable sizes. Every folder helper goes through root(), so all of them share one base: the
 * external files folder when present, otherwise the internal files folder.
 */
package com.cyvonia.blld.android.company.file.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件与目录工具；目录放在应用自己的外部存储目录（没有时用内部 files 目录）
 */
public class FileUtils {
    // 等待上传的图片目录
    public static String waitImgPathDir = "waitupload";
    // 下载/重命名后的图片、视频、语音、文件目录
    public static String imgPathDir = "images";

    /**
     * getExternalFilesDir returns null when shared storage is not available, so the internal
     * folder is the fallback.
     */
    private static File root() {
        Context context = BLApp.getInstance();
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** 应用存储目录下的子目录（不存在时创建），不可用时返回 "" */
    public static String getWaitUpImagePathDir(String dirName) {
        // Used for any sub-folder name; the result of mkdirs is not checked, so the path comes
        // back even if the folder could not be made, and "" comes back only when an exception is
        // thrown.
        try {
            File dir = new File(root(), dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImagePath() {
        return getWaitUpImagePathDir(imgPathDir);
    }

    public static boolean isCanUseSD() {
        return StringUtil.isNotEmpty(getWaitUpImagePathDir(waitImgPathDir));
    }

    public static boolean fileExist(String path) {
        return StringUtil.isNotEmpty(path) && new File(path).exists();
    }

    /** 文件大小，失败时 -1 */
    public static long getFileSizes(String path) {
        // -1 covers both an empty path and a path that does not exist.
        return fileExist(path) ? new File(path).length() : -1;
    }

    public static boolean removeCamImage(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /** 本地保存名：服务端文件id + 原名，避免同名文件互相覆盖 */
    public static String getFileNameByOssid(String ossid, String name) {
        // For example, id "a1" and name "plan.pdf" give "a1_plan.pdf".
        return ossid + "_" + name;
    }

    public static String createTempFileName() {
        // The stamp has one-second resolution, so two calls in the same second return the same
        // name.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
    }

    public static void saveBitmap(Context context, String dir, String name, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            // dir and name are joined by plain concatenation, so dir must end with a separator;
            // write errors are printed and ignored.
            OutputStream out = new FileOutputStream(dir + name);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getFileSuffixResId(String name) {
        // Takes the text after the last dot, lower-cased, so "Report.DOCX" maps to the doc icon; a
        // name with no dot is used whole and null becomes "", and both fall to the generic icon
        // unless the whole name matches a listed suffix.
        String suffix = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (suffix) {
            case "doc":
            case "docx":
                return R.drawable.file_ic_doc;
            case "xls":
            case "xlsx":
                return R.drawable.file_ic_xls;
            case "ppt":
            case "pptx":
                return R.drawable.file_ic_ppt;
            case "pdf":
                return R.drawable.file_ic_pdf;
            case "txt":
                return R.drawable.file_ic_txt;
            case "zip":
            case "rar":
            case "7z":
                return R.drawable.file_ic_zip;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return R.drawable.file_ic_img;
            case "mp4":
            case "3gp":
            case "avi":
            case "mov":
                return R.drawable.file_ic_video;
            default:
                return R.drawable.file_ic_other;
        }
    }

    public static String FormetFileSize(long size) {
        return formatSize(size, new DecimalFormat("0.00"));
    }

    public static String getDataSize(long size) {
        return formatSize(size, new DecimalFormat("0.0"));
    }

    /**
     * Picks the largest unit the size reaches; with the two-decimal format, 1536 gives "1.50KB"
     * and 5242880 gives "5.00MB", and sizes of 1 GB or more are always shown in GB.
     */
    private static String formatSize(long size, DecimalFormat df) {
        if (size < 1024) {
            return df.format(size) + "B";
        } else if (size < 1048576) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1073741824) {
            return df.format(size / 1048576.0) + "MB";
        }
        return df.format(size / 1073741824.0) + "GB";
    }
}
