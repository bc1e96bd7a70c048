package com.cyvonia.blld.android.company.module.chat.listener;

/**
 * 工具点击：0 相册，1 拍照，2 文件
 */
public interface ToolListenner {
    void toolClick(int index);
}
