/*
 * One-method callback; implementers receive each tapped face position as an int.
 */
package com.cyvonia.blld.android.company.module.chat.listener;

/**
 * 表情点击；f 为当前页内的位置，ChatUtils.NUM 为删除键
 */
public interface FaceListenner {
    void faceClick(int f);
}
