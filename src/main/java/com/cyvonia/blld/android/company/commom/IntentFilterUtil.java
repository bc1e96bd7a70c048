/*
 * Broadcast strings for file download, file upload and voice upload progress; the receiver and the
 * sender must use the identical string.
 */
package com.cyvonia.blld.android.company.commom;

public interface IntentFilterUtil {
    /**
     * 文件下载进度广播定义
     */
    String FILE_DOWNLOAD_PROGRESS_INTENT_FILTER = "file_download_progress_intent_filter";
    /**
     * 文件上传进度广播定义
     */
    String FILE_UPLOAD_PROGRESS_INTENT_FILTER = "file_upload_progress_intent_filter";

    String VOICE_UPLOAD_PROGRESS_INTENT_FILTER = "voice_upload_progress_intent_filter";
}
