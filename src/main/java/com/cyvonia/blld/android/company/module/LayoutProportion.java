/*
 * Pixel sizes derived once from the screen size: title-bar sizes come from the height below the
 * status bar, and the rest come from the screen width.
 */
package com.cyvonia.blld.android.company.module;

/**
 * 按屏幕尺寸换算的界面尺寸（px）
 */
public class LayoutProportion {
    public int screenH, screenW;
    // 去掉状态栏后的可用区域
    public int layoutH, layoutW;
    public int titleH, title_backH, title_backW;
    public int bg_bottomH;
    public int splashLogoH;
    public int itemH;
    public int item_enter;

    /**
     * For example, 1920x1080 with a 60 px status bar gives layoutH 1860, titleH 139, title_backH
     * 69 and itemH 360.
     */
    public LayoutProportion(int heightPixels, int widthPixels, int statusBarHeight) {
        screenH = heightPixels;
        screenW = widthPixels;
        layoutH = heightPixels - statusBarHeight;
        layoutW = widthPixels;
        titleH = (int) (layoutH * 0.075);
        title_backH = title_backW = (int) (titleH * 0.5);
        bg_bottomH = (int) (screenW * 0.3);
        splashLogoH = (int) (screenW * 0.25);
        itemH = screenW / 3;
        item_enter = (int) (titleH * 0.8);
    }
}
