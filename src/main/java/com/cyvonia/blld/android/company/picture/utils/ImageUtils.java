/*
 * Static helpers for picture files: names built from file ids (".cam" for pictures, ".mp4" for
 * videos), decoding within size bounds, EXIF rotation, and turning server media JSON into PicInfo
 * lists. Decoding takes two passes: a bounds-only read feeds calculateInSampleSize, then the real
 * decode uses that power-of-two sample size. getChatThumbWH and rotateBitmap both read
 * getBitmapDegree, so a rotated photo is measured and drawn upright.
 */
package com.cyvonia.blld.android.company.picture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片工具：文件名、解码、旋转、PicInfo 构建
 */
public class ImageUtils {
    private static final String CAM_SUFFIX = ".cam";
    /**
     * The bound that tryGetBitmap passes for both sides.
     */
    private static final int MAX_SIDE = 1280;

    public static String getPicName(String path) {
        if (StringUtil.isEmpty(path)) {
            return "";
        }
        // With no '/', lastIndexOf gives -1 and the whole string is returned. For example,
        // "/a/b.jpg" gives "b.jpg".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getCamSuffixPicName(String name) {
        // Adds the suffix only once, so "x.cam" stays "x.cam" and "x" becomes "x.cam".
        return name != null && name.endsWith(CAM_SUFFIX) ? name : name + CAM_SUFFIX;
    }

    public static String getMP4SuffixPicName(String id) {
        return id + ".mp4";
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles while the halved image would still meet the request on both sides, so the result
        // is a power of two and the decode never drops below the request. For example, 4000x3000
        // with a 1280x1280 request: 2 gives 2000x1500, which fits; 4 would give 1000, so the
        // result is 2. Failed bounds (-1) give 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** 聊天缩略图宽高：长边 120dp，按原图比例 */
    public static int[] getChatThumbWH(String path) {
        // 120 dp converted to pixels for the current screen.
        int max = DensityUtil.dip2px(BLApp.getInstance(), 120);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth, h = options.outHeight;
        if (w <= 0 || h <= 0) {
            // A file that can't be read as an image gets a square box of the full size.
            return new int[]{max, max};
        }
        // For 90 and 270 degrees, width and height are swapped so the box matches the upright
        // picture.
        if (getBitmapDegree(path) % 180 != 0) {
            int t = w;
            w = h;
            h = t;
        }
        // The long side gets max and the short side keeps the ratio. For example, with max 360 an
        // upright 4000x3000 gives {360, 270}. Math.max keeps a very thin picture from getting a
        // side of 0.
        return w >= h ? new int[]{max, Math.max(1, max * h / w)} : new int[]{Math.max(1, max * w / h), max};
    }

    public static Bitmap tryGetBitmap(String path) {
        return tryGetBigBitmap(path, MAX_SIDE, MAX_SIDE);
    }

    /** 按需缩小解码，文件不存在或解码失败返回 null */
    public static Bitmap tryGetBigBitmap(String path, int maxWidth, int maxHeight) {
        // isFile rejects both missing paths and directories.
        if (StringUtil.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
        return rotateBitmapByDegree(bitmap, getBitmapDegree(path));
    }

    /** EXIF 中的旋转角度 */
    public static int getBitmapDegree(String path) {
        try {
            // An unreadable file or missing EXIF throws, and the exception is swallowed, giving 0.
            // Flipped and transposed orientations also fall through to 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new, filtered bitmap; the bitmap passed in is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveBitmap(Context context, String dir, String name, Bitmap bitmap) {
        FileUtils.saveBitmap(context, dir, name, bitmap);
    }

    public static PicInfo buildPicInfo(String fileId) {
        PicInfo info = new PicInfo();
        info.setFileId(fileId);
        info.setPicName(getCamSuffixPicName(fileId));
        return info;
    }

    /**
     * 服务端 media 数组：图片 {id}，视频 {id:封面id, videoid, length}
     */
    public static ArrayList<PicInfo> getPicinfoListByArray(JSONArray media) {
        ArrayList<PicInfo> list = new ArrayList<>();
        if (media == null) {
            return list;
        }
        for (int i = 0; i < media.length(); i++) {
            JSONObject obj = media.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (obj == null) {
                continue;
            }
            // optString gives "" when "id" is absent.
            String id = obj.optString("id");
            PicInfo info = buildPicInfo(id);
            String videoId = obj.optString("videoid");
            // For a video, "videoid" becomes the file id and "id" becomes the cover's thumbId,
            // while picName stays id + ".cam". For example, {id:"c1", videoid:"v1", length:15}
            // gives fileId "v1", thumbId "c1" and duration 15.
            if (StringUtil.isNotEmpty(videoId)) {
                info.mediaType = 1;
                info.setFileId(videoId);
                info.thumbId = id;
                info.duration = obj.optLong("length");
            }
            list.add(info);
        }
        return list;
    }
}
