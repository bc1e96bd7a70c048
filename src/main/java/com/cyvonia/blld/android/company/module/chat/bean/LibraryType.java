/*
 * Two library kinds, each carrying its int code, 0 or 1, in type.
 */
package com.cyvonia.blld.android.company.module.chat.bean;

/**
 * 资源库类型：图片或文件
 */
public enum LibraryType {
    PICTURE(0), FILE(1);

    public final int type;

    LibraryType(int type) {
        this.type = type;
    }
}
