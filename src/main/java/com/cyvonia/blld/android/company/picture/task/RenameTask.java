/*
 * Copies each file in the given list of maps from its OLD_NAME entry to its NEW_NAME entry on a
 * background thread. It also saves a "small_" thumbnail for each successful non-mp4 target. If
 * every entry succeeds, the handler gets RENAME_SUC with the new names; otherwise it gets
 * RENAME_FAIL with the maps that failed. With isNeedDel set, each copied source is deleted five
 * seconds later on its own Timer thread.
 */
package com.cyvonia.blld.android.company.picture.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.file.utils.FileCopyUtil;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RenameTask extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {

    /** 成功 */
    public static final int RENAME_SUC = 0;
    /** 失败 */
    public static final int RENAME_FAIL = 1;
    public static final String OLD_NAME = "oldname";
    public static final String NEW_NAME = "newname";

    private Handler handler;

    /**
     * Filled in doInBackground and read in onPostExecute, so it holds the successful targets in
     * input order; an AsyncTask instance runs only once, so the list never mixes runs.
     */
    private ArrayList<String> newNameList = new ArrayList<String>();

    private boolean isNeedDel = true;

    private Context context;
    /**
     * Only the value "chat" selects chat thumbnail sizes; null or anything else gives square
     * thumbnails.
     */
    private String function;

    public RenameTask(Context context, Handler handler, boolean isNeedDel) {
        this.handler = handler;
        this.context = context;
        this.isNeedDel = isNeedDel;
    }

    public RenameTask(Context context, Handler handler, boolean isNeedDel, String function) {
        this(context, handler, isNeedDel);
        this.function = function;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... arg0) {
        ArrayList<HashMap<String, String>> notReNames = new ArrayList<HashMap<String, String>>();
        // Only the first argument is read. A null list leaves notReNames empty, which
        // onPostExecute reports as RENAME_SUC with an empty name list.
        if (arg0[0] != null) {
            for (int i = 0; i < arg0[0].size(); i++) {
                if (reName(arg0[0].get(i).get(OLD_NAME), arg0[0].get(i).get(NEW_NAME))) {
                    newNameList.add(arg0[0].get(i).get(NEW_NAME));
                    saveThumb(arg0[0].get(i).get(NEW_NAME));
                } else {// 重命名失败
                    notReNames.add(arg0[0].get(i));
                }
            }
        }
        return notReNames;
    }

    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
        super.onPostExecute(result);
        Message msg = new Message();
        // doInBackground never returns null, so a message is always sent unless the task is
        // cancelled.
        if (result != null) {
            if (result.size() == 0) {
                msg.what = RENAME_SUC;
                msg.obj = newNameList;
            } else {
                msg.what = RENAME_FAIL;
                msg.obj = result;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * 重命名图片
     * 
     * @param oldName
     * @param newName
     * @return true表示重命名成功，false表示重命名失败。
     */
    private boolean reName(final String oldName, final String newName) {
        // This copies rather than moves. Success is judged only by the target existing afterwards,
        // so a target that already existed also counts. The old file is deleted only after a whole
        // copy.
        boolean copied = FileCopyUtil.copyFile(oldName, newName, true);
        // The source is kept when the copy fails. Each deletion gets its own Timer, which cancels
        // itself after its single 5000 ms run.
        if (isNeedDel && copied) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    FileCopyUtil.DelFile(oldName);
                    timer.cancel();
                }
            }, 5000);
        }
        
        boolean flag = new File(newName).exists();
        return flag;
    }


    private void saveThumb(String path) {
        // Thumbnails need a context and are skipped for targets ending in ".mp4" (case-sensitive).
        if (context == null || path.endsWith(".mp4")) {
            return;
        }
        Bitmap newBmp;
        if ("chat".equals(function)) {
            int[] photoSize = ImageUtils.getChatThumbWH(path);
            newBmp = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(path), photoSize[0], photoSize[1], 2);
        } else { // 取中心区域作为缩略图
            int itemWidth = PicInfo.getPhotoItemWitdh(context, 3);
            newBmp = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(path), itemWidth, itemWidth, 2);
        }
        // The thumbnail goes into the directory from getImagePath, not necessarily the directory
        // of the renamed file.
        String newDir = FileUtils.getImagePath();
        ImageUtils.saveBitmap(context, newDir + File.separator, "small_" + ImageUtils.getPicName(path), newBmp);
    }

}
